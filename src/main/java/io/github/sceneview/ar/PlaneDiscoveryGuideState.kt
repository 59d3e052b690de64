package io.github.sceneview.ar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.ar.core.TrackingFailureReason

/**
 * State machine driving [PlaneDiscoveryPhase] transitions for the
 * floor-plane discovery guide.
 *
 * The caller feeds it the current camera / tracking / plane state through
 * [update] and reads back the resulting [phase]. [nextTransitionDelayMillis]
 * tells the caller how long to wait before the next time-based transition.
 */
class PlaneDiscoveryGuideState(
    val durations: PlaneDiscoveryGuideDurations = PlaneDiscoveryGuideDurations(),
) {

    /** Current phase. Exposed as a Compose-observable so views react. */
    var phase: PlaneDiscoveryPhase by mutableStateOf(PlaneDiscoveryPhase.WAITING)
        private set

    /**
     * Timestamp at which continuous scanning began. Reset to
     * [Long.MIN_VALUE] whenever we leave the scanning phases
     * (SILENT / HAND_HINT / HELP_OFFERED) or a tracking failure kicks in.
     */
    private var scanStartMillis: Long = Long.MIN_VALUE

    /**
     * Timestamp at which the HAND_HINT / HELP_OFFERED → FADING_OUT
     * transition fired. Only meaningful during the FADING_OUT phase;
     * reset to [Long.MIN_VALUE] once [PlaneDiscoveryPhase.DONE] is reached.
     */
    private var fadeOutStartMillis: Long = Long.MIN_VALUE

    /**
     * Drive the state machine forward.
     *
     * @param isTracking `true` when ARCore reports tracking.
     * @param anyPlaneTracked `true` when at least one tracked plane has been
     *   detected this frame.
     * @param trackingFailureReason Latest [TrackingFailureReason]. `null` or
     *   [TrackingFailureReason.NONE] when there is no actionable failure.
     * @param nowMillis Monotonic timestamp in milliseconds.
     * @return The new [PlaneDiscoveryPhase] after this tick.
     */
    fun update(
        cameraReady: Boolean,
        isTracking: Boolean,
        anyPlaneTracked: Boolean,
        trackingFailureReason: TrackingFailureReason?,
        nowMillis: Long,
    ): PlaneDiscoveryPhase {
        // Assign only after deriving, so `deriveFadeOutPhase` can read the previous phase to
        // decide between an immediate DONE and a fade.
        phase = derivePhase(
            cameraReady = cameraReady,
            isTracking = isTracking,
            anyPlaneTracked = anyPlaneTracked,
            trackingFailureReason = trackingFailureReason,
            nowMillis = nowMillis,
        )
        return phase
    }

    /**
     * Delay in milliseconds until the next time-based transition, at which
     * [update] should be re-called. Never less than [MIN_DELAY_MS]. Returns
     * `null` when the current phase has no automatic time-based transition.
     */
    fun nextTransitionDelayMillis(nowMillis: Long): Long? {
        return when (phase) {
            // Wait until the HAND_HINT boundary.
            PlaneDiscoveryPhase.SILENT -> {
                // For example, a start at 1000, `handHintAfterMs` 3000 and now 2500 give 1500. A
                // tick that arrives late gives a negative delay, which the floor turns into
                // `MIN_DELAY_MS`.
                val delay = scanStartMillis + durations.handHintAfterMs - nowMillis
                delay.coerceAtLeast(MIN_DELAY_MS)
            }

            // Wait until the HELP_OFFERED boundary.
            PlaneDiscoveryPhase.HAND_HINT -> {
                val delay = scanStartMillis + durations.helpAfterMs - nowMillis
                delay.coerceAtLeast(MIN_DELAY_MS)
            }

            // Wait until the fade-out has finished.
            PlaneDiscoveryPhase.FADING_OUT -> {
                val delay = fadeOutStartMillis + durations.fadeOutMs - nowMillis
                delay.coerceAtLeast(MIN_DELAY_MS)
            }

            // No time-based transition from any other phase.
            else -> null
        }
    }

    /**
     * Flipped to `true` once the state machine has committed to
     * [PlaneDiscoveryPhase.DONE]. Callers that want to unmount the overlay
     * can short-circuit off this flag without re-driving the machine.
     */
    var isDone: Boolean = false
        /**
         * Set only on reaching DONE and never cleared, so after a LOST interruption the machine
         * returns straight to DONE.
         */
        private set

    /**
     * Recompute the phase from the current inputs. Normally used via [update].
     */
    @Suppress("LongParameterList")
    private fun derivePhase(
        cameraReady: Boolean,
        isTracking: Boolean,
        anyPlaneTracked: Boolean,
        trackingFailureReason: TrackingFailureReason?,
        nowMillis: Long,
    ): PlaneDiscoveryPhase {
        // LOST overrides everything else.
        if (isActionableFailure(cameraReady, isTracking, trackingFailureReason)) {
            // LOST is checked before `isDone`, so it can still show after DONE. Clearing both
            // stamps makes a recovered scan restart from SILENT.
            scanStartMillis = Long.MIN_VALUE
            fadeOutStartMillis = Long.MIN_VALUE
            return PlaneDiscoveryPhase.LOST
        }

        // Once we've committed to DONE, stay there even if planes
        // subsequently disappear.
        if (isDone) return PlaneDiscoveryPhase.DONE

        // Anywhere tracking is actually good from here on.
        if (!cameraReady || !isTracking) {
            // Clearing the stamps here means a camera or tracking gap with no failure reason also
            // restarts the hint timing.
            scanStartMillis = Long.MIN_VALUE
            fadeOutStartMillis = Long.MIN_VALUE
            return PlaneDiscoveryPhase.WAITING
        }

        if (anyPlaneTracked) return deriveFadeOutPhase(nowMillis)

        // Planes vanished mid-fade: drop the fade stamp. `scanStartMillis` was already cleared
        // when the plane was found, so scanning restarts at SILENT. A plane found after that gives
        // DONE at once.
        fadeOutStartMillis = Long.MIN_VALUE
        // Continuous-scan branch. Latch the start stamp the first time
        // we enter this path and step through the ladder from there.
        if (scanStartMillis == Long.MIN_VALUE) {
            // `Long.MIN_VALUE` is the "not scanning" sentinel, so the first continuous-scan tick
            // becomes time zero.
            scanStartMillis = nowMillis
        }
        val elapsed = nowMillis - scanStartMillis
        return when {
            // Check the later threshold first so HELP_OFFERED wins once both have passed.
            // HAND_HINT only appears when `helpAfterMs` exceeds `handHintAfterMs`.
            elapsed >= durations.helpAfterMs ->
                PlaneDiscoveryPhase.HELP_OFFERED

            elapsed >= durations.handHintAfterMs ->
                PlaneDiscoveryPhase.HAND_HINT

            else -> PlaneDiscoveryPhase.SILENT
        }
    }

    /**
     * Plane found. If a hint was visible (HAND_HINT / HELP_OFFERED /
     * FADING_OUT), stays in [PlaneDiscoveryPhase.FADING_OUT] until the
     * fade-out duration has elapsed; otherwise jumps straight to
     * [PlaneDiscoveryPhase.DONE].
     */
    private fun deriveFadeOutPhase(nowMillis: Long): PlaneDiscoveryPhase {
        scanStartMillis = Long.MIN_VALUE
        // `phase` still holds the previous tick's value here, because `update` assigns the result
        // only after `derivePhase` returns.
        val hadGuideVisible = phase == PlaneDiscoveryPhase.HAND_HINT ||
            phase == PlaneDiscoveryPhase.HELP_OFFERED ||
            phase == PlaneDiscoveryPhase.FADING_OUT
        // A plane found during SILENT or WAITING never showed a hint, so there is nothing to fade.
        if (!hadGuideVisible) {
            isDone = true
            return PlaneDiscoveryPhase.DONE
        }
        // Latch the fade start on the first plane tick; later ticks measure from it. For example,
        // a start at 5000 with `fadeOutMs` 400 reaches DONE at 5400.
        if (fadeOutStartMillis == Long.MIN_VALUE) fadeOutStartMillis = nowMillis
        val elapsed = nowMillis - fadeOutStartMillis
        return if (elapsed >= durations.fadeOutMs) {
            isDone = true
            fadeOutStartMillis = Long.MIN_VALUE
            PlaneDiscoveryPhase.DONE
        } else {
            PlaneDiscoveryPhase.FADING_OUT
        }
    }

    /**
     * A failure warrants showing LOST when the camera is ready but not
     * tracking and the reason is anything except [TrackingFailureReason.NONE].
     */
    private fun isActionableFailure(
        cameraReady: Boolean,
        isTracking: Boolean,
        trackingFailureReason: TrackingFailureReason?,
    ): Boolean {
        // Only a ready camera that is not tracking can report a failure.
        if (!cameraReady || isTracking) return false
        // Otherwise, raise LOST whenever we see any non-NONE reason.
        return trackingFailureReason != null && trackingFailureReason != TrackingFailureReason.NONE
    }

    private companion object {
        /** Lower bound for the delay returned by [nextTransitionDelayMillis]. */
        const val MIN_DELAY_MS = 16L
    }
}
