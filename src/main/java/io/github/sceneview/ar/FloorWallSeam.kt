/*
 * Immutable value pairing a 3D point with a 3D direction.
 */
package io.github.sceneview.ar

import dev.romainguy.kotlin.math.Float3

/**
 * As a data class, two seams are equal when both point and direction match.
 */
public data class FloorWallSeam(public val point: Float3, public val direction: Float3)
