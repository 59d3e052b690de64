/*
 * Value holder pairing a name with yaw, pitch, points, colour and optional challenge text.
 */
package com.elmetro.aquaticdemo

import androidx.compose.ui.graphics.Color

data class DemoCheckpoint(
    val name: String,
    val yaw: Float,
    val pitch: Float,
    val points: Int,
    val color: Color,
    val challenge: String = ""
)
