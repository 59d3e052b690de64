/*
 * Bundles one checkpoint's name, points, color, offsets, spawn distance and mission text as
 * read-only values.
 */
package com.elmetro.aquaticdemo

import androidx.compose.ui.graphics.Color

data class ARCheckpoint(
    val name: String,
    val points: Int,
    val color: Color,
    val offsetX: Float,
    val offsetY: Float,
    val spawnDistance: Float,
    val mission: String
)
