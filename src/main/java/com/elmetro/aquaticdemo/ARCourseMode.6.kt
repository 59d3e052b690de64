package com.elmetro.aquaticdemo

import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

private fun cameraHeadingDeg(pose: Pose): Float {
    val forward = FloatArray(3)
    return try {
        // Writes the world-space direction of the pose's -Z axis, which ARCore treats as the
        // camera's forward view direction.
        pose.getTransformedAxis(2, -1f, forward, 0)
        val x = forward[0]
        val z = forward[2]
        // Heading is 0° when forward points along world -Z and 90° along +X; height is ignored.
        // Any exception from the pose call yields 0°.
        normalizeDeg(Math.toDegrees(atan2(x.toDouble(), (-z).toDouble())).toFloat())
    } catch (e: Exception) {
        0f
    }
}

private fun headingToBin(headingDeg: Float, bins: Int): Int {
    val normalized = normalizeDeg(headingDeg).let { if (it < 0f) it + 360f else it }
    // The clamp keeps a value of exactly 360° (or rounding at the top edge) in the last bin
    // instead of index `bins`.
    return ((normalized / 360f) * bins).toInt().coerceIn(0, bins - 1)
}

private fun circularAngleDiff(a: Float, b: Float): Float = abs(normalizeDeg(a - b))

private fun collectRoomSamples(
    frame: Frame,
    camera: Camera,
    width: Int,
    height: Int,
    out: MutableList<RoomSample>,
    surfaces: MutableList<ScanSurfacePoint>,
) {
    if (width <= 1 || height <= 1) return

    val cameraPose = camera.displayOrientedPose
    // A 7×5 grid gives 35 hit tests per frame, kept away from the screen edges.
    val xs = floatArrayOf(0.10f, 0.22f, 0.34f, 0.50f, 0.66f, 0.78f, 0.90f)
    val ys = floatArrayOf(0.22f, 0.36f, 0.50f, 0.64f, 0.78f)

    for (sx in xs) {
        for (sy in ys) {
            val hit = firstReliableHit(frame, width * sx, height * sy) ?: continue
            val pos = hit.hitPose
            val surfaceType = when (val trackable = hit.trackable) {
                is Plane -> if (trackable.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                    ScanSurfaceType.FLOOR
                } else {
                    ScanSurfaceType.OBSTACLE
                }
                else -> ScanSurfaceType.OBSTACLE
            }
            // A surface point is recorded only if no stored point lies within 11 cm, and the list
            // stops growing at 420 points.
            val measuredSurface = surfaces.any { existing ->
                val ex = existing.pose.tx() - pos.tx()
                val ey = existing.pose.ty() - pos.ty()
                val ez = existing.pose.tz() - pos.tz()
                ex * ex + ey * ey + ez * ez < 0.11f * 0.11f
            }
            if (!measuredSurface && surfaces.size < 420) {
                surfaces.add(ScanSurfacePoint(pose = pos, surfaceType = surfaceType))
            }

            val dx = pos.tx() - cameraPose.tx()
            val dy = pos.ty() - cameraPose.ty()
            val dz = pos.tz() - cameraPose.tz()
            val distance = sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()

            if (distance !in 0.55f..5.0f) continue

            // Nearer hits leave a smaller clearance in front of the surface. For example, a hit at
            // 2.0 m leaves 0.55 m, so maxRoute is 1.45 and the targets are 0.72 (clamped up from
            // 0.696), 1.044 and 1.3485.
            val desiredCheckpointGap = when {
                distance < 1.15f -> 0.32f
                distance < 1.8f -> 0.42f
                else -> 0.55f
            }
            val maxRoute = distance - desiredCheckpointGap
            if (maxRoute < 0.68f) continue

            val routeTargets = listOf(
                (maxRoute * 0.48f).coerceIn(0.72f, 1.35f),
                (maxRoute * 0.72f).coerceIn(1.0f, 2.1f),
                (maxRoute * 0.93f).coerceIn(1.25f, 3.35f),
            ).distinct()

            for (target in routeTargets) {
                // The lower clamps can push a target past maxRoute, so such targets are dropped,
                // allowing only 1 cm of slack.
                if (target <= 0.01f + maxRoute) {
                    val midpoint = Pose.makeTranslation(
                        cameraPose.tx() + dx * (target / distance.coerceAtLeast(0.001f)),
                        cameraPose.ty() + dy * (target / distance.coerceAtLeast(0.001f)),
                        cameraPose.tz() + dz * (target / distance.coerceAtLeast(0.001f)),
                    )
                    // Points more than 0.6 m above or below the camera are rejected.
                    if (abs(midpoint.ty() - cameraPose.ty()) > 0.60f) continue

                    val tooCloseToExisting = out.any { old ->
                        val ox = old.pose.tx() - midpoint.tx()
                        val oy = old.pose.ty() - midpoint.ty()
                        val oz = old.pose.tz() - midpoint.tz()
                        // Samples are kept at least 24 cm apart.
                        ox * ox + oy * oy + oz * oz < 0.24f * 0.24f
                    }
                    if (!tooCloseToExisting) {
                        val heading = normalizeDeg(
                            Math.toDegrees(
                                atan2(
                                    ((midpoint.tx() - cameraPose.tx()).toDouble()),
                                    (-((midpoint.tz() - cameraPose.tz()).toDouble())),
                                )
                            ).toFloat()
                        )
                        // Grows with distance from the screen centre, with vertical offset
                        // weighted at 0.6, so central rays score better later.
                        val screenBias = abs(sx - 0.5f) + abs(sy - 0.5f) * 0.6f
                        out.add(
                            RoomSample(
                                pose = midpoint,
                                headingDeg = heading,
                                travelDistance = target,
                                screenBias = screenBias,
                            )
                        )
                        // Sampling stops for the whole frame once 360 samples exist.
                        if (out.size >= 360) return
                    }
                }
            }
        }
    }
}

