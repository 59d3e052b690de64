/*
 * Records an AR pose with its heading, distance and screen bias.
 */
package com.elmetro.aquaticdemo

import com.google.ar.core.Pose

data class RoomSample(
    val pose: Pose,
    val headingDeg: Float,
    val distanceMeters: Float,
    val screenBias: Float,
)
