package com.elmetro.aquaticdemo

/**
 * Holds a screen position, diameter and distance, with flags for visible and behind.
 */
data class Projection(
    val xPx: Float = 0f,
    val yPx: Float = 0f,
    val diameterPx: Float = 180f,
    val distanceMeters: Float = 0f,
    val visible: Boolean = false,
    val behind: Boolean = false,
)