private fun buildRoomRoute(
    samples: List<RoomSample>,
    origin: Pose,
    startHeadingDeg: Float,
    count: Int,
): List<Pose> {
    if (samples.isEmpty() || count <= 0) return emptyList()

    val turnPattern = listOf(-48f, 72f, 138f, -132f, 168f, 36f, -82f, 118f)
    val distancePattern = listOf(1.55f, 2.20f, 2.75f, 1.70f, 2.90f, 2.35f, 1.85f, 2.65f)
    val spacingPattern = listOf(1.35f, 1.75f, 2.05f, 1.65f, 2.10f, 1.80f, 1.55f, 1.95f)
    val route = mutableListOf<RoomSample>()

    repeat(count) { index ->
        val desiredHeading = normalizeDeg(startHeadingDeg + turnPattern[index % turnPattern.size])
        val previous = route.lastOrNull()
        val desiredMidpointDistance = distancePattern[index % distancePattern.size]
        val desiredCheckpointDistance = spacingPattern[index % spacingPattern.size]
        // Greedy choice: each step takes the lowest-cost sample that is at least 0.9 m from the
        // origin and at least 0.78 m from every sample already chosen.
        val best = samples
            .asSequence()
            .filter { candidate ->
                routeDistance(origin, candidate.pose) >= 0.9f &&
                    route.none { old -> routeDistance(old.pose, candidate.pose) < 0.78f }
            }
            .map { candidate ->
                val headingPenalty = circularAngleDiff(candidate.headingDeg, desiredHeading) / 75f
                val previousPenalty = previous?.let { old ->
                    val gap = routeDistance(old.pose, candidate.pose)
                    // A gap under 0.9 m costs a flat 4.5. Above 3.4 m the cost grows linearly.
                    // Otherwise the cost is the distance from the pattern spacing.
                    if (gap < 0.9f) 4.5f else if (gap > 3.4f) (gap - 3.4f) * 1.1f else abs(gap - desiredCheckpointDistance) * 0.65f
                } ?: 0f
                val originDistance = routeDistance(origin, candidate.pose)
                val distancePenalty = abs(originDistance - desiredMidpointDistance) * 0.85f
                val farInteractionBonus = if (originDistance >= 1.8f) -0.28f else 0f
                val total = headingPenalty + previousPenalty + distancePenalty + candidate.screenBias * 0.10f + farInteractionBonus
                candidate to total
            }
            .minByOrNull { it.second }
            ?.first

        best?.let { route.add(it) }
    }

    if (route.size < count) {
        // Any shortfall is filled with samples at least 0.42 m from the greedy picks, using looser
        // spacing than the greedy pass.
        val fallback = samples
            .filter { candidate -> route.none { existing -> routeDistance(existing.pose, candidate.pose) < 0.42f } }
            .toMutableList()
        while (route.size < count && fallback.isNotEmpty()) {
            // Takes the sample farthest from its nearest chosen point. With an empty route every
            // candidate scores 1, so the first sample wins.
            val next = fallback.maxByOrNull { candidate ->
                route.minOfOrNull { old -> routeDistance(old.pose, candidate.pose) } ?: 1f
            } ?: break
            route.add(next)
            fallback.remove(next)
        }
    }

    return route.take(count).map { it.pose }
}

private fun routeDistance(a: Pose, b: Pose): Float {
    val dx = a.tx() - b.tx()
    val dy = a.ty() - b.ty()
    val dz = a.tz() - b.tz()
    return sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
}

