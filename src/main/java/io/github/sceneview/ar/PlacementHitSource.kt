package io.github.sceneview.ar

/**
 * Where a placement hit came from, with NONE standing for no hit.
 */
public enum class PlacementHitSource {
    /** A hit on a detected plane. */
    PLANE,

    /** A hit from the instant placement fallback. */
    INSTANT,

    /** No hit. */
    NONE,
}
