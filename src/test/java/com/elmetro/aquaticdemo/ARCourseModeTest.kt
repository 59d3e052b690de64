/*
 * Robolectric end-to-end tests of the AR course, driven through SimulatedDevice: each launches
 * MainActivity, taps the course's launch button, then steps Compose frames by hand while moving
 * the simulated camera or changing tracking state. playUntil is the only loop that advances
 * frames, scanRoom and passNextPortal are built on it, and screens are recognised by their labels.
 */
package com.elmetro.aquaticdemo

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.simulated.SimulatedDevice
import kotlin.math.atan2
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The course played in SimulatedDevice's room. The frame loop times the scan and the portals with
 * the wall clock, so these tests run frames for real seconds (a scan takes 16 s).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land")
class ARCourseModeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var openedAt = 0L

    @Before
    fun openCourse() {
        // SimulatedDevice is reached statically, so camera, tracking and failure settings from an
        // earlier test would otherwise carry over.
        SimulatedDevice.reset()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        )
        // The AR view asks for a frame on every frame: the test hands them out.
        compose.mainClock.autoAdvance = false
        // Taken before the click, so the span measured from it can only exceed the course timer,
        // never fall short of it.
        openedAt = System.currentTimeMillis()
        // Several cards share this label; index 0 is the course.
        compose.onAllNodesWithText("LANCER  ›")[0].performClick()
    }

    @After
    fun close() = scenario.close()

    /**
     * A substring match with no assertion, so polling for a screen that has not appeared yet just
     * returns false.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs frames, calling [each] with the elapsed real time before each, until [done] or 40 s. */
    private fun playUntil(each: (Long) -> Unit = {}, done: () -> Boolean) {
        // With autoAdvance off, nothing but this loop moves the Compose clock: one frame per pass,
        // then wait for idle.
        val start = System.currentTimeMillis()
        while (!done()) {
            val elapsed = System.currentTimeMillis() - start
            assertTrue("still waiting after $elapsed ms", elapsed < 40_000L)
            each(elapsed)
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
        }
    }

    /** The player turns on the spot, a little over a turn every 15 s, until the route is built. */
    private fun scanRoom() {
        // The heading is elapsed milliseconds times 0.026 degrees: 15 000 ms gives 390°, so by the
        // end of a 16 s scan the camera has faced every direction.
        playUntil({ SimulatedDevice.setCamera(0f, 1.4f, 0f, it * 0.026f, -12f) }) { shows("NAVIGATION ACTIVE") }
    }

    /** Waits for the next portal's anchor, then steps 0.4 m in front of it, facing it. */
    private fun passNextPortal() {
        playUntil { SimulatedDevice.attachedAnchors.isNotEmpty() }
        // single() also asserts that exactly one portal anchor is attached.
        val anchor = SimulatedDevice.attachedAnchors.single()
        val p = anchor.pose
        // The camera goes on the horizontal line from the world origin to the anchor, 0.4 m short
        // of it: an anchor at (3, y, 4) has length 5 and puts the camera at (2.4, y, 3.2).
        val length = hypot(p.tx(), p.tz())
        val x = p.tx() - p.tx() / length * 0.4f
        val z = p.tz() - p.tz() / length * 0.4f
        // Facing the anchor from there: in the example, atan2(−0.6, −0.8) is about −143°.
        SimulatedDevice.setCamera(x, p.ty(), z, Math.toDegrees(atan2(-(p.tx() - x), -(p.tz() - z)).toDouble()).toFloat())
        playUntil { anchor.isDetached }
    }

    @Test
    fun scansTheRoomPassesTheEightPortalsAndPlaysAgain() {
        scanRoom()
        // Each portal's points times its place in the run, 20·1 + 35·2 + … + 150·8, end at 3510.
        val points = listOf(20, 35, 50, 65, 80, 95, 120, 150)
        var expected = 0
        points.forEachIndexed { index, portalPoints ->
            passNextPortal()
            expected += portalPoints * (index + 1)
            // The last portal's total is checked on the result screen instead.
            if (index < points.lastIndex) playUntil { shows("SCORE") && compose.onAllNodesWithText("$expected").fetchSemanticsNodes().isNotEmpty() }
        }
        // The time stops at the last portal, however long the result screen takes to come up.
        val lastPortalAt = System.currentTimeMillis() - openedAt
        // The pause means a timer still running until the result screen would exceed lastPortalAt
        // and fail the check below.
        Thread.sleep(1000)
        playUntil { shows("PARCOURS TERMINÉ") }
        val time = compose.onNodeWithText("TEMPS", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        // The time reads minutes:seconds.centiseconds, so 1:02.35 becomes 62 350 ms.
        val (minutes, seconds, centiseconds) = Regex("""(\d+):(\d+)\.(\d+)""").find(time)!!.destructured
        assertTrue(time, (minutes.toLong() * 60 + seconds.toLong()) * 1000 + centiseconds.toLong() * 10 <= lastPortalAt)
        assertEquals(2, compose.onAllNodesWithText("$expected").fetchSemanticsNodes().size)
        compose.onNodeWithText("COMBO MAX ×8").assertExists()
        compose.onNodeWithText("CLASSEMENT #1").assertExists()

        // Replay must return to the scan screen at 1/8 with no anchors left, then build a new
        // route.
        compose.onNodeWithText("RELANCER").performClick()
        SimulatedDevice.setCamera(0f, 1.4f, 0f)
        playUntil { shows("CARTOGRAPHIE AQUATIQUE 3D") }
        compose.onNodeWithText("1/8").assertExists()
        assertTrue(SimulatedDevice.attachedAnchors.isEmpty())
        scanRoom()
        playUntil { SimulatedDevice.attachedAnchors.isNotEmpty() }
    }

    @Test
    fun lostTrackingShowsItsReasonAndSortieDetachesTheAnchor() {
        scanRoom()
        playUntil { SimulatedDevice.attachedAnchors.isNotEmpty() }
        // Pausing with a reason must show its advice over the AR initialisation overlay, and
        // resuming must clear both.
        SimulatedDevice.trackingState = TrackingState.PAUSED
        SimulatedDevice.trackingFailureReason = TrackingFailureReason.INSUFFICIENT_LIGHT
        playUntil { shows("MANQUE DE LUMIÈRE • VISE UNE ZONE PLUS ÉCLAIRÉE") }
        compose.onNodeWithText("INITIALISATION AR").assertExists()
        SimulatedDevice.trackingState = TrackingState.TRACKING
        playUntil { !shows("INITIALISATION AR") }
        assertTrue(!shows("MANQUE DE LUMIÈRE"))

        val anchor = SimulatedDevice.attachedAnchors.single()
        // SORTIE returns to the menu and detaches the live portal anchor.
        compose.onNodeWithText("SORTIE").performClick()
        playUntil { shows("PARCOURS AR") }
        assertTrue(anchor.isDetached)
    }

    @Test
    fun aFailedSessionShowsArIndisponibleAndLeaves() {
        // The scenario opened in openCourse is closed so a new activity starts with the session
        // failure already set.
        scenario.close()
        SimulatedDevice.sessionFailure = IllegalStateException("caméra occupée")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onAllNodesWithText("LANCER  ›")[0].performClick()
        playUntil { shows("AR INDISPONIBLE") }
        // The exception's message is shown, and MODE LIBRE leads back to the menu.
        compose.onNodeWithText("caméra occupée").assertExists()
        compose.onNodeWithText("MODE LIBRE").performClick()
        playUntil { shows("PARCOURS AR") }
    }
}
