/*
 * Pins down the pure decision functions behind placement and the plane-discovery guide: when a hit
 * counts, which hit source wins, and when the grid, ground shadows and reticle show. It also
 * covers how the guide's phase advances with time. The guide tests drive a single
 * PlaneDiscoveryGuideState through update calls with rising timestamps and query
 * nextTransitionDelayMillis between them. Each assertion therefore depends on the state left by
 * the ones before it.
 */
package io.github.sceneview.ar

import com.google.ar.core.TrackingFailureReason
import io.github.sceneview.ar.PlacementTrackableKind.INSTANT_PLACEMENT
import io.github.sceneview.ar.PlacementTrackableKind.OTHER
import io.github.sceneview.ar.PlacementTrackableKind.PLANE_IN_POLYGON
import io.github.sceneview.ar.PlacementTrackableKind.PLANE_OUT_OF_POLYGON
import io.github.sceneview.ar.PlaneDiscoveryPhase.DONE
import io.github.sceneview.ar.PlaneDiscoveryPhase.FADING_OUT
import io.github.sceneview.ar.PlaneDiscoveryPhase.HAND_HINT
import io.github.sceneview.ar.PlaneDiscoveryPhase.HELP_OFFERED
import io.github.sceneview.ar.PlaneDiscoveryPhase.LOST
import io.github.sceneview.ar.PlaneDiscoveryPhase.SILENT
import io.github.sceneview.ar.PlaneDiscoveryPhase.WAITING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules PlacementScene and its coaching guide rest on. */
class PlacementRulesTest {
    @Test
    fun aHitPlacesOnATrackedPlaneWithin5MetresOrOnAnInstantPointWhenEnabled() {
        // The distance limit is inclusive: 5f passes while 5.01f fails. A false second flag
        // rejects even a plane hit at 1 m inside its polygon. The last flag matters only for
        // INSTANT_PLACEMENT, since a plane hit passes with it false.
        assertTrue(isPlacementHit(PLANE_IN_POLYGON, true, 5f, false))
        assertFalse(isPlacementHit(PLANE_IN_POLYGON, false, 1f, true))
        assertFalse(isPlacementHit(PLANE_IN_POLYGON, true, 5.01f, true))
        assertFalse(isPlacementHit(PLANE_OUT_OF_POLYGON, true, 1f, true))
        assertFalse(isPlacementHit(OTHER, true, 1f, true))
        assertTrue(isPlacementHit(INSTANT_PLACEMENT, true, 1f, true))
        assertFalse(isPlacementHit(INSTANT_PLACEMENT, true, 1f, false))

        // A true first flag gives PLANE regardless of the others. When it is false, INSTANT needs
        // both remaining flags, and either one false gives NONE.
        assertEquals(PlacementHitSource.PLANE, placementHitSource(true, true, true))
        assertEquals(PlacementHitSource.INSTANT, placementHitSource(false, true, true))
        assertEquals(PlacementHitSource.NONE, placementHitSource(false, false, true))
        assertEquals(PlacementHitSource.NONE, placementHitSource(false, true, false))
    }

    @Test
    fun theGridFadesAfterTheFirstPlacementAndShadowsTakeOverWhileTheReticleNeedsTracking() {
        // With a zero count the grid shows. After one placement it hides only while the second
        // flag is true, and a false first flag hides it outright.
        assertTrue(shouldRenderPlaneGrid(true, true, 0))
        assertFalse(shouldRenderPlaneGrid(true, true, 1))
        assertTrue(shouldRenderPlaneGrid(true, false, 1))
        assertFalse(shouldRenderPlaneGrid(false, false, 0))

        // This is roughly the grid's complement: shadows need the first flag and turn on once a
        // placement exists or the second flag is false.
        assertFalse(shouldCatchGroundShadows(true, true, true, 0))
        assertTrue(shouldCatchGroundShadows(true, true, true, 1))
        assertTrue(shouldCatchGroundShadows(true, false, false, 0))
        assertFalse(shouldCatchGroundShadows(false, true, true, 1))

        // The reticle needs all three flags, so any single false hides it.
        assertTrue(shouldShowReticle(true, true, true))
        assertFalse(shouldShowReticle(false, true, true))
        assertFalse(shouldShowReticle(true, false, true))
        assertFalse(shouldShowReticle(true, true, false))
        assertEquals(ReticlePhase.LOCKED, reticlePhaseFor(true))
        assertEquals(ReticlePhase.SEARCHING, reticlePhaseFor(false))
    }

    @Test
    fun theGuideClimbsFromSilentToHelpIsLostOnFailureAndFadesToADoneThatStays() {
        // The trace shows what the three durations mean. The hint comes 3,000 ms after SILENT
        // begins (1,000 + 3,000 = 4,000). Help comes 10,000 ms after that same start (11,000), not
        // after the hint. A fade lasts 400 ms (17,000 + 400 = 17,400).
        val guide = PlaneDiscoveryGuideState(PlaneDiscoveryGuideDurations(3_000L, 10_000L, 400L))
        val motion = TrackingFailureReason.EXCESSIVE_MOTION
        fun at(now: Long, planes: Boolean = false, tracking: Boolean = true, failure: TrackingFailureReason? = null) =
            guide.update(true, tracking, planes, failure, now)

        // Not tracking with reason NONE gives WAITING rather than LOST; only a real failure reason
        // counts as lost.
        assertEquals(WAITING, at(0L, tracking = false, failure = TrackingFailureReason.NONE))
        assertEquals(SILENT, at(1_000L))
        assertEquals(2_000L, guide.nextTransitionDelayMillis(2_000L))
        assertEquals(HAND_HINT, at(4_000L))
        assertEquals(7_000L, guide.nextTransitionDelayMillis(4_000L))
        assertEquals(HELP_OFFERED, at(11_000L))
        assertNull(guide.nextTransitionDelayMillis(11_000L))

        // A failure shows LOST; the scan then starts again from SILENT.
        assertEquals(LOST, at(12_000L, tracking = false, failure = motion))
        // Tracking again restarts the silent timer at 13,000, which is why the hint is next due at
        // 16,000 rather than at 4,000.
        assertEquals(SILENT, at(13_000L))
        // A late tick waits at least 16 ms.
        assertEquals(16L, guide.nextTransitionDelayMillis(20_000L))
        assertEquals(HAND_HINT, at(16_000L))

        // A plane found under a shown hint fades it out, then DONE stays, LOST aside.
        assertEquals(FADING_OUT, at(17_000L, planes = true))
        assertEquals(300L, guide.nextTransitionDelayMillis(17_100L))
        assertEquals(DONE, at(17_400L, planes = true))
        // DONE persists even once planes are reported absent, and no further wake-up is scheduled.
        assertEquals(DONE, at(30_000L))
        assertNull(guide.nextTransitionDelayMillis(30_000L))
        // A failure still interrupts DONE, but recovery returns to DONE instead of restarting the
        // scan from SILENT as it did at 13,000.
        assertEquals(LOST, at(31_000L, tracking = false, failure = motion))
        assertEquals(DONE, at(32_000L))
    }

    @Test
    fun aPlaneFoundBeforeAnyHintEndsTheGuideAtOnce() {
        // Default durations are used here. A plane reported 100 ms in, before any hint, skips the
        // fade entirely.
        val guide = PlaneDiscoveryGuideState()
        assertEquals(SILENT, guide.update(true, true, false, null, 0L))
        assertEquals(DONE, guide.update(true, true, true, null, 100L))
    }
}
