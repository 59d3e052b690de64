/*
 * Composes PlacementScene and PlaneDiscoveryGuide against the simulated room and steps the Compose
 * clock by hand. Each test resets SimulatedDevice first, so the camera, tracking state and plane
 * timing start from their defaults. The tests check that taps place anchors and that clearing
 * detaches them. They also follow the coaching overlay from a tracking-failure message to the
 * hint, then to help, then to its fade once planes track, and check that the help's dismiss button
 * hides the guide.
 */
package io.github.sceneview.ar

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.simulated.SimulatedDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** PlacementScene over SimulatedDevice's room; the test hands out the frames. */
@RunWith(AndroidJUnit4::class)
class PlacementSceneTest {
    private val compose = createComposeRule()

    /** The app's manifest declares MainActivity only: the rule's ComponentActivity is added first. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The registered name and package must match the ComponentActivity the compose rule
            // starts, or Robolectric cannot resolve it.
            val info = ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName }
            shadowOf(app.packageManager).addOrUpdateActivity(info)
        }
    }).around(compose)

    @Before
    fun room() {
        SimulatedDevice.reset()
        // The AR view asks for a frame on every frame, so the clock never idles by itself.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Each step moves the paused clock forward and then lets recomposition and launched effects
     * settle. The default of 50 ms spans several frames, so each session update can run.
     */
    private fun advance(millis: Long = 50L) {
        compose.mainClock.advanceTimeBy(millis)
        compose.waitForIdle()
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun tapsOnTheFloorPlaceAnchorsAndClearDetachesThem() {
        // The camera is 1.4 m up and pitched 60 degrees down. The centre ray therefore meets the
        // floor about 1.4 / tan 60° ≈ 0.81 m ahead, a ray length of about 1.62 m, well inside the
        // 5 m rule and the 6 by 5 m room.
        SimulatedDevice.setCamera(0f, 1.4f, 0f, 0f, -60f)
        lateinit var placement: PlacementController
        compose.setContent {
            PlacementScene(Modifier.fillMaxSize(), onPlaced = { Text("posé") }) { placement = it }
        }
        // This first step lets the session start and deliver a frame before any tap arrives.
        advance()
        repeat(2) {
            compose.onRoot().performTouchInput { click(center) }
            advance()
        }
        // Two taps at the same point give two anchors; nothing merges repeated placements.
        assertEquals(2, placement.count)
        assertEquals(2, count("posé"))
        compose.runOnIdle { placement.clear() }
        advance()
        assertEquals(0, count("posé"))
        // Clearing detaches the anchors rather than dropping them, and SimulatedDevice.anchors
        // still lists every anchor created since reset.
        assertEquals(2, SimulatedDevice.anchors.count { it.isDetached })
    }

    @Test
    fun coachingShowsLostThenTheHintThenHelpAndFadesWhenAPlaneTracks() {
        // With planes never tracking, the guide cannot end early. The PAUSED state plus
        // INSUFFICIENT_LIGHT is what produces the darkness message on the first frame.
        SimulatedDevice.planesTrackAfterMillis = Long.MAX_VALUE
        SimulatedDevice.trackingState = TrackingState.PAUSED
        SimulatedDevice.trackingFailureReason = TrackingFailureReason.INSUFFICIENT_LIGHT
        compose.setContent { PlacementScene(Modifier.fillMaxSize(), coaching = true, onPlaced = {}) }
        advance()
        assertEquals(1, count("Trop sombre : éclaire la pièce"))
        SimulatedDevice.trackingState = TrackingState.TRACKING
        advance()
        assertEquals(0, count("Trop sombre : éclaire la pièce"))
        // Tracking resumed about 100 ms in. The hint must appear after 2,900 ms more but by 3,100
        // ms, which brackets the hint delay.
        advance(2_900L)
        assertEquals(0, count(HINT))
        advance(200L)
        assertEquals(1, count(HINT))
        // Seven seconds later the help panel has replaced the hint.
        advance(7_000L)
        assertEquals(0, count(HINT))
        assertEquals(1, count(HELP))
        SimulatedDevice.planesTrackAfterMillis = 0L
        // Once planes track, help disappears at once, but the hint is shown again while it fades.
        // Another 500 ms clears it.
        advance()
        // The hint fades out, then nothing is left.
        assertEquals(0, count(HELP))
        assertEquals(1, count(HINT))
        advance(500L)
        assertEquals(0, count(HINT))
    }

    @Test
    fun continueAnywayHidesTheGuide() {
        compose.setContent { PlaneDiscoveryGuide(show = true, isTracking = true, hasPlanes = false, failure = null) }
        // The guide is composed alone, with no AR scene, so 10,050 ms of tracking without planes
        // is enough to bring up help.
        advance(10_050L)
        assertEquals(1, count(HELP))
        compose.onNodeWithText("Continuer quand même").performClick()
        advance()
        assertEquals(0, count(HELP))
    }

    private companion object {
        const val HINT = "Balaie lentement le sol avec la caméra"
        const val HELP = "Aucune surface détectée"
    }
}