private fun findSafeCheckpointPose(
    frame: Frame,
    camera: Camera,
    checkpoint: ARCheckpoint,
    width: Int,
    height: Int,
): PlacementDecision {
    if (width <= 1 || height <= 1) {
        return PlacementDecision(null, "INITIALISATION DE LA CAM\u00c9RA\u2026")
    }

    val cameraPose = camera.displayOrientedPose
    val w = width.toFloat()
    val h = height.toFloat()
    // An offsetX of 1 aims at 0.84 of the width. A positive offsetY moves the aim point up the
    // screen.
    val centerX = ((checkpoint.offsetX * 0.34f + 0.5f) * w).coerceIn(0.14f * w, 0.86f * w)
    val centerY = ((0.5f - checkpoint.offsetY * 0.32f) * h).coerceIn(h * 0.16f, 0.84f * h)

    // Screen-space offsets (fractions of width/height) probed around the preferred aim point.
    val offsets = listOf(
        0f to 0f,
        -0.08f to 0f,
        0.08f to 0f,
        -0.16f to 0f,
        0.16f to 0f,
        0f to -0.1f,
        0f to 0.1f,
        -0.1f to -0.1f,
        0.1f to -0.1f,
        -0.1f to 0.1f,
        0.1f to 0.1f,
        -0.2f to -0.12f,
        0.2f to -0.12f,
        -0.2f to 0.12f,
        0.2f to 0.12f,
        -0.28f to 0f,
        0.28f to 0f,
    )
    val candidates = mutableListOf<SafeRay>()
    var closestHit = Float.POSITIVE_INFINITY
    var hitCount = 0

    for ((ox, oy) in offsets) {
        val x = (ox * w + centerX).coerceIn(0.06f * w, 0.94f * w)
        val y = (oy * h + centerY).coerceIn(h * 0.08f, 0.92f * h)
        val hit = firstReliableHit(frame, x, y) ?: continue
        hitCount++
        val pos = hit.hitPose
        val dx = pos.tx() - cameraPose.tx()
        val dy = pos.ty() - cameraPose.ty()
        val dz = pos.tz() - cameraPose.tz()
        val distance = sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        // Records the closest hit even when it is out of range, so the failure message can tell
        // "too cramped" apart from "poorly mapped".
        closestHit = minOf(closestHit, distance)

        if (distance !in 0.55f..4.0f) continue

        val maxTravel = distance - when {
            distance < 1.2f -> 0.38f
            distance < 2.0f -> 0.48f
            else -> 0.58f
        }
        if (maxTravel < 0.65f) continue

        val target = minOf(checkpoint.spawnDistance, maxTravel)
        if (target < 0.65f) continue

        val scale = target / distance.coerceAtLeast(0.001f)
        val pose = Pose.makeTranslation(
            cameraPose.tx() + dx * scale,
            cameraPose.ty() + dy * scale,
            cameraPose.tz() + dz * scale,
        )
        val px = (x - centerX) / w
        val py = (y - centerY) / h
        val preferencePenalty = sqrt((px * px + py * py).toDouble()).toFloat()
        candidates.add(SafeRay(x, y, distance, target, pose, preferencePenalty))
    }

    if (candidates.isNotEmpty()) {
        // candidates is non-empty here, so maxByOrNull returns a value. The score favours longer
        // travel, and each screen-fraction of offset from the aim point costs about twice a metre
        // of travel gained.
        val best = candidates.maxByOrNull { it.targetDistance * 1.25f - it.preferencePenalty * 2.4f }!!
        // A placement counts as adjusted when it moved more than 0.045 of the screen or was
        // shortened by more than 8 cm.
        val adjusted = best.preferencePenalty > 0.045f ||
            best.targetDistance < checkpoint.spawnDistance - 0.08f
        return PlacementDecision(
            best.pose,
            if (adjusted) "SALON ADAPTATIF \u2022 TRAJECTOIRE AJUST\u00c9E"
            else "ZONE OBSERV\u00c9E \u2022 CHECKPOINT S\u00c9CURIS\u00c9",
            adjusted,
        )
    }

    if (hitCount == 0) {
        return PlacementDecision(null, "SCAN SALON \u2022 BALAIE LENTEMENT LES MURS ET LE SOL")
    }
    return PlacementDecision(
        null,
        if (closestHit < 1.05f) "PAS ASSEZ DE PLACE \u2022 RECULE OU TOURNE-TOI"
        else "ZONE MAL CARTOGRAPHI\u00c9E \u2022 BALAIE DOUCEMENT AUTOUR DE TOI",
    )
}
