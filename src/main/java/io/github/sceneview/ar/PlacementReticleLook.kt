/*
 * Public vocabulary for the placement reticle: two phases, a mapping from hit-test success to a
 * phase, a single ring style, and a default tint taken from DEFAULT_RETICLE_COLOR.
 */
package io.github.sceneview.ar

import androidx.compose.ui.graphics.Color

/**
 * State of the aiming reticle: SEARCHING while no surface is under it, LOCKED on a surface.
 */
public enum class ReticlePhase {
    SEARCHING,
    LOCKED,
}

/** LOCKED when the reticle's hit test found a surface, SEARCHING otherwise. */
public fun reticlePhaseFor(hasHit: Boolean): ReticlePhase =
    if (hasHit) ReticlePhase.LOCKED else ReticlePhase.SEARCHING

/** Shape of the reticle. */
public enum class PlacementReticleStyle {
    /** A flat ring on the surface. */
    RING,
}

/** Default reticle colour of [PlacementScene]. */
public val RETICLE_TINT: Color = DEFAULT_RETICLE_COLOR
