package com.elmetro.aquaticdemo

import android.opengl.Matrix
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

// First hit on a depth point or inside a detected plane's polygon.
private fun firstReliableHit(frame: Frame, x: Float, y: Float): HitResult? {
    return try {
        // ARCore returns hits nearest first, so this picks the closest usable surface.
        frame.hitTest(x, y).firstOrNull { result ->
            when (val trackable = result.trackable) {
                is DepthPoint -> true
                is Plane -> trackable.isPoseInPolygon(result.hitPose)
                else -> false
            }
        }
    } catch (_: Exception) {
        // Any hit-test failure counts as no hit, so callers only check for null.
        null
    }
}

private fun trackingFailureMessage(reason: TrackingFailureReason): String {
    return when (reason) {
        TrackingFailureReason.EXCESSIVE_MOTION -> "MOUVEMENT TROP RAPIDE • RALENTIS LE TÉLÉPHONE"
        TrackingFailureReason.INSUFFICIENT_LIGHT -> "MANQUE DE LUMIÈRE • VISE UNE ZONE PLUS ÉCLAIRÉE"
        TrackingFailureReason.INSUFFICIENT_FEATURES -> "PEU DE REPÈRES VISUELS • VISE UNE ZONE PLUS TEXTURÉE"
        TrackingFailureReason.CAMERA_UNAVAILABLE -> "CAMÉRA TEMPORAIREMENT INDISPONIBLE"
        TrackingFailureReason.BAD_STATE -> "TRACKING EN RÉCUPÉRATION…"
        TrackingFailureReason.NONE -> "STABILISATION DU TRACKING…"
    }
}

private fun projectPose(camera: Camera, pose: Pose, width: Int, height: Int): Projection {
    return try {
        val cameraPose = camera.displayOrientedPose
        val dx = pose.tx() - cameraPose.tx()
        val dy = pose.ty() - cameraPose.ty()
        val dz = pose.tz() - cameraPose.tz()
        val distance = sqrt(dx * dx + dy * dy + dz * dz)

        val viewMatrix = FloatArray(16)
        val projectionMatrix = FloatArray(16)
        val viewProjection = FloatArray(16)
        val worldPoint = floatArrayOf(pose.tx(), pose.ty(), pose.tz(), 1.0f)
        val clip = FloatArray(4)

        camera.getViewMatrix(viewMatrix, 0)
        camera.getProjectionMatrix(projectionMatrix, 0, 0.05f, 100.0f)
        // The product is projection times view in this order, so the point goes to view space
        // first; swapping the operands gives wrong clip coordinates.
        Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0)
        Matrix.multiplyMV(clip, 0, viewProjection, 0, worldPoint, 0)

        // With a perspective matrix w grows with depth in front of the camera, so the check on w
        // also keeps the divisions below away from zero.
        val w = clip[3]
        // The point lies behind the camera.
        if (w <= 0.001f) {
            return Projection(distanceMeters = distance, visible = false, behind = true)
        }

        val ndcX = clip[0] / w
        val ndcY = clip[1] / w
        val ndcZ = clip[2] / w
        val widthF = width.toFloat()
        val xPx = (ndcX * 0.5f + 0.5f) * widthF
        val heightF = height.toFloat()
        // NDC y points up while pixel y points down, hence the flip.
        val yPx = (0.5f - ndcY * 0.5f) * heightF

        // Visible with a 12 % margin around the screen.
        val visible = ndcZ in -1.25f..1.25f &&
                xPx <= widthF * 1.12f && -width * 0.12f <= xPx &&
                yPx <= heightF * 1.12f && -height * 0.12f <= yPx

        // Marker size shrinks with distance: 190 px at 1 m, the 210 px cap from about 0.9 m
        // closer, and the 54 px floor from about 3.5 m on.
        Projection(
            xPx,
            yPx,
            (190.0f / max(distance, 0.35f)).coerceIn(54.0f, 210.0f),
            distance,
            visible,
            false
        )
    } catch (_: Exception) {
        Projection()
    }
}

private fun projectScanSurface(
    camera: Camera,
    pose: Pose,
    type: ScanSurfaceType,
    width: Int,
    height: Int
): ScanDotProjection? {
    try {
        val projection = projectPose(camera, pose, width, height)
        if (projection.visible && !projection.behind) {
            return ScanDotProjection(
                projection.xPx,
                projection.yPx,
                projection.distanceMeters,
                type,
                true
            )
        }
    } catch (_: Exception) {
        // Treated as not projectable.
    }
    // Off-screen, behind-camera and failed projections all give null.
    return null
}

private fun projectAnchor(camera: Camera, anchor: Anchor, width: Int, height: Int): Projection {
    return try {
        val pose = anchor.pose
        val cameraPose = camera.displayOrientedPose
        val dx = pose.tx() - cameraPose.tx()
        val dy = pose.ty() - cameraPose.ty()
        val dz = pose.tz() - cameraPose.tz()
        val distance = sqrt(dx * dx + dy * dy + dz * dz)

        val viewMatrix = FloatArray(16)
        val projectionMatrix = FloatArray(16)
        val viewProjection = FloatArray(16)
        val worldPoint = floatArrayOf(pose.tx(), pose.ty(), pose.tz(), 1.0f)
        val clip = FloatArray(4)

        camera.getViewMatrix(viewMatrix, 0)
        camera.getProjectionMatrix(projectionMatrix, 0, 0.05f, 100.0f)
        Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0)
        Matrix.multiplyMV(clip, 0, viewProjection, 0, worldPoint, 0)

        val w = clip[3]
        // The anchor lies behind the camera.
        if (w <= 0.001f) {
            return Projection(distanceMeters = distance, visible = false, behind = true)
        }

        val ndcX = clip[0] / w
        val ndcY = clip[1] / w
        val ndcZ = clip[2] / w
        // heightF also scales the gate size: a focal term of 2 at 1 m on a 2000 px tall screen
        // gives 2 × 0.36 / 1 × 2000 = 1440 px, which is then capped at 92 % of the shorter side
        // and floored at 62 px.
        val heightF = height.toFloat()

        // On-screen size of a 0.36 m gate, from the vertical focal term of the projection matrix.
        val sizePx = (abs(projectionMatrix[5] * 0.36f / max(distance, 0.18f)) * heightF / 2.0f * 2.0f)
            .coerceIn(62.0f, min(width, height) * 0.92f)

        // Anchor visibility uses a fixed 10 % margin in NDC and no pixel check.
        Projection(
            (ndcX * 0.5f + 0.5f) * width,
            (0.5f - ndcY * 0.5f) * heightF,
            sizePx,
            distance,
            ndcX in -1.1f..1.1f && ndcY in -1.1f..1.1f && ndcZ in -1.2f..1.2f,
            false
        )
    } catch (_: Exception) {
        Projection(visible = false)
    }
}

private fun arFormatTime(ms: Long): String {
    val totalSeconds = ms / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // Centiseconds are truncated: 125678 ms formats as 02:05.67.
    val centiseconds = ms % 1000L / 10L
    return String.format("%02d:%02d.%02d", minutes, seconds, centiseconds)
}

// Wraps an angle into (-180, 180].
private fun normalizeDeg(value: Float): Float {
    // Each loop step moves by one full turn: 540 becomes 180 and -180 becomes 180.
    var deg = value
    while (deg > 180.0f) deg -= 360.0f
    while (deg <= -180.0f) deg += 360.0f
    return deg
}
