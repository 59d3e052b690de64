/*
 * Robolectric tests of both freestyle modes and of the parts under them. The UI tests launch
 * MainActivity with a fake back camera and feed game-rotation and gyroscope events through the
 * shadow SensorManager; the engine tests call FreestyleEngine.update directly with cumulative yaw,
 * pitch and roll and a hand-kept clock; the last test checks OrientationManager's calibration,
 * dead zone, gap cap and axis mapping.
 */
package com.elmetro.aquaticdemo

import android.Manifest
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The two freestyle jobs from the menu, with Robolectric's sensors as the phone (landscape, so
 *  the display is at ROTATION_90: yaw is minus the gyro's x, pitch its y, roll its z), and the
 *  rules they rest on. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w800dp-h400dp-land")
class FreestyleTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val rotation = sensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val gyro = sensor(Sensor.TYPE_GYROSCOPE)
    private var t = 0L
    /**
     * 4π rad/s over 25 events 20 ms apart lasts 0.5 s, so a weight of 1 turns 2π, one full turn.
     */
    private val turn = 4 * PI.toFloat()

    private fun sensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { shadowOf(sensors).addSensor(it) }

    /**
     * Timestamps are in nanoseconds; each event moves t on by 20 ms, a 50 Hz stream.
     */
    private fun send(sensor: Sensor, vararg values: Float) {
        t += 20_000_000
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(t).build())
    }

    // The camera's state reaches the main thread through a LiveData, hence the idling.
    private fun awaitCamera(type: CameraState.Type) = compose.waitUntil(2_000) {
        // Polls for up to 2 s, draining the main looper each time so the posted state lands;
        // single() also asserts that CameraX knows exactly one camera.
        shadowOf(Looper.getMainLooper()).idle()
        ProcessCameraProvider.getInstance(app).get(2, TimeUnit.SECONDS).availableCameraInfos.single().cameraState.value?.type == type
    }

    // With the camera allowed, and a back camera as far as CameraX needs one to bind a preview.
    private fun launch(): ActivityScenario<MainActivity> {
        // One camera with id "0": back-facing, sensor at 90°, FULL hardware level, and a single
        // 320 × 240 output size.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x22, Size(320, 240)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        return ActivityScenario.launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
    }

    // One full turn (4π rad/s for 0.5 s of sensor time) at the given gyro axis weights, then still.
    // The engine runs on System.currentTimeMillis, the real clock: 550 ms of quiet ends the gesture
    // and 550 more pass its refractory time.
    private fun figure(x: Float, y: Float, z: Float) {
        // Weights scale the turn per axis, so (1, 0, 1) turns both x and z once; the 10 zero
        // events add 200 ms of still sensor time.
        repeat(25) { send(gyro, x * turn, y * turn, z * turn) }
        repeat(10) { send(gyro, 0f, 0f, 0f) }
        Thread.sleep(550)
        send(gyro, 0f, 0f, 0f)
        Thread.sleep(550)
    }

    @Test
    fun freestyleShowsAFullSpinAndItsPoints() {
        launch().use {
            compose.onAllNodesWithText("LANCER  ›")[2].performClick()
            compose.onNodeWithText("PRÊT").assertExists()
            send(rotation, 0f, 0f, 0f, 1f)
            // Gyro x of one turn is a yaw of −360°, named a left spin worth 500.
            figure(1f, 0f, 0f)
            compose.onNodeWithText("360° ROTATION GAUCHE").assertExists()
            compose.onNodeWithText("+500").assertExists()
            awaitCamera(CameraState.Type.OPEN)
            compose.onNodeWithText("QUITTER").performClick()
            compose.onNodeWithText("FREESTYLE GUIDÉ").assertExists()
            awaitCamera(CameraState.Type.CLOSED)
        }
    }

    @Test
    fun guidedFreestyleAsksEachFamilyInTurnAndReplays() {
        launch().use {
            compose.onAllNodesWithText("LANCER  ›")[1].performClick()
            compose.onNodeWithText("ÉTAPE 1/5  //  AXE VERTICAL").assertExists()
            send(rotation, 0f, 0f, 0f, 1f)
            // A spin meets step 1 and LOOPING is asked next; a second spin is refused with RATÉ
            // and the screen is on step 2, the lateral axis.
            figure(1f, 0f, 0f)
            compose.onNodeWithText("LOOPING").assertExists()
            figure(1f, 0f, 0f)
            compose.onNodeWithText("RATÉ • REFAIS LA FIGURE DEMANDÉE").assertExists()
            compose.onNodeWithText("ÉTAPE 2/5  //  AXE LATÉRAL").assertExists()
            // Pitch, roll, yaw with roll, then pitch with roll: the looping, vrille, tire-bouchon
            // and rodéo that the engine test below names.
            figure(0f, 1f, 0f)
            figure(0f, 0f, 1f)
            figure(1f, 0f, 1f)
            figure(0f, 1f, 1f)
            // 500, then ×2 to ×6 as the tricks chain: the refused spin scores as well.
            compose.onNodeWithText("FREESTYLE GUIDÉ TERMINÉ").assertExists()
            // 500·1 + 500·2 for the refused spin + 700·3 + 650·4 + 950·5 + 1100·6 = 17 550.
            compose.onNodeWithText("17550").assertExists()
            compose.onNodeWithText("REJOUER").performClick()
            compose.onNodeWithText("ÉTAPE 1/5  //  AXE VERTICAL").assertExists()
            // The engine starts again from ×1 with the sensors.
            send(rotation, 0f, 0f, 0f, 1f)
            figure(1f, 0f, 0f)
            // The replayed spin meets step 1 and scores the unmultiplied 500.
            compose.onNodeWithText("ÉTAPE 2/5  //  AXE LATÉRAL").assertExists()
            compose.onNodeWithText("+500").assertExists()
            compose.onNodeWithText("QUITTER").performClick()
            compose.onNodeWithText("FREESTYLE GUIDÉ").assertExists()
        }
    }

    /**
     * The engine tests share this engine, clock and travel; update takes total angles, so each
     * step adds to travel instead of passing a delta.
     */
    private val engine = FreestyleEngine().apply { reset() }
    private var now = 0L
    private val travel = FloatArray(3)

    // Turns by (yaw, pitch, roll) degrees in 10 steps 40 ms apart, `gap` ms after the last update
    // (by default past the combo window, so points stay raw), then holds still for 600 ms.
    private fun move(yaw: Float, pitch: Float = 0f, roll: Float = 0f, gap: Long = 11_000): FreestyleEngine.Snapshot {
        // Motion lasts 10 × 40 = 400 ms; the update 600 ms later returns the snapshot the tests
        // read.
        now += gap
        repeat(10) { travel[0] += yaw / 10; travel[1] += pitch / 10; travel[2] += roll / 10; now += 40; engine.update(travel[0], travel[1], travel[2], now) }
        now += 600
        return engine.update(travel[0], travel[1], travel[2], now)
    }

    @Test
    fun engineNamesEachFamilyByItsTurnBand() {
        // 180 is a half spin; 400 and 560 both name a 360; 720, 1000 and 1600 give 720, 1080 and
        // 1440. Positive yaw is DROITE, negative GAUCHE, and spins carry their side in lastTrick,
        // so an empty direction leaves the double space.
        val named = listOf(
            move(180f), move(-400f), move(560f), move(720f), move(1000f), move(1600f),
            move(0f, -360f), move(0f, 0f, 360f), move(-360f, 0f, 360f), move(0f, 360f, 360f),
        ).map { "${it.recentTricks.first().id} ${it.lastTrick} ${it.recentTricks.first().direction} +${it.lastTrickPoints}".trim() }
        assertEquals(listOf(
            "spin_180 180° ROTATION DROITE  +180", "spin_360 360° ROTATION GAUCHE  +500",
            "spin_360 360° ROTATION DROITE  +500", "spin_720 720° ROTATION DROITE  +1000",
            "spin_1080 1080° ROTATION DROITE  +1500", "spin_1440 1440° ROTATION DROITE  +2000",
            "loop_360 360° LOOPING ARRIÈRE  +700", "roll_360 360° VRILLE DROITE  +650",
            "corkscrew_360 360° TIRE-BOUCHON GAUCHE +950", "rodeo_360 360° RODÉO AVANT +1100",
        ), named)
    }

    @Test
    fun engineRejectsWhatItCannotNameAndTimesItsGestures() {
        // Too small: nothing, no banner; from 120°, or with no axis ahead, or between bands: rejected.
        assertEquals(0L, move(100f).rejectedUntil)
        // Each refusal holds its banner until 900 ms after the update that ended the gesture.
        for ((yaw, pitch) in listOf(122f to 0f, 300f to 300f, 260f to 0f)) {
            val rejected = move(yaw, pitch)
            assertEquals("MOUVEMENT NON RECONNU" to now + 900, rejected.rejectedReason to rejected.rejectedUntil)
        }
        // Refusals add no tricks.
        assertEquals(0, engine.update(travel[0], travel[1], travel[2], now).trickCount)
        // Within 500 ms of a finished gesture, motion starts nothing.
        assertEquals(1, move(360f).trickCount)
        // gap = 0 starts motion just after the last gesture's final update, inside the 500 ms, so
        // the count stays 1.
        assertEquals(1, move(360f, gap = 0).trickCount)
        // A gesture still moving is cut at 7 s.
        now += 11_000
        // Updates 100 ms apart: cut[69], 6.9 s after the first, is still recording, and cut[70] at
        // 7.0 s ends it; its 426° of yaw is named a 360° spin, the second trick.
        val cut = (1..71).map { travel[0] += 6f; now += 100; engine.update(travel[0], travel[1], travel[2], now) }
        assertEquals(FreestyleEngine.GestureState.RECORDING, cut[69].gestureState)
        assertEquals(2 to "360° ROTATION DROITE", cut[70].trickCount to cut[70].lastTrick)
    }

    @Test
    fun engineChainsTricksWithinTenSecondsUpToSix() {
        // 9 s apart plus 1 s of gesture: each success lands exactly 10 s after the last.
        val chain = (1..7).map { move(360f, gap = 9_000) }
        // A success landing exactly 10 s after the last still chains; the multiplier rises by one
        // each time and caps at 6.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 6), chain.map { it.multiplier })
        // 500 × (1 + 2 + 3 + 4 + 5 + 6 + 6) = 13 500.
        assertEquals(500 * 27, chain.last().totalScore)
        // Newest first, holding the last four: 500 at ×6, ×6, ×5 and ×4.
        assertEquals(listOf(3000, 3000, 2500, 2000), chain.last().recentTricks.map { it.points })
        // 4 s after the last success, 6 s of window remain; at 10 001 ms it has lapsed, so the
        // multiplier is back to 1 with nothing left.
        assertEquals(6 to 6_000L, engine.update(travel[0], travel[1], travel[2], now + 4_000).let { it.multiplier to it.comboTimeLeftMs })
        assertEquals(1 to 0L, engine.update(travel[0], travel[1], travel[2], now + 10_001).let { it.multiplier to it.comboTimeLeftMs })
    }

    @Test
    fun orientationManagerCountsGyroTravelOnceCalibrated() {
        var reported = floatArrayOf()
        val manager = OrientationManager(app) { _, _, _, yaw, pitch, roll, _ -> reported = floatArrayOf(yaw, pitch, roll) }
        // Starts, calibrates on the first rotation event, then records the gyro's time.
        fun restart() {
            manager.stop(); manager.start()
            send(rotation, 0f, 0.7071f, 0f, 0.7071f)
            assertArrayEquals(floatArrayOf(0f, 0f, 0f), reported, 0f)
            manager.calibrate()
            send(gyro, 0f, 0f, 0f)
        }
        // Uncalibrated, the gyro reports nothing and a rotation event reports no travel.
        manager.start()
        // Nothing reaches the callback, so reported is still the empty array it started as.
        repeat(3) { send(gyro, 10f, 10f, 10f) }
        assertEquals(0, reported.size)
        restart()
        // Below the 0.12 rad/s dead zone no travel counts.
        repeat(30) { send(gyro, 0.11f, 0.11f, 0.11f) }
        // 30 events, 0.6 s of sensor time, just under the dead zone on every axis, leave all three
        // at zero.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), reported, 0f)
        // A 1 s gap counts as 50 ms: 28% of 10 rad/s over 50 ms is 8.02°. At ROTATION_90 the yaw
        // is minus the gyro's x and the pitch its y.
        restart()
        // 980 ms here plus send's own 20 ms make the 1 s gap.
        t += 980_000_000
        send(gyro, 10f, 0f, 0f)
        assertArrayEquals(floatArrayOf(-8.02f, 0f, 0f), reported, 0.01f)
        // At ROTATION_0 yaw and pitch swap: the x goes to the pitch; the roll is the z at any rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0)
        restart()
        t += 980_000_000
        send(gyro, 10f, 0f, 10f)
        // At ROTATION_0, gyro x feeds pitch with a positive sign and z feeds roll, so x and z of
        // 10 give 8.02° each while yaw stays 0.
        assertArrayEquals(floatArrayOf(0f, 8.02f, 8.02f), reported, 0.01f)
        manager.stop()
    }
}
