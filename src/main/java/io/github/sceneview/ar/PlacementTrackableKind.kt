package io.github.sceneview.ar

/**
 * What a placement hit landed on, as the placement gate sees it.
 */
public enum class PlacementTrackableKind {
    /** A plane, with the hit inside its detected polygon. */
    PLANE_IN_POLYGON,

    /** A plane, with the hit on its extent but outside the polygon. */
    PLANE_OUT_OF_POLYGON,

    /** An instant-placement point. */
    INSTANT_PLACEMENT,

    /** Any other trackable. */
    OTHER,
}
