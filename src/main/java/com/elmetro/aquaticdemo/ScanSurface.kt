/*
 * Immutable value types passed between the room scan and its overlay: a world-space hit tagged
 * floor or obstacle, that hit projected to screen pixels with its camera distance and a visibility
 * flag, and a candidate screen ray for placing a checkpoint, ranked by its penalty.
 */
package com.elmetro.aquaticdemo

import com.google.ar.core.Pose

/**
 * Kind of surface a scan hit landed on: upward-facing planes are floor, everything else an obstacle.
 */
enum class ScanSurfaceType {
    FLOOR,
    OBSTACLE
}

/**
 * A surface point measured during the room scan, in world space.
 */
data class ScanSurfacePoint(
    val pose: Pose,
    val surfaceType: ScanSurfaceType,
)

/**
 * A scan point projected to screen pixels, with its distance from the camera in metres.
 */
data class ScanDotProjection(
    val xPx: Float,
    val yPx: Float,
    val distanceMeters: Float,
    val type: ScanSurfaceType,
    val visible: Boolean,
)

/**
 * A screen ray that hit a surface far enough away to place a checkpoint along it; x and y are
 * pixels, distances are metres, and a lower preferencePenalty means closer to the aim point.
 */
data class SafeRay(
    val x: Float,
    val y: Float,
    val distance: Float,
    val targetDistance: Float,
    val pose: Pose,
    val preferencePenalty: Float,
)
