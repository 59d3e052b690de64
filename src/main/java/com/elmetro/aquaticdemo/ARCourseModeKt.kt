package com.elmetro.aquaticdemo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import kotlin.math.max
import kotlin.math.sqrt

// Per-frame AR update: tracks the camera, scans the room for headings and surfaces,
// builds the checkpoint route, and drives the anchor and scoring state.
private fun onArFrame(
    checkpoint: ARCheckpoint?,
    headingBins: IntArray,
    scanSamples: MutableList<RoomSample>,
    scanSurfaces: MutableList<ScanSurfacePoint>,
    feedback: GameFeedback,
    isTrackingState: MutableState<Boolean>,
    courseFinishedState: MutableState<Boolean>,
    trackingLostSinceState: MutableLongState,
    stableSinceState: MutableLongState,
    trackingMessageState: MutableState<String?>,
    lastVisibleProjectionState: MutableState<Projection>,
    anchorProjectionState: MutableState<Projection>,
    routeReadyState: MutableState<Boolean>,
    scanStartedAtState: MutableLongState,
    scanOriginState: MutableState<Pose?>,
    scanHeadingState: MutableFloatState,
    lastSampleState: MutableLongState,
    viewWidthState: MutableIntState,
    viewHeightState: MutableIntState,
    scanVisualDotsState: MutableState<List<ScanDotProjection>>,
    scanProgressState: MutableFloatState,
    scanHintState: MutableState<String>,
    routeState: MutableState<List<Pose>>,
    statusTextState: MutableState<String>,
    nextCheckpointAtState: MutableLongState,
    currentAnchorState: MutableState<Anchor?>,
    checkpointHitState: MutableState<Boolean>,
    checkpointIndexState: MutableIntState,
    lastAnchorPoseState: MutableState<Pose?>,
    lastDistanceState: MutableFloatState,
    lastDistanceTimeState: MutableLongState,
    proximityState: MutableFloatState,
    streakState: MutableIntState,
    bestStreakState: MutableIntState,
    pointsThisCheckpointState: MutableIntState,
    checkpointColorState: MutableState<Color>,
    checkpointLabelState: MutableState<String>,
    totalPointsState: MutableIntState,
    checkpointBannerState: MutableState<Boolean>,
    startTimeState: MutableLongState,
    elapsedMillisState: MutableLongState,
    courseCompleteState: MutableState<Boolean>,
    session: Session,
    frame: Frame,
) {
        var isTracking by isTrackingState
        val courseFinished by courseFinishedState
        var trackingLostSince by trackingLostSinceState
        var stableSince by stableSinceState
        var trackingMessage by trackingMessageState
        var lastVisibleProjection by lastVisibleProjectionState
        var anchorProjection by anchorProjectionState
        var routeReady by routeReadyState
        var scanStartedAt by scanStartedAtState
        var scanOrigin by scanOriginState
        var scanHeading by scanHeadingState
        var lastSample by lastSampleState
        val viewWidth by viewWidthState
        val viewHeight by viewHeightState
        var scanVisualDots by scanVisualDotsState
        var scanProgress by scanProgressState
        var scanHint by scanHintState
        var route by routeState
        var statusText by statusTextState
        var nextCheckpointAt by nextCheckpointAtState
        var currentAnchor by currentAnchorState
        var checkpointHit by checkpointHitState
        var checkpointIndex by checkpointIndexState
        var lastAnchorPose by lastAnchorPoseState
        var lastDistance by lastDistanceState
        var lastDistanceTime by lastDistanceTimeState
        var proximity by proximityState
        var streak by streakState
        var bestStreak by bestStreakState
        var pointsThisCheckpoint by pointsThisCheckpointState
        var checkpointColor by checkpointColorState
        var checkpointLabel by checkpointLabelState
        var totalPoints by totalPointsState
        var checkpointBanner by checkpointBannerState
        val startTime by startTimeState
        var elapsedMillis by elapsedMillisState
        var courseComplete by courseCompleteState

        val state = frame.camera
        val now = System.currentTimeMillis()

        isTracking = state.trackingState == TrackingState.TRACKING

        // isTracking is updated before this return, so the tracking flag stays current even after
        // the course ends or when there is no checkpoint.
        if (courseFinished || checkpoint == null) return

        if (!isTracking) {
            // Only the first untracked frame sets this, so the grace period below counts from when
            // tracking was lost.
            if (trackingLostSince == 0L) trackingLostSince = now
            stableSince = 0L
            trackingMessage = trackingFailureMessage(state.trackingFailureReason)

            // The last on-screen projection is kept for up to 1.8 s so that short tracking drops
            // don't hide the checkpoint.
            anchorProjection =
                if (lastVisibleProjection.visible && now - trackingLostSince <= 1800L) {
                    lastVisibleProjection
                } else {
                    Projection()
                }
            return
        }

        if (stableSince == 0L) stableSince = now
        trackingLostSince = 0L
        trackingMessage = null

        // Tracking must be continuous for 450 ms. stableSince is reset on every loss.
        val stabilized = now - stableSince >= 450L

        if (!routeReady && stabilized) {
            // The scan origin and start heading are captured once, on the first stabilized
            // scanning frame.
            if (scanStartedAt == 0L) {
                scanStartedAt = now
                scanOrigin = state.displayOrientedPose
                scanHeading = cameraHeadingDeg(state.displayOrientedPose)
            }

            // Sampling is throttled to once every 120 ms.
            if (now - lastSample >= 120L) {
                lastSample = now
                collectRoomSamples(
                    frame = frame,
                    camera = state,
                    width = viewWidth,
                    height = viewHeight,
                    out = scanSamples,
                    surfaces = scanSurfaces,
                )
            }

            // Only the newest 260 surface points are drawn. Points that don't project are dropped.
            scanVisualDots = scanSurfaces.takeLast(260).mapNotNull { point ->
                projectScanSurface(
                    camera = state,
                    pose = point.pose,
                    type = point.type,
                    width = viewWidth,
                    height = viewHeight,
                )
            }

            val bin = headingToBin(cameraHeadingDeg(state.displayOrientedPose), headingBins.size)
            // Each bin is capped at 12 hits, and a sector counts as covered at 5.
            headingBins[bin] = (headingBins[bin] + 1).coerceAtMost(12)
            val coveredSectors = headingBins.count { it >= 5 }

            val elapsed = now - scanStartedAt
            val coverage = coveredSectors / 28f
            val sampleProgress = scanSamples.size / 90f
            val timeProgress = elapsed / 16000f

            // The weights add up to 1.0. The cap of 0.99 keeps the bar below full until a route is
            // accepted. Example: 14 sectors, 45 samples and 8 s give 0.5·0.48 + 0.5·0.32 +
            // 0.5·0.20 = 0.5.
            scanProgress = (
                coverage.coerceIn(0f, 1f) * 0.48f +
                    sampleProgress.coerceIn(0f, 1f) * 0.32f +
                    timeProgress.coerceIn(0f, 1f) * 0.20f
                ).coerceIn(0f, 0.99f)

            // The first matching condition wins, so hints follow scan progress in order.
            scanHint = when {
                elapsed < 3500L -> "SCAN LARGE • TOURNE LENTEMENT SUR 360°"
                coveredSectors < 14 -> "CONTINUE LE TOUR • GARDE CHAQUE DIRECTION UN INSTANT"
                scanSamples.size < 45 -> "MONTRE LE SOL, LES MURS ET LE MOBILIER…"
                coveredSectors < 26 -> "COMPLÈTE LES ANGLES MORTS • $coveredSectors/28 SECTEURS"
                scanSamples.size < 80 -> "AFFINAGE DES DISTANCES ET DES ZONES LIBRES…"
                elapsed < 16000L -> "ANALYSE DU VOLUME DE LA PIÈCE…"
                else -> "CALCUL DU CIRCUIT ET DE LA TRAJECTOIRE…"
            }

            // These are the same thresholds the hints wait for: 26 of 28 sectors, 80 samples and
            // 16 s.
            if (coveredSectors >= 26 && scanSamples.size >= 80 && elapsed >= 16000L) {
                val origin = scanOrigin
                if (origin != null) {
                    val routePoses = buildRoomRoute(
                        samples = scanSamples,
                        origin = origin,
                        startHeadingDeg = scanHeading,
                        count = arCourse.size,
                    )

                    // A route is accepted only with exactly one pose per course checkpoint.
                    // Otherwise scanning continues and the build is retried on every later frame
                    // that meets the thresholds.
                    if (routePoses.size == arCourse.size) {
                        route = routePoses
                        routeReady = true
                        scanProgress = 1f
                        feedback.scanReady()
                        statusText =
                            "CIRCUIT GÉNÉRÉ • ${routePoses.size} PORTAILS • NAVIGATION ACTIVE"
                        nextCheckpointAt = now + 350L
                    } else {
                        scanHint = "IL MANQUE DES ZONES LIBRES • CONTINUE LE SCAN"
                    }
                }
            }

            // While scanning, the anchor and scoring logic below never runs.
            return
        }

        if (
            routeReady &&
            currentAnchor == null &&
            !checkpointHit &&
            now >= nextCheckpointAt &&
            stabilized
        ) {
            // If anchor creation throws, currentAnchor stays null and creation is retried on a
            // later frame.
            route.getOrNull(checkpointIndex)
                ?.let { pose ->
                    try {
                        currentAnchor = session.createAnchor(pose)
                        lastAnchorPose = pose
                        statusText =
                            "CHECKPOINT ${checkpointIndex + 1}/${arCourse.size} • ANCRÉ"
                    } catch (_: Exception) {
                        statusText = "STABILISATION AR…"
                    }
                }
        }

        val anchor = currentAnchor ?: return

        when (anchor.trackingState) {
            TrackingState.TRACKING -> {
                val projection = projectAnchor(
                    camera = state,
                    anchor = anchor,
                    width = viewWidth,
                    height = viewHeight,
                )

                anchorProjection = projection

                if (projection.visible) {
                    lastVisibleProjection = projection
                    lastAnchorPose = anchor.pose

                    // A zero lastDistance or lastDistanceTime means there is no previous sample,
                    // so no speed can be derived yet.
                    if (lastDistance > 0f && lastDistanceTime > 0L) {
                        // dt is at least 1 ms, which avoids dividing by zero.
                        val dt = ((now - lastDistanceTime).coerceAtLeast(1L) / 1000f)
                        val finalApproach = ((lastDistance - projection.distanceMeters) / dt)
                            .coerceAtLeast(0f)

                        // An approach speed of 1.25 m/s or more gives full proximity. The moving
                        // average weights the old value 0.78. Example: approaching at 0.625 m/s
                        // from 0 gives 0.5·0.22 = 0.11 after one frame.
                        val instantProximity = (finalApproach / 1.25f).coerceIn(0f, 1f)
                        proximity = proximity * 0.78f + instantProximity * 0.22f
                    }

                    lastDistance = projection.distanceMeters
                    lastDistanceTime = now
                } else {
                    // While off-screen, proximity decays by 10% per frame.
                    proximity *= 0.90f
                }

                val centeredX = projection.xPx - viewWidth / 2f
                val centeredY = projection.yPx - viewHeight / 2f
                val centeredError = sqrt(centeredX * centeredX + centeredY * centeredY)

                // The projection is centered if it lies within 30% of its diameter from the view
                // center.
                val centered = centeredError < projection.diameterPx * 0.30f
                val physicallyClose = projection.distanceMeters in 0.16f..0.58f

                if (!checkpointHit && projection.visible && centered && physicallyClose) {
                    checkpointHit = true
                    streak += 1
                    bestStreak = max(bestStreak, streak)
                    // Points scale with the streak. Example: a 100-point checkpoint on a streak of
                    // 3 scores 300.
                    pointsThisCheckpoint = checkpoint.points * streak.coerceAtLeast(1)
                    checkpointColor = checkpoint.color
                    checkpointLabel = when {
                        streak >= 4 -> "INCROYABLE !"
                        streak == 3 -> "SUPER COMBO !"
                        streak == 2 -> "ENCHAÎNÉ !"
                        else -> "CHECKPOINT !"
                    }

                    totalPoints += pointsThisCheckpoint
                    checkpointBanner = true
                    feedback.checkpoint(streak)

                    // Approach tracking is reset so the next checkpoint doesn't use this one's
                    // distance.
                    proximity = 0f
                    lastDistance = 0f
                    lastDistanceTime = 0L

                    // A detach failure is ignored, and the anchor is dropped either way.
                    try {
                        anchor.detach()
                    } catch (_: Exception) {
                    }

                    currentAnchor = null

                    anchorProjection = Projection()
                    lastVisibleProjection = Projection()
                    lastAnchorPose = null

                    // On the last checkpoint, checkpointHit stays true and currentAnchor stays
                    // null, so no further anchor is created or scored.
                    if (checkpointIndex == arCourse.lastIndex) {
                        elapsedMillis = System.currentTimeMillis() - startTime
                        courseComplete = true
                    } else {
                        checkpointIndex += 1
                        // The next checkpoint is anchored no sooner than 700 ms later.
                        nextCheckpointAt = now + 700L
                        checkpointHit = false
                        statusText = "CHARGEMENT DU CHECKPOINT SUIVANT…"
                    }
                }
            }

            TrackingState.PAUSED -> {
                // While paused, the last visible projection stays on screen.
                anchorProjection = lastVisibleProjection
                trackingMessage = "RÉCUPÉRATION DU CHECKPOINT…"
            }

            TrackingState.STOPPED -> {
                // A stopped anchor is replaced at the last pose seen while visible. With no such
                // pose, clearing currentAnchor lets the route block above anchor the same
                // checkpoint again.
                if (stabilized) {
                    val recoveryPose = lastAnchorPose
                    if (recoveryPose != null) {
                        try {
                            currentAnchor = session.createAnchor(recoveryPose)
                            trackingMessage = "CHECKPOINT RÉCUPÉRÉ"
                        } catch (_: Exception) {
                            currentAnchor = null
                            statusText = "RECHERCHE D’UN NOUVEL ANCRAGE…"
                        }
                    } else {
                        currentAnchor = null
                    }
                }
            }
        }
}
