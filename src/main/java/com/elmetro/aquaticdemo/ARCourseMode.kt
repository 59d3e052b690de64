/*
 * Runs an augmented-reality checkpoint race on ARCore through SceneView. A room sweep turns
 * hit-test results into a route of points, and then portals are anchored and scored one at a time.
 * ARCourseMode creates remembered state holders and hands them to onArFrame, which ARSceneView
 * calls on each session update; the overlays and HUD read those holders and recompose when
 * onArFrame writes them. Tracking must stay steady for 450 ms before scanning, and the route is
 * built only once coverage, sample and time thresholds are met. The last validated portal sets the
 * finalizing flag that leads to the result screen, and replaying goes through resetCourseState,
 * which restores the shared holders so a new scan begins.
 */
package com.elmetro.aquaticdemo

import android.opengl.Matrix
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.ARSceneView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Ordered portal list. Its size fixes the route length requested from buildRoomRoute, the
 * progress-bar segment count and the portal counter, and reaching its last index ends the course.
 * When a portal is validated, its points are multiplied by the current combo, and its color and
 * name theme the gate, the HUD and the reward banner.
 */
private val arCourse = listOf(
    ARCheckpoint("DÉPART", 20, AquaMint, -0.30f, 0.04f, 1.20f, "DÉPART • ENTRE DANS LE CIRCUIT"),
    ARCheckpoint("AZUR", 35, Color(0xFF42A5F5), 0.55f, 0.08f, 1.45f, "RELANCE • CHANGE DE CÔTÉ"),
    ARCheckpoint("ACCÉLÉRATION", 50, AquaGold, -0.52f, 0.30f, 1.55f, "ACCÉLÉRATION • PRENDS DE LA PROFONDEUR"),
    ARCheckpoint("CORAIL", 65, Color(0xFFFF7043), 0.48f, -0.22f, 1.70f, "VIRAGE • REVIENS DANS L’AXE"),
    ARCheckpoint("NÉON", 80, Color(0xFFAB47BC), -0.58f, 0.12f, 1.85f, "DEMI-TOUR • GARDE LE RYTHME"),
    ARCheckpoint("TURBO", 95, Color(0xFF26C6DA), 0.62f, 0.18f, 1.95f, "TURBO • ALLONGE LE PARCOURS"),
    ARCheckpoint("EXPERT", 120, SignalRed, -0.42f, -0.18f, 2.05f, "ZONE EXPERT • DERNIER ENCHAÎNEMENT"),
    ARCheckpoint("FINAL", 150, AquaGold, 0.12f, 0.06f, 2.10f, "FINAL • TERMINE LE CIRCUIT")
)

/**
 * Entry point of the mode. Without camera permission it draws a message with a return button and
 * stops there. Otherwise it remembers the state, starts the timers, and composes either the result
 * screen or the AR view with its overlays. Compose runs it again whenever onArFrame writes a
 * holder it reads.
 */
@Composable
fun ARCourseMode(cameraAllowed: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    if (!cameraAllowed) {
        Box(Modifier.fillMaxSize().background(Color(0xFF061726)), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("CAMÉRA REQUISE", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black); Text("Autorise la caméra puis relance la démo AR.", color = Color.White.copy(0.72f)); OutlinedButton(onClick = onExit) { Text("Retour") } }
        }
        // Returning early here skips every remember call below, so the game state is created only
        // once permission is granted.
        return
    }
    // Remembered once for this screen and shared with onArFrame for the scan, checkpoint and
    // finish cues; the disposer below also receives it.
    val feedback = remember { GameFeedback(context) }
    // Most values are held twice: the raw holder is handed to onArFrame and resetCourseState, and
    // the delegated var reads the same holder here, so a write in the frame callback reaches the
    // composable. Width and height start at 1, which the sampling and placement guards (width or
    // height ≤ 1) treat as not measured yet.
    val viewWidthState = remember { mutableIntStateOf(1) }
    var viewWidth by viewWidthState
    val viewHeightState = remember { mutableIntStateOf(1) }
    var viewHeight by viewHeightState
    // Written both by the session callback below and by onArFrame from the camera's tracking
    // state. While it is false, the init overlay covers the view and the HUD shows the tracking
    // hint.
    val arReadyState = remember { mutableStateOf(false) }
    var arReady by arReadyState
    // Set only when the session fails. Any non-null value hides the init and scan overlays and
    // shows the error overlay with its exit button.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val checkpointIndexState = remember { mutableIntStateOf(0) }
    var checkpointIndex by checkpointIndexState
    val scoreState = remember { mutableIntStateOf(0) }
    var score by scoreState
    val comboState = remember { mutableIntStateOf(0) }
    var combo by comboState
    // Starts at 1 rather than 0, so the result screen shows a best combo of at least ×1; onArFrame
    // raises it with max against the running combo.
    val maxComboState = remember { mutableIntStateOf(1) }
    var maxCombo by maxComboState
    // This initial clock value is replaced when the chronometer effect starts and again by
    // resetCourseState; onArFrame subtracts it to get the final time.
    val startedAtState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var startedAt by startedAtState
    val elapsedMsState = remember { mutableLongStateOf(0L) }
    var elapsedMs by elapsedMsState
    val finishedState = remember { mutableStateOf(false) }
    var finished by finishedState
    // At most one checkpoint anchor exists at a time: onArFrame creates it from the route, then
    // detaches and nulls it when the portal is validated.
    val courseAnchorState = remember { mutableStateOf<Anchor?>(null) }
    var courseAnchor by courseAnchorState
    // Screen position, on-screen size, distance and visibility of the current anchor, as computed
    // on each tracking frame by projectAnchor. The default Projection means there is no target,
    // and the gate, arrow and subtitle all read this value.
    val projectionState = remember { mutableStateOf(Projection()) }
    var projection by projectionState
    var gateArmed by remember { mutableStateOf(false) }
    val showRewardState = remember { mutableStateOf(false) }
    var showReward by showRewardState
    val rewardPointsState = remember { mutableIntStateOf(0) }
    var rewardPoints by rewardPointsState
    val rewardColorState = remember { mutableStateOf(Color.White) }
    var rewardColor by rewardColorState
    val rewardLabelState = remember { mutableStateOf("CHECKPOINT !") }
    var rewardLabel by rewardLabelState
    val speedBoostState = remember { mutableFloatStateOf(0f) }
    var speedBoost by speedBoostState
    var lastSpeed by remember { mutableFloatStateOf(0f) }
    var lastFrameAt by remember { mutableLongStateOf(0L) }
    var gateEnteredAt by remember { mutableLongStateOf(0L) }
    // Set by onArFrame when the last portal is validated. It freezes the chronometer and triggers
    // the finishing effect below, which turns it back to false.
    val finalizingState = remember { mutableStateOf(false) }
    var finalizing by finalizingState
    // Shown as the placement hint in the HUD until an anchor exists. onArFrame rewrites it when
    // the route is built, when an anchor is placed and when anchor recreation fails.
    val statusMessageState = remember { mutableStateOf("ANALYSE DE L’ESPACE…") }
    var statusMessage by statusMessageState
    var trackingFailure by remember { mutableStateOf<TrackingFailureReason?>(null) }
    // Zero means the scan has not begun. onArFrame sets it, together with the origin pose and the
    // heading, on the first steady frame.
    val scanStartedAtState = remember { mutableLongStateOf(0L) }
    var scanStartedAt by scanStartedAtState
    var placedAt by remember { mutableLongStateOf(0L) }
    var lastHitAt by remember { mutableLongStateOf(0L) }
    var smoothedProjection by remember { mutableStateOf(Projection()) }
    val scanOriginState = remember { mutableStateOf<Pose?>(null) }
    var scanOrigin by scanOriginState
    // Becomes true in onArFrame only once a full route is built. It switches the screen from the
    // scan overlay to the gate, arrow and speed-line overlays.
    val courseStartedState = remember { mutableStateOf(false) }
    var courseStarted by courseStartedState
    // Scan progress stays in [0, 0.99] during the sweep; onArFrame sets exactly 1 when the route
    // is accepted.
    val scanProgressState = remember { mutableFloatStateOf(0f) }
    var scanProgress by scanProgressState
    val scanHintState = remember { mutableStateOf("TOURNE LENTEMENT SUR TOI-MÊME") }
    var scanHint by scanHintState
    var lastScanAt by remember { mutableLongStateOf(0L) }
    var lastCameraPose by remember { mutableStateOf<Pose?>(null) }
    var headingDelta by remember { mutableFloatStateOf(0f) }
    // One hit counter per heading sector swept during the room scan.
    val sectorHits = remember { IntArray(32) }
    // Rebuilt in place on every tracking frame. Only its size is read, as the count passed to the
    // scan overlay.
    val trackedPlanes = remember { ArrayList<Plane>() }
    // Candidate route points collected during the scan, at most 360. buildRoomRoute picks one of
    // them per portal.
    val scanSamples = remember { ArrayList<RoomSample>() }
    // Deduplicated floor and obstacle hit points, at most 420. The newest 260 are projected into
    // scan dots on each scan frame.
    val scanSurfaces = remember { ArrayList<ScanSurfacePoint>() }
    val scanPointsState = remember { mutableStateOf(emptyList<ScanDotProjection>()) }
    var scanPoints by scanPointsState
    var obstaclePoints by remember { mutableStateOf(emptyList<Offset>()) }
    // Frame-loop state that the screen itself doesn't show.
    val trackingLostSinceState = remember { mutableLongStateOf(0L) }
    // Time of the first tracking frame after a loss, and zero while tracking is lost. onArFrame
    // uses it to require 450 ms of steady tracking before scanning or anchoring.
    val stableSinceState = remember { mutableLongStateOf(0L) }
    val trackingMessageState = remember { mutableStateOf<String?>(null) }
    val trackingMessage by trackingMessageState
    // Last projection in which the anchor was on screen. It keeps the gate drawn for up to 1800 ms
    // after tracking is lost, and while the anchor is paused.
    val lastVisibleProjectionState = remember { mutableStateOf(Projection()) }
    val scanHeadingState = remember { mutableFloatStateOf(0f) }
    val lastSampleState = remember { mutableLongStateOf(0L) }
    // Holds one pose per portal once the scan succeeds; the current checkpoint index selects the
    // pose to anchor.
    val routeState = remember { mutableStateOf(emptyList<Pose>()) }
    // Earliest time at which the next anchor may be created: 350 ms after the route is built, and
    // 700 ms after each validated portal.
    val nextCheckpointAtState = remember { mutableLongStateOf(0L) }
    // True from a validated portal until the next index is loaded. After the last portal it stays
    // true, so no further hit is counted.
    val checkpointHitState = remember { mutableStateOf(false) }
    // Pose used to recreate the anchor if ARCore reports it as stopped. It follows the anchor's
    // pose on every frame where the anchor is visible.
    val lastAnchorPoseState = remember { mutableStateOf<Pose?>(null) }
    // Distance and time of the previous visible frame, used to derive the approach speed behind
    // the speed-line effect. Both return to zero after a hit.
    val lastDistanceState = remember { mutableFloatStateOf(0f) }
    val lastDistanceTimeState = remember { mutableLongStateOf(0L) }
    // getOrNull gives null past the end of the list, and onArFrame then does nothing. The overlays
    // that need a checkpoint are skipped, and the HUD falls back to the mint accent.
    val checkpoint = arCourse.getOrNull(checkpointIndex)
    // DisposableEffect's block must return a DisposableEffectResult, so AnchorDisposer, built from
    // the feedback and the anchor holder, supplies the cleanup that runs when the screen leaves
    // composition.
    DisposableEffect(Unit) { AnchorDisposer(feedback, courseAnchorState) }
    // Chronometer: keeps counting until the last portal, which sets the final time itself.
    LaunchedEffect(Unit) { startedAt = System.currentTimeMillis(); while (true) { if (!finished && !finalizing) elapsedMs = System.currentTimeMillis() - startedAt; delay(40) } }
    // Keyed on showReward, so each time onArFrame raises the banner the effect restarts and hides
    // it 650 ms later; a false value does nothing.
    LaunchedEffect(showReward) { if (showReward) { delay(650); showReward = false } }
    // onArFrame sets finalizing, under the name courseComplete, when the last portal is validated.
    // The effect plays the finish cue and waits 900 ms, which outlasts the 650 ms reward banner.
    // It then sets finished, which swaps in the result screen, and clears finalizing.
    LaunchedEffect(finalizing) {
        if (finalizing) {
            feedback.finish()
            delay(900)
            finished = true
            finalizing = false
        }
    }
    // The AR view and its overlays are not composed while the results are shown.
    if (finished) {
        // The restart puts every state that the frame loop reads back to the value its remember
        // call starts with. The anchor is detached before it is nulled, so it is not left behind.
        ARResultScreen(score, elapsedMs, maxCombo, {
            // Clearing finished and courseStarted there sends the next composition back to the AR
            // view and the scan phase.
            resetCourseState(
                sectorHits, scanSamples, scanSurfaces, courseAnchorState, projectionState,
                checkpointIndexState, scoreState, comboState, maxComboState,
                checkpointHitState, showRewardState, finishedState, finalizingState,
                nextCheckpointAtState, statusMessageState, trackingMessageState, scanStartedAtState,
                trackingLostSinceState, lastSampleState, lastVisibleProjectionState, scanOriginState,
                courseStartedState, scanProgressState, scanHintState, stableSinceState,
                lastAnchorPoseState, scanHeadingState, scanPointsState, routeState, startedAtState,
                elapsedMsState
            )
        }, onExit)
        return
    }
    // Sizes below 1 are raised to 1, the same value that the guards in the sampling and placement
    // code read as not measured.
    Box(Modifier.fillMaxSize().onSizeChanged { viewWidth = maxOf(it.width, 1); viewHeight = maxOf(it.height, 1) }, contentAlignment = Alignment.TopStart) {
        // Session setup: automatic focus, horizontal and vertical plane finding, and ambient light
        // estimation. Depth is turned on only where the device supports it, and firstReliableHit
        // accepts depth-point hits as well as plane hits.
        ARSceneView(
            modifier = Modifier.fillMaxSize(),
            sessionConfiguration = { session, config ->
                config.focusMode = Config.FocusMode.AUTO
                config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                config.lightEstimationMode = Config.LightEstimationMode.AMBIENT_INTENSITY
                if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) config.depthMode = Config.DepthMode.AUTOMATIC
            },
            onSessionFailed = { error -> errorMessage = error.message ?: error.javaClass.simpleName },
            onSessionUpdated = { session, frame ->
                val camera = frame.camera
                arReady = camera.trackingState == TrackingState.TRACKING
                trackingFailure = if (arReady) null else camera.trackingFailureReason
                if (arReady) {
                    // The plane list is refreshed only while the camera tracks, so during a loss
                    // the scan overlay keeps the last count. Planes merged into another plane
                    // (subsumedBy non-null) are dropped, so each surface is counted once.
                    trackedPlanes.clear()
                    trackedPlanes.addAll(session.getAllTrackables(Plane::class.java).filter { it.trackingState == TrackingState.TRACKING && it.subsumedBy == null })
                }
                onArFrame(
                    checkpoint, sectorHits, scanSamples, scanSurfaces, feedback, arReadyState, finishedState,
                    trackingLostSinceState, stableSinceState, trackingMessageState, lastVisibleProjectionState,
                    projectionState, courseStartedState, scanStartedAtState, scanOriginState, scanHeadingState,
                    lastSampleState, viewWidthState, viewHeightState, scanPointsState, scanProgressState,
                    scanHintState, routeState, statusMessageState, nextCheckpointAtState, courseAnchorState,
                    checkpointHitState, checkpointIndexState, lastAnchorPoseState, lastDistanceState,
                    lastDistanceTimeState, speedBoostState, comboState, maxComboState, rewardPointsState,
                    rewardColorState, rewardLabelState, scoreState, showRewardState, startedAtState,
                    elapsedMsState, finalizingState, session, frame,
                )
            }
        ) { }
        // The gate, arrow and speed lines appear only once the route exists. Each of these
        // overlays returns early when its own projection or intensity condition fails.
        checkpoint?.let { current ->
            if (courseStarted) {
                SpeedLineOverlay(speedBoost, current.color)
                ARGateOverlay(projection, current.color, current.name)
                ARNavigationOverlay(projection, current.color, courseAnchor != null)
            }
        }
        // The scan overlay is shown only before the route exists, while tracking, and with no
        // session error. Its sample count is the tracked-plane count.
        if (!courseStarted && arReady && errorMessage == null) RoomScanOverlay(scanProgress, scanHint, trackedPlanes.size, scanPoints)
        ARHud(checkpointIndex, score, combo, elapsedMs, checkpoint, projection, arReady, statusMessage, trackingMessage, courseAnchor != null, onExit)
        // Reward banner bound to the values that onArFrame writes on a hit; the combo is shown as
        // at least ×1.
        AnimatedVisibility(showReward, modifier = Modifier.align(Alignment.Center)) { Column(Modifier.background(Color(0xF2030A12), RoundedCornerShape(18.dp)).border(1.dp, rewardColor.copy(.52f), RoundedCornerShape(18.dp)).padding(horizontal = 38.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("PORTAIL VALIDÉ", color = rewardColor, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 2.2.sp); Text("+$rewardPoints", color = Color.White, fontSize = 50.sp, fontWeight = FontWeight.Black); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Text("COMBO ×${combo.coerceAtLeast(1)}", color = AquaGold, fontSize = 10.sp, fontWeight = FontWeight.Black); Text("•", color = Color.White.copy(.22f)); Text(rewardLabel, color = Color.White.copy(.48f), fontSize = 8.sp, fontWeight = FontWeight.Bold) } } }
        // While tracking is lost, the failure message, if any, is passed to the init overlay.
        if (!arReady && errorMessage == null) ARInitOverlay(trackingMessage)
        // Drawn last, so it covers every other layer.
        errorMessage?.let { ARErrorOverlay(it, onExit) }
    }
}

// State readers and writers for the course screen, and a routine that resets all of its state.

private fun getStepIndex(state: MutableIntState): Int = state.intValue

/**
 * Each reader returns the holder's current value and each writer assigns it. Writes go through
 * Compose snapshot state, so any composable reading the same holder recomposes.
 */
private fun getSubStepIndex(state: MutableIntState): Int = state.intValue

private fun isScanning(state: MutableState<Boolean>): Boolean = state.value
private fun setScanning(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStatusText(state: MutableState<String>): String = state.value

private fun getCheckpointIndex(state: MutableIntState): Int = state.intValue
private fun setCheckpointIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun getScore(state: MutableIntState): Int = state.intValue
private fun setScore(state: MutableIntState, value: Int) { state.intValue = value }

private fun getCombo(state: MutableIntState): Int = state.intValue
private fun setCombo(state: MutableIntState, value: Int) { state.intValue = value }

private fun getMaxCombo(state: MutableIntState): Int = state.intValue
private fun setMaxCombo(state: MutableIntState, value: Int) { state.intValue = value }

private fun getStartTime(state: MutableLongState): Long = state.longValue
private fun setStartTime(state: MutableLongState, value: Long) { state.longValue = value }

private fun getElapsedMillis(state: MutableLongState): Long = state.longValue
private fun setElapsedMillis(state: MutableLongState, value: Long) { state.longValue = value }

private fun isFinished(state: MutableState<Boolean>): Boolean = state.value
private fun setFinished(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Setting null only drops the reference; resetCourseState detaches the old anchor first.
 */
private fun getAnchor(state: MutableState<Anchor?>): Anchor? = state.value
private fun setAnchor(state: MutableState<Anchor?>, value: Anchor?) { state.value = value }

private fun getProjection(state: MutableState<Projection>): Projection = state.value
private fun setProjection(state: MutableState<Projection>, value: Projection) { state.value = value }

private fun isCheckpointHit(state: MutableState<Boolean>): Boolean = state.value
private fun setCheckpointHit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isRewardShown(state: MutableState<Boolean>): Boolean = state.value
private fun setRewardShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getAttempts(state: MutableIntState): Int = state.intValue

private fun getAccentColor(state: MutableState<Color>): Color = state.value
private fun setAccentColor(state: MutableState<Color>, value: Color) { state.value = value }

private fun getHint(state: MutableState<String>): String = state.value

private fun getScale(state: MutableFloatState): Float = state.floatValue

private fun getAlpha(state: MutableFloatState): Float = state.floatValue

private fun getLastTick(state: MutableLongState): Long = state.longValue

private fun getNextCheckpointAt(state: MutableLongState): Long = state.longValue
private fun setNextCheckpointAt(state: MutableLongState, value: Long) { state.longValue = value }

private fun isFinalizing(state: MutableState<Boolean>): Boolean = state.value
private fun setFinalizing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getStatusMessage(state: MutableState<String>): String = state.value
private fun setStatusMessage(state: MutableState<String>, value: String) { state.value = value }

private fun getTrackingMessage(state: MutableState<String?>): String? = state.value
private fun setTrackingMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun getScanStartedAt(state: MutableLongState): Long = state.longValue
private fun setScanStartedAt(state: MutableLongState, value: Long) { state.longValue = value }

private fun getTrackingLostSince(state: MutableLongState): Long = state.longValue
private fun setTrackingLostSince(state: MutableLongState, value: Long) { state.longValue = value }

private fun getLastSampleTime(state: MutableLongState): Long = state.longValue
private fun setLastSampleTime(state: MutableLongState, value: Long) { state.longValue = value }

private fun getLastVisibleProjection(state: MutableState<Projection>): Projection = state.value
private fun setLastVisibleProjection(state: MutableState<Projection>, value: Projection) { state.value = value }

private fun getScanOrigin(state: MutableState<Pose?>): Pose? = state.value
private fun setScanOrigin(state: MutableState<Pose?>, value: Pose?) { state.value = value }

private fun isCourseStarted(state: MutableState<Boolean>): Boolean = state.value
private fun setCourseStarted(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getScanProgress(state: MutableFloatState): Float = state.floatValue
private fun setScanProgress(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun getScanHint(state: MutableState<String>): String = state.value
private fun setScanHint(state: MutableState<String>, value: String) { state.value = value }

private fun getStableSince(state: MutableLongState): Long = state.longValue
private fun setStableSince(state: MutableLongState, value: Long) { state.longValue = value }

private fun getLastAnchorPose(state: MutableState<Pose?>): Pose? = state.value
private fun setLastAnchorPose(state: MutableState<Pose?>, value: Pose?) { state.value = value }

private fun getScanHeading(state: MutableFloatState): Float = state.floatValue
private fun setScanHeading(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun getScanDots(state: MutableState<List<ScanDotProjection>>): List<ScanDotProjection> = state.value
private fun setScanDots(state: MutableState<List<ScanDotProjection>>, value: List<ScanDotProjection>) { state.value = value }

private fun getWaypoints(state: MutableState<List<Pose>>): List<Pose> = state.value
private fun setWaypoints(state: MutableState<List<Pose>>, value: List<Pose>) { state.value = value }

// Detaches the current anchor and puts every piece of course state back to its starting value.
private fun resetCourseState(
    sectorHits: IntArray,
    scanSamples: MutableList<RoomSample>,
    scanSurfaces: MutableList<ScanSurfacePoint>,
    anchor: MutableState<Anchor?>,
    projection: MutableState<Projection>,
    checkpointIndex: MutableIntState,
    score: MutableIntState,
    combo: MutableIntState,
    maxCombo: MutableIntState,
    checkpointHit: MutableState<Boolean>,
    showReward: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    finalizing: MutableState<Boolean>,
    nextCheckpointAt: MutableLongState,
    statusMessage: MutableState<String>,
    trackingMessage: MutableState<String?>,
    scanStartedAt: MutableLongState,
    trackingLostSince: MutableLongState,
    lastSampleTime: MutableLongState,
    lastVisibleProjection: MutableState<Projection>,
    scanOrigin: MutableState<Pose?>,
    courseStarted: MutableState<Boolean>,
    scanProgress: MutableFloatState,
    scanHint: MutableState<String>,
    stableSince: MutableLongState,
    lastAnchorPose: MutableState<Pose?>,
    scanHeading: MutableFloatState,
    scanDots: MutableState<List<ScanDotProjection>>,
    waypoints: MutableState<List<Pose>>,
    startTime: MutableLongState,
    elapsedMillis: MutableLongState
) {
    // Any exception from detaching is caught, so the rest of the reset still runs.
    try {
        getAnchor(anchor)?.detach()
    } catch (e: Exception) {
    }
    setAnchor(anchor, null)
    // The default Projection hides the gate and the arrow until a new anchor is projected.
    setProjection(projection, Projection())
    setCheckpointIndex(checkpointIndex, 0)
    setScore(score, 0)
    setCombo(combo, 0)
    // The best combo restarts at 1, while the checkpoint index, the score and the combo restart
    // at 0.
    setMaxCombo(maxCombo, 1)
    setCheckpointHit(checkpointHit, false)
    setRewardShown(showReward, false)
    setFinished(finished, false)
    setFinalizing(finalizing, false)
    // The next checkpoint is due 350 ms after the reset, so a reset at 10_000 ms gives 10_350. It
    // reads the clock separately from the start time below, so the two can differ by a few
    // milliseconds.
    setNextCheckpointAt(nextCheckpointAt, System.currentTimeMillis() + 350)
    setStatusMessage(statusMessage, "ANALYSE DE L’ESPACE…")
    setTrackingMessage(trackingMessage, null)
    // Zeroing the scan start, origin and heading makes onArFrame start a fresh scan, with a new
    // origin, on its first steady frame.
    setScanStartedAt(scanStartedAt, 0)
    setTrackingLostSince(trackingLostSince, 0)
    setLastSampleTime(lastSampleTime, 0)
    setLastVisibleProjection(lastVisibleProjection, Projection())
    setScanOrigin(scanOrigin, null)
    // With courseStarted false, the next frames go back to the scan branch instead of anchoring.
    setCourseStarted(courseStarted, false)
    setScanProgress(scanProgress, 0f)
    setScanHint(scanHint, "TOURNE LENTEMENT SUR TOI-MÊME")
    setStableSince(stableSince, 0)
    setLastAnchorPose(lastAnchorPose, null)
    setScanHeading(scanHeading, 0f)
    // This zeroes the sector hits in place and keeps the array's length.
    sectorHits.fill(0)
    // Emptying the samples and surfaces means the next route is built only from the next sweep.
    scanSamples.clear()
    scanSurfaces.clear()
    setScanDots(scanDots, emptyList())
    setWaypoints(waypoints, emptyList())
    // The chronometer effect keeps running and reads this new start time on its next 40 ms tick.
    setStartTime(startTime, System.currentTimeMillis())
    setElapsedMillis(elapsedMillis, 0)
}

// AR heads-up display: course header, progress bar, checkpoint subtitle and exit button.
@Composable
private fun ARHud(
    currentIndex: Int, score: Int, combo: Int, elapsedMs: Long,
    checkpoint: ARCheckpoint?, projection: Projection, tracking: Boolean,
    placementHint: String, trackingHint: String?, hasAnchor: Boolean,
    onExit: () -> Unit,
) {
    // Draws the frame, the header cards, the progress bar, the target subtitle and the exit row.
    // It only reads the values passed in and writes no state.
    Box(Modifier.fillMaxSize()) {
        // Cadre scanner.
        FuturisticFrame(checkpoint?.color ?: AquaMint)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 19.dp, vertical = 15.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                    AquaticMark(31.dp)
                    Column {
                        Text("PARCOURS//AQUATIQUE", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
                        Text("ANCRAGE AR  /  ${if (tracking) "STABLE" else "RECHERCHE"}", color = if (tracking) AquaMint else AquaGold, fontSize = 7.sp, fontWeight = FontWeight.Black, letterSpacing = 1.1.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Shows the portal number counting from one: index 2 of eight entries reads
                    // 3/8.
                    ARHudCard("PORTAIL", "${currentIndex + 1}/${arCourse.size}", checkpoint?.color ?: AquaMint)
                    ARHudCard("TEMPS", arFormatTime(elapsedMs))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The combo card appears only after the first validated portal, when the combo
                    // becomes positive.
                    if (combo > 0) ARHudCard("COMBO", "×$combo", AquaGold)
                    ARHudCard("SCORE", "$score", AquaMint)
                }
            }
            Spacer(Modifier.height(8.dp))
            CourseProgressBar(currentIndex, arCourse.size, checkpoint?.color ?: AquaMint)

            Spacer(Modifier.weight(1f))
            checkpoint?.let { cp ->
                Column(
                    Modifier.align(Alignment.CenterHorizontally)
                        .background(Color(0x72030912), RoundedCornerShape(12.dp))
                        .border(1.dp, cp.color.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("CIBLE // ${cp.name}", color = cp.color, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp)
                    Spacer(Modifier.height(2.dp))
                    // The order of the branches matters. Tracking loss and a missing anchor are
                    // checked first, a non-positive distance means there is no projection yet, and
                    // only then do the distance bands apply. Example: while tracking and anchored,
                    // a visible target at 0.9 m gives the locked-target line, 0.5 m gives the
                    // cross-the-portal line, and a target off screen points to the arrow.
                    val subtitle = when {
                        !tracking -> trackingHint ?: "SUIVI AR EN PAUSE"
                        !hasAnchor -> placementHint
                        projection.distanceMeters <= 0f -> "ACQUISITION DE LA CIBLE…"
                        // format uses the default locale, so the decimal separator follows the
                        // device settings.
                        projection.visible && projection.distanceMeters < 0.7f -> "TRAVERSE LE PORTAIL  •  ${"%.1f".format(projection.distanceMeters)} m"
                        projection.visible && projection.distanceMeters < 1.3f -> "CIBLE VERROUILLÉE  •  ${"%.1f".format(projection.distanceMeters)} m"
                        projection.visible -> "${"%.1f".format(projection.distanceMeters)} m  •  APPROCHE"
                        else -> "CIBLE HORS CHAMP  •  SUIS LA FLÈCHE"
                    }
                    Text(subtitle, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    // The mission line appears only while the anchored target is on screen.
                    if (projection.visible && hasAnchor) {
                        Text(cp.mission, color = Color.White.copy(alpha = 0.34f), fontSize = 7.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                    }
                }

            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = onExit,
                ) {
                    Text("SORTIE", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("●", color = AquaMint, fontSize = 9.sp)
                    Spacer(Modifier.width(6.dp))
                    Text("IMMERSION//AQUATIQUE  /  MOTEUR AR", color = Color.White.copy(alpha = 0.34f), fontSize = 7.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                }
            }
        }
    }
}

@Composable
private fun CourseProgressBar(currentIndex: Int, total: Int, accent: Color) {
    // One weighted segment per portal. Segments up to and including the current index are thicker
    // and drawn in the accent color. Example: currentIndex 2 with 8 portals gives three active
    // segments and five dim ones.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        repeat(total) { index ->
            val active = index <= currentIndex
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(if (active) 5.dp else 3.dp)
                    .background(if (active) accent else Color.White.copy(alpha = 0.09f), RoundedCornerShape(1.dp)),
            )
        }
    }
}

@Composable
private fun ARNavigationOverlay(projection: Projection, color: Color, hasAnchor: Boolean) {
    // The arrow is drawn only when an anchor exists, the target is off screen and a distance has
    // been measured; an on-screen target is drawn by the gate overlay instead.
    if (!hasAnchor || projection.visible || projection.distanceMeters <= 0f) return
    // Alpha pulses between 0.42 and 1 over 820 ms, reversing each time. It is passed on as a
    // State, so it is read while drawing.
    val pulse = rememberInfiniteTransition(label = "navPulse")
    val pulseAlpha = pulse.animateFloat(
        initialValue = 0.42f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(820, easing = LinearEasing), RepeatMode.Reverse),
        label = "navPulseAlpha",
    )

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = { arNavigationOverlay(projection, color, pulseAlpha) })
        // When the target is behind the camera, the label asks the player to turn around;
        // otherwise it shows the distance to one decimal.
        Text(
            if (projection.behind) "↻  DEMI-TOUR" else "CIBLE  •  ${"%.1f".format(projection.distanceMeters)} m",
            modifier = Modifier.align(Alignment.Center).offset(y = 82.dp)
                .background(Color(0xA6030D16), RoundedCornerShape(99.dp)).border(1.dp, color.copy(alpha = 0.20f), RoundedCornerShape(99.dp)).padding(horizontal = 12.dp, vertical = 5.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.1.sp,
        )
    }
}

@Composable
private fun ARInitOverlay(message: String?) {
    // Dims the camera view and shows the tracking failure text, or a sweep instruction when there
    // is none.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = .26f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color(0xE6061726), RoundedCornerShape(24.dp))
                .padding(horizontal = 28.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("INITIALISATION AR", color = AquaMint, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(7.dp))
            Text(
                message ?: "Balaie lentement la pièce : murs, sol et meubles.",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                "L’app ne place un checkpoint que dans une zone réellement observée.",
                color = Color.White.copy(alpha = .66f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun ARErrorOverlay(error: String, onExit: () -> Unit) {
    // Opaque cover shown when the AR session fails; its button calls onExit.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF2061726)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(Color(0xFF0A2236), RoundedCornerShape(24.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("AR INDISPONIBLE", color = Color(0xFFFF7043), fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(
                "Le mode parcours utilise ARCore pour suivre les déplacements réels du téléphone.",
                color = Color.White,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(7.dp))
            Text(error, color = Color.White.copy(alpha = .55f), fontSize = 10.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onExit, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))) {
                Text("MODE LIBRE")
            }
        }
    }
}

/**
 * Horizontal heading of the pose's forward direction, in degrees within (-180, 180].
 * getTransformedAxis with axis 2 and scale -1 gives the pose's -Z axis in world space, and
 * atan2(x, -z) then reads 0 for world -Z and 90 for world +X. Example: forward (1, 0, 0) gives
 * atan2(1, 0) = 90. Any exception yields 0.
 */
private fun cameraHeadingDeg(pose: Pose): Float {
    val forward = FloatArray(3)
    return try {
        pose.getTransformedAxis(2, -1f, forward, 0)
        val x = forward[0]
        val z = forward[2]
        normalizeDeg(Math.toDegrees(atan2(x.toDouble(), (-z).toDouble())).toFloat())
    } catch (e: Exception) {
        0f
    }
}

/**
 * Maps a heading to one of bins sectors. Negative normalized angles are shifted into [0, 360), so
 * -90 becomes 270 and, with 32 bins, lands in sector 24. The coerce keeps the index in bounds at
 * the upper edge.
 */
private fun headingToBin(headingDeg: Float, bins: Int): Int {
    val normalized = normalizeDeg(headingDeg).let { if (it < 0f) it + 360f else it }
    return ((normalized / 360f) * bins).toInt().coerceIn(0, bins - 1)
}

/**
 * Smallest absolute angle between two headings, in [0, 180]. Example: 170 and -170 differ by 340,
 * which normalizes to -20, giving 20.
 */
private fun circularAngleDiff(a: Float, b: Float): Float = abs(normalizeDeg(a - b))

/**
 * Casts a 7 by 5 grid of screen rays. For each reliable hit it records a surface dot and up to
 * three candidate route points along the ray toward the hit. Both output lists are appended in
 * place and capped, at 420 surfaces and 360 samples.
 */
private fun collectRoomSamples(
    frame: Frame,
    camera: Camera,
    width: Int,
    height: Int,
    out: MutableList<RoomSample>,
    surfaces: MutableList<ScanSurfacePoint>,
) {
    // An unmeasured view (size 1) yields no samples.
    if (width <= 1 || height <= 1) return

    val cameraPose = camera.displayOrientedPose
    val xs = floatArrayOf(0.10f, 0.22f, 0.34f, 0.50f, 0.66f, 0.78f, 0.90f)
    val ys = floatArrayOf(0.22f, 0.36f, 0.50f, 0.64f, 0.78f)

    for (sx in xs) {
        for (sy in ys) {
            val hit = firstReliableHit(frame, width * sx, height * sy) ?: continue
            val pos = hit.hitPose
            // Only upward-facing horizontal planes count as floor; other planes and depth points
            // are all marked as obstacles.
            val surfaceType = when (val trackable = hit.trackable) {
                is Plane -> if (trackable.type == Plane.Type.HORIZONTAL_UPWARD_FACING) {
                    ScanSurfaceType.FLOOR
                } else {
                    ScanSurfaceType.OBSTACLE
                }
                else -> ScanSurfaceType.OBSTACLE
            }
            // A hit within 0.11 m of a stored surface point is not stored again. Squared distances
            // are compared, so no square root is needed.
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

            // Only hits between 0.55 and 5 m feed the route; the surface dot above is kept either
            // way.
            if (distance !in 0.55f..5.0f) continue

            // The gap left before the surface grows with distance. Example: a hit 1.5 m away
            // leaves a 0.42 m gap, so at most 1.08 m can be walked. The three targets clamp to
            // 0.72, 1.0 and 1.25, and the check below drops 1.25 because it exceeds 1.08 plus the
            // 0.01 tolerance.
            val desiredCheckpointGap = when {
                distance < 1.15f -> 0.32f
                distance < 1.8f -> 0.42f
                else -> 0.55f
            }
            // A ray that leaves less than 0.68 m of walkable length gives no samples.
            val maxRoute = distance - desiredCheckpointGap
            if (maxRoute < 0.68f) continue

            // Clamping can push two targets to the same value, so distinct avoids duplicate points
            // on one ray.
            val routeTargets = listOf(
                (maxRoute * 0.48f).coerceIn(0.72f, 1.35f),
                (maxRoute * 0.72f).coerceIn(1.0f, 2.1f),
                (maxRoute * 0.93f).coerceIn(1.25f, 3.35f),
            ).distinct()

            for (target in routeTargets) {
                if (target <= 0.01f + maxRoute) {
                    // The point lies along the camera-to-hit vector at the target distance. Only
                    // the translation is set, so the rotation is the identity.
                    val midpoint = Pose.makeTranslation(
                        cameraPose.tx() + dx * (target / distance.coerceAtLeast(0.001f)),
                        cameraPose.ty() + dy * (target / distance.coerceAtLeast(0.001f)),
                        cameraPose.tz() + dz * (target / distance.coerceAtLeast(0.001f)),
                    )
                    // Points more than 0.6 m above or below the camera height are skipped.
                    if (abs(midpoint.ty() - cameraPose.ty()) > 0.60f) continue

                    // A point within 0.24 m of an existing sample is skipped, which spreads the
                    // samples across the room.
                    val tooCloseToExisting = out.any { old ->
                        val ox = old.pose.tx() - midpoint.tx()
                        val oy = old.pose.ty() - midpoint.ty()
                        val oz = old.pose.tz() - midpoint.tz()
                        ox * ox + oy * oy + oz * oz < 0.24f * 0.24f
                    }
                    if (!tooCloseToExisting) {
                        // Heading from the camera to the point, using the same convention as
                        // cameraHeadingDeg, so buildRoomRoute can compare it with the scan's start
                        // heading.
                        val heading = normalizeDeg(
                            Math.toDegrees(
                                atan2(
                                    ((midpoint.tx() - cameraPose.tx()).toDouble()),
                                    (-((midpoint.tz() - cameraPose.tz()).toDouble())),
                                )
                            ).toFloat()
                        )
                        // Distance of the ray from the screen center, with the vertical offset
                        // weighted 0.6. The center ray scores 0, and the ray at (0.10, 0.22)
                        // scores 0.4 + 0.168 = 0.568.
                        val screenBias = abs(sx - 0.5f) + abs(sy - 0.5f) * 0.6f
                        out.add(
                            RoomSample(
                                pose = midpoint,
                                headingDeg = heading,
                                distanceMeters = target,
                                screenBias = screenBias,
                            )
                        )
                        // Reaching 360 samples ends the whole call, not just the current ray.
                        if (out.size >= 360) return
                    }
                }
            }
        }
    }
}

/**
 * Greedily picks count samples as the route, one per portal index, and returns their poses. It may
 * return fewer than count when samples run out, and the caller then treats the build as failed.
 * Index i uses entry i mod 8 of each pattern, so the target heading, origin distance and gap from
 * the previous pick vary along the course.
 */
private fun buildRoomRoute(
    samples: List<RoomSample>,
    origin: Pose,
    startHeadingDeg: Float,
    count: Int,
): List<Pose> {
    // No samples, or a non-positive count, gives an empty route.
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
        // Candidates must be at least 0.9 m from the scan origin and 0.78 m from every point
        // already picked; the candidate with the lowest total cost wins.
        val best = samples
            .asSequence()
            .filter { candidate ->
                routeDistance(origin, candidate.pose) >= 0.9f &&
                    route.none { old -> routeDistance(old.pose, candidate.pose) < 0.78f }
            }
            .map { candidate ->
                val headingPenalty = circularAngleDiff(candidate.headingDeg, desiredHeading) / 75f
                // Spacing from the previous pick: under 0.9 m it costs a flat 4.5, above 3.4 m it
                // grows by 1.1 per extra metre, and otherwise it is 0.65 times the error from the
                // desired spacing. The first pick has no previous point and pays nothing here.
                val previousPenalty = previous?.let { old ->
                    val gap = routeDistance(old.pose, candidate.pose)
                    if (gap < 0.9f) 4.5f else if (gap > 3.4f) (gap - 3.4f) * 1.1f else abs(gap - desiredCheckpointDistance) * 0.65f
                } ?: 0f
                val originDistance = routeDistance(origin, candidate.pose)
                val distancePenalty = abs(originDistance - desiredMidpointDistance) * 0.85f
                val farInteractionBonus = if (originDistance >= 1.8f) -0.28f else 0f
                // Example for index 0: a candidate 30° off the desired heading, 2.0 m from the
                // origin, with bias 0.2, costs 0.4 + 0 + 0.3825 + 0.02 - 0.28 = 0.5225. The last
                // term is the bonus for being at 1.8 m or more.
                val total = headingPenalty + previousPenalty + distancePenalty + candidate.screenBias * 0.10f + farInteractionBonus
                candidate to total
            }
            .minByOrNull { it.second }
            ?.first

        best?.let { route.add(it) }
    }

    // When the greedy pass comes up short, samples at least 0.42 m from the picks are added by
    // farthest-point selection. Each step takes the candidate whose nearest picked point is
    // farthest away. With an empty route every candidate scores 1, so the first one is taken.
    if (route.size < count) {
        val fallback = samples
            .filter { candidate -> route.none { existing -> routeDistance(existing.pose, candidate.pose) < 0.42f } }
            .toMutableList()
        while (route.size < count && fallback.isNotEmpty()) {
            val next = fallback.maxByOrNull { candidate ->
                route.minOfOrNull { old -> routeDistance(old.pose, candidate.pose) } ?: 1f
            } ?: break
            route.add(next)
            fallback.remove(next)
        }
    }

    // take limits the length, and the route is returned as a list of translation-only poses.
    return route.take(count).map { it.pose }
}

/**
 * Straight-line distance between the translations of the two poses; rotation is ignored.
 */
private fun routeDistance(a: Pose, b: Pose): Float {
    val dx = a.tx() - b.tx()
    val dy = a.ty() - b.ty()
    val dz = a.tz() - b.tz()
    return sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
}

/**
 * Aims rays around a screen point derived from the checkpoint's offsets and picks a pose along one
 * of them. The pose stops short of the hit surface and is no farther than the checkpoint's spawn
 * distance. It returns that pose with a status text and an adjusted flag, or a null pose with a
 * text that says why none was found.
 */
private fun findSafeCheckpointPose(
    frame: Frame,
    camera: Camera,
    checkpoint: ARCheckpoint,
    width: Int,
    height: Int,
): PlacementDecision {
    // An unmeasured view gives no pose and an initialising text.
    if (width <= 1 || height <= 1) {
        return PlacementDecision(null, "INITIALISATION DE LA CAM\u00c9RA\u2026")
    }

    val cameraPose = camera.displayOrientedPose
    val w = width.toFloat()
    val h = height.toFloat()
    // Aim point from the offsets, kept inside the central part of the screen. Example: offsetX
    // 0.55 on a 1000 px width gives (0.187 + 0.5) · 1000 = 687 px. offsetY 0.08 on a 600 px height
    // gives (0.5 - 0.0256) · 600 ≈ 285 px, so a positive offsetY moves the point up.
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

    // Each probe is clamped to the screen with a margin before the hit test. Misses are skipped
    // and do not count toward hitCount.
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
        // closestHit includes hits outside the accepted range, so the no-room message below can
        // still use them.
        closestHit = minOf(closestHit, distance)

        // Hits between 0.55 and 4 m are kept. The margin left before the surface grows with
        // distance, as in collectRoomSamples.
        if (distance !in 0.55f..4.0f) continue

        val maxTravel = distance - when {
            distance < 1.2f -> 0.38f
            distance < 2.0f -> 0.48f
            else -> 0.58f
        }
        if (maxTravel < 0.65f) continue

        // The pose goes at the spawn distance unless the free length along the ray is shorter.
        // Example: a hit 2.5 m away leaves 1.92 m, so a 1.45 m spawn distance is used as is.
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
        // The penalty is the probe's distance from the aim point, as a fraction of the screen
        // size; the central probe scores 0.
        val preferencePenalty = sqrt((px * px + py * py).toDouble()).toFloat()
        candidates.add(SafeRay(x, y, distance, target, pose, preferencePenalty))
    }

    if (candidates.isNotEmpty()) {
        // The score favors longer placements and probes near the aim point. Candidates is
        // non-empty here, so the search yields a value. Example: a target of 1.2 m at penalty 0.1
        // scores 1.5 - 0.24 = 1.26.
        val best = candidates.maxByOrNull { it.targetDistance * 1.25f - it.preferencePenalty * 2.4f }!!
        // The decision is flagged as adjusted when the chosen probe is more than 0.045 off the aim
        // point, or falls more than 0.08 m short of the spawn distance.
        val adjusted = best.preferencePenalty > 0.045f ||
            best.targetDistance < checkpoint.spawnDistance - 0.08f
        return PlacementDecision(
            best.pose,
            if (adjusted) "SALON ADAPTATIF \u2022 TRAJECTOIRE AJUST\u00c9E"
            else "ZONE OBSERV\u00c9E \u2022 CHECKPOINT S\u00c9CURIS\u00c9",
            adjusted,
        )
    }

    // No hit at all asks for more sweeping. Otherwise, a nearest hit under 1.05 m asks the player
    // to step back, and farther hits point to poor mapping.
    if (hitCount == 0) {
        return PlacementDecision(null, "SCAN SALON \u2022 BALAIE LENTEMENT LES MURS ET LE SOL")
    }
    return PlacementDecision(
        null,
        if (closestHit < 1.05f) "PAS ASSEZ DE PLACE \u2022 RECULE OU TOURNE-TOI"
        else "ZONE MAL CARTOGRAPHI\u00c9E \u2022 BALAIE DOUCEMENT AUTOUR DE TOI",
    )
}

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
    speedBoostState: MutableFloatState,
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
        // Each delegated local reads and writes one of the caller's holders, so an assignment here
        // reaches the screen on its next recomposition. viewWidth, viewHeight, courseFinished and
        // startTime are only read here.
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
        var speedBoost by speedBoostState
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

        val camera = frame.camera
        val now = System.currentTimeMillis()

        isTracking = camera.trackingState == TrackingState.TRACKING

        // Nothing runs after the course is finished, or when no checkpoint remains.
        if (courseFinished || checkpoint == null) return

        if (!isTracking) {
            // Only the first lost frame sets the loss time. The last visible projection keeps the
            // gate in place for 1800 ms: if tracking is lost at 10 000 ms, the gate still shows at
            // 11 800 and is cleared from 11 801 on.
            if (trackingLostSince == 0L) trackingLostSince = now
            stableSince = 0L
            trackingMessage = trackingFailureMessage(camera.trackingFailureReason)

            anchorProjection =
                if (lastVisibleProjection.visible && now - trackingLostSince <= 1800L) {
                    lastVisibleProjection
                } else {
                    Projection()
                }
            return
        }

        // The first tracking frame starts the stability clock and clears the loss time and its
        // message.
        if (stableSince == 0L) stableSince = now
        trackingLostSince = 0L
        trackingMessage = null

        val stabilized = now - stableSince >= 450L

        // Scan phase. It runs only before the route exists and after 450 ms of steady tracking,
        // and it always returns without touching anchors.
        if (!routeReady && stabilized) {
            // The origin and the start heading are taken once, on the first scan frame;
            // buildRoomRoute measures distances and headings from them.
            if (scanStartedAt == 0L) {
                scanStartedAt = now
                scanOrigin = camera.displayOrientedPose
                scanHeading = cameraHeadingDeg(camera.displayOrientedPose)
            }

            // Hit-test sampling runs at most once per 120 ms, while the dots, sectors and progress
            // update on every frame.
            if (now - lastSample >= 120L) {
                lastSample = now
                collectRoomSamples(
                    frame = frame,
                    camera = camera,
                    width = viewWidth,
                    height = viewHeight,
                    out = scanSamples,
                    surfaces = scanSurfaces,
                )
            }

            // Only the newest 260 surface points are projected. Points off screen or behind the
            // camera are dropped by mapNotNull.
            scanVisualDots = scanSurfaces.takeLast(260).mapNotNull { point ->
                projectScanSurface(
                    camera = camera,
                    pose = point.pose,
                    type = point.surfaceType,
                    width = viewWidth,
                    height = viewHeight,
                )
            }

            // The sector the camera faces gains one count per frame, capped at 12, and a sector
            // counts as covered at 5. Holding a direction for five frames therefore covers it.
            val bin = headingToBin(cameraHeadingDeg(camera.displayOrientedPose), headingBins.size)
            headingBins[bin] = (headingBins[bin] + 1).coerceAtMost(12)
            val coveredSectors = headingBins.count { it >= 5 }

            val elapsed = now - scanStartedAt
            // Full progress needs 28 sectors, 90 samples and 16 s. Example: 20 sectors, 60 samples
            // and 8 s give 0.714·0.48 + 0.667·0.32 + 0.5·0.20 ≈ 0.656, shown as 66%. The 0.99 cap
            // leaves 100% for the accepted route.
            val coverage = coveredSectors / 28f
            val sampleProgress = scanSamples.size / 90f
            val timeProgress = elapsed / 16000f

            scanProgress = (
                coverage.coerceIn(0f, 1f) * 0.48f +
                    sampleProgress.coerceIn(0f, 1f) * 0.32f +
                    timeProgress.coerceIn(0f, 1f) * 0.20f
                ).coerceIn(0f, 0.99f)

            // Hints are checked in order, so the earliest unmet requirement is shown. After 3.5 s
            // it asks for sectors, then samples, then more sectors, then more samples, then time.
            scanHint = when {
                elapsed < 3500L -> "SCAN LARGE • TOURNE LENTEMENT SUR 360°"
                coveredSectors < 14 -> "CONTINUE LE TOUR • GARDE CHAQUE DIRECTION UN INSTANT"
                scanSamples.size < 45 -> "MONTRE LE SOL, LES MURS ET LE MOBILIER…"
                coveredSectors < 26 -> "COMPLÈTE LES ANGLES MORTS • $coveredSectors/28 SECTEURS"
                scanSamples.size < 80 -> "AFFINAGE DES DISTANCES ET DES ZONES LIBRES…"
                elapsed < 16000L -> "ANALYSE DU VOLUME DE LA PIÈCE…"
                else -> "CALCUL DU CIRCUIT ET DE LA TRAJECTOIRE…"
            }

            // Once 26 sectors, 80 samples and 16 s are reached, the route is attempted on every
            // frame until a build returns one pose per portal.
            if (coveredSectors >= 26 && scanSamples.size >= 80 && elapsed >= 16000L) {
                val origin = scanOrigin
                if (origin != null) {
                    val routePoses = buildRoomRoute(
                        samples = scanSamples,
                        origin = origin,
                        startHeadingDeg = scanHeading,
                        count = arCourse.size,
                    )

                    // A short route is rejected and the scan continues, because each portal needs
                    // its own pose.
                    if (routePoses.size == arCourse.size) {
                        route = routePoses
                        routeReady = true
                        scanProgress = 1f
                        feedback.scanReady()
                        statusText =
                            "CIRCUIT GÉNÉRÉ • ${routePoses.size} PORTAILS • NAVIGATION ACTIVE"
                        // The first anchor waits 350 ms after the route is accepted.
                        nextCheckpointAt = now + 350L
                    } else {
                        scanHint = "IL MANQUE DES ZONES LIBRES • CONTINUE LE SCAN"
                    }
                }
            }

            return
        }

        // An anchor is created only when the route exists, no anchor is held, the current portal
        // is not already validated, its delay has passed and tracking is steady.
        if (
            routeReady &&
            currentAnchor == null &&
            !checkpointHit &&
            now >= nextCheckpointAt &&
            stabilized
        ) {
            // If createAnchor throws, the anchor stays null, and the same pose is tried again on
            // the next frame that meets these conditions.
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

        // Without an anchor there is nothing to project or score on this frame.
        val anchor = currentAnchor ?: return

        when (anchor.trackingState) {
            TrackingState.TRACKING -> {
                val projection = projectAnchor(
                    camera = camera,
                    anchor = anchor,
                    width = viewWidth,
                    height = viewHeight,
                )

                // The projection is published even when the target is off screen, so the arrow
                // overlay can use its position and its behind flag.
                anchorProjection = projection

                if (projection.visible) {
                    lastVisibleProjection = projection
                    lastAnchorPose = anchor.pose

                    // Speed needs a previous visible sample, so the first visible frame after a
                    // hit or a reset only records the distance. Example: moving 0.10 m closer over
                    // 100 ms is 1 m/s, which gives an instant boost of 0.8.
                    if (lastDistance > 0f && lastDistanceTime > 0L) {
                        val dt = ((now - lastDistanceTime).coerceAtLeast(1L) / 1000f)
                        val approachSpeed = ((lastDistance - projection.distanceMeters) / dt)
                            .coerceAtLeast(0f)

                        // An approach speed of 1.25 m/s or more gives the full boost. The moving
                        // average weights the old value 0.78. Example: approaching at 0.625 m/s
                        // from 0 gives 0.5·0.22 = 0.11 after one frame.
                        val instantSpeedBoost = (approachSpeed / 1.25f).coerceIn(0f, 1f)
                        speedBoost = speedBoost * 0.78f + instantSpeedBoost * 0.22f
                    }

                    lastDistance = projection.distanceMeters
                    lastDistanceTime = now
                } else {
                    // While off-screen, the boost decays by 10% per frame.
                    speedBoost *= 0.90f
                }

                // A portal counts as crossed only when its center is within 30% of its on-screen
                // diameter from the screen center and it is 0.16 to 0.58 m away. Example: a 300 px
                // diameter allows 90 px of offset.
                val centeredX = projection.xPx - viewWidth / 2f
                val centeredY = projection.yPx - viewHeight / 2f
                val centeredError = sqrt(centeredX * centeredX + centeredY * centeredY)

                val centered = centeredError < projection.diameterPx * 0.30f
                val physicallyClose = projection.distanceMeters in 0.16f..0.58f

                // On validation the combo grows by one, the best combo follows it, and the
                // portal's points are multiplied by the combo. Example: a 50-point portal reached
                // at combo 3 adds 150.
                if (!checkpointHit && projection.visible && centered && physicallyClose) {
                    checkpointHit = true
                    streak += 1
                    bestStreak = max(bestStreak, streak)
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

                    // The boost and the speed history are cleared, so the next portal starts from
                    // rest.
                    speedBoost = 0f
                    lastDistance = 0f
                    lastDistanceTime = 0L

                    // Detach failures are ignored; the reference is dropped either way.
                    try {
                        anchor.detach()
                    } catch (_: Exception) {
                    }

                    currentAnchor = null

                    anchorProjection = Projection()
                    lastVisibleProjection = Projection()
                    lastAnchorPose = null

                    // On the last portal the final time is fixed here and the finalizing flag is
                    // raised. checkpointHit stays true and the index stays at the last entry, so
                    // no further hit or anchor follows.
                    if (checkpointIndex == arCourse.lastIndex) {
                        elapsedMillis = System.currentTimeMillis() - startTime
                        courseComplete = true
                    } else {
                        // Otherwise the next portal becomes current, and its anchor is allowed 700
                        // ms later.
                        checkpointIndex += 1
                        nextCheckpointAt = now + 700L
                        checkpointHit = false
                        statusText = "CHARGEMENT DU CHECKPOINT SUIVANT…"
                    }
                }
            }

            // While the anchor is paused, the gate stays where it was last seen.
            TrackingState.PAUSED -> {
                anchorProjection = lastVisibleProjection
                trackingMessage = "RÉCUPÉRATION DU CHECKPOINT…"
            }

            // A stopped anchor is recreated at its last known pose once tracking is steady. If
            // there is no such pose, or creation throws, the anchor is cleared, so the route pose
            // is anchored again on a later frame.
            TrackingState.STOPPED -> {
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

/**
 * Draws the animated portal around the anchor's projected center, scaled from its on-screen
 * diameter.
 */
@Composable
private fun ARGateOverlay(
    projection: Projection,
    color: Color,
    label: String
) {
    // Nothing is drawn while the anchor is off screen.
    if (!projection.visible) return

    // Two independent angles in radians: one makes a full turn every 3.2 s, the other a reverse
    // turn every 5.1 s, and each restarts from its start value.
    val portalTransition = rememberInfiniteTransition(label = "portalCore")
    val portalRotation by portalTransition.animateFloat(
        initialValue = 0f,
        targetValue = (PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(tween(durationMillis = 3200, easing = LinearEasing), RepeatMode.Restart),
        label = "portalRotation"
    )
    val portalCounterRotation by portalTransition.animateFloat(
        initialValue = (PI * 2).toFloat(),
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 5100, easing = LinearEasing), RepeatMode.Restart),
        label = "portalCounterRotation"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val radius = projection.diameterPx / 2f
        // Radii of 2 px or less are not drawn.
        if (radius <= 2f) return@Canvas

        val center = Offset(projection.xPx, projection.yPx)
        // Rotations converted from radians to degrees for the arc start angles
        val outerAngle = ((portalRotation * 180f) / PI.toFloat())
        val innerAngle = ((portalCounterRotation * 180f) / PI.toFloat())

        drawCircle(
            color = color.copy(alpha = 0.045f),
            radius = radius * 1.36f,
            center = center
        )

        drawCircle(
            color = color.copy(alpha = 0.075f),
            radius = radius * 1.19f,
            center = center
        )

        drawCircle(
            color = Color(0xFF03101A).copy(alpha = 0.20f),
            radius = radius * 0.96f,
            center = center
        )

        // Eight outer arcs 45° apart alternate between a 21° accent arc and an 11° white arc, all
        // rotating with the outer angle.
        repeat(8) { index ->
            val arcStart = outerAngle + index * 45f
            drawArc(
                color = if (index % 2 == 0) color.copy(alpha = 0.88f) else Color.White.copy(alpha = 0.34f),
                startAngle = arcStart + 4f,
                sweepAngle = if (index % 2 == 0) 21f else 11f,
                useCenter = false,
                topLeft = Offset(center.x - radius * 1.10f, center.y - radius * 1.10f),
                size = Size(radius * 2.20f, radius * 2.20f),
                style = Stroke(width = (radius * 0.050f).coerceIn(4f, 10f), cap = StrokeCap.Round)
            )
        }

        // Six inner arcs, 60° apart and 22° long, turn the other way.
        repeat(6) { index ->
            drawArc(
                color = color.copy(alpha = 0.48f),
                startAngle = innerAngle + index * 60f,
                sweepAngle = 22f,
                useCenter = false,
                topLeft = Offset(center.x - radius * 0.82f, center.y - radius * 0.82f),
                size = Size(radius * 1.64f, radius * 1.64f),
                style = Stroke(width = (radius * 0.024f).coerceIn(2f, 5f), cap = StrokeCap.Round)
            )
        }

        // Corner brackets around the gate
        val cornerLen = (radius * 0.2f).coerceAtLeast(10f)
        // The brackets sit on a square at 0.78 of the radius; each arm is 0.2 of the radius but
        // never under 10 px.
        val cornerStroke = (radius * 0.026f).coerceIn(2.5f, 5.5f)
        val offset = radius * 0.78f
        val cornerColor = Color.White.copy(alpha = 0.72f)
        val left = center.x - offset
        val right = center.x + offset
        val top = center.y - offset
        val bottom = center.y + offset

        drawLine(cornerColor, Offset(left, top), Offset(left + cornerLen, top), cornerStroke)
        drawLine(cornerColor, Offset(left, top), Offset(left, top + cornerLen), cornerStroke)
        drawLine(cornerColor, Offset(right, top), Offset(right - cornerLen, top), cornerStroke)
        drawLine(cornerColor, Offset(right, top), Offset(right, top + cornerLen), cornerStroke)
        drawLine(cornerColor, Offset(left, bottom), Offset(left + cornerLen, bottom), cornerStroke)
        drawLine(cornerColor, Offset(left, bottom), Offset(left, bottom - cornerLen), cornerStroke)
        drawLine(cornerColor, Offset(right, bottom), Offset(right - cornerLen, bottom), cornerStroke)
        drawLine(cornerColor, Offset(right, bottom), Offset(right, bottom - cornerLen), cornerStroke)

        drawCircle(
            color = color.copy(alpha = 0.85f),
            radius = (radius * 0.032f).coerceIn(3f, 6f),
            center = center
        )

        val crossSize = (radius * 0.105f).coerceIn(7f, 16f)
        drawLine(
            color = Color.White.copy(alpha = 0.32f),
            start = Offset(center.x - crossSize, center.y),
            end = Offset(center.x + crossSize, center.y),
            strokeWidth = 1.5f
        )
        drawLine(
            color = Color.White.copy(alpha = 0.32f),
            start = Offset(center.x, center.y - crossSize),
            end = Offset(center.x, center.y + crossSize),
            strokeWidth = 1.5f
        )

        // The pulse maps a sine of the rotation into [0, 1], and the three rings below grow and
        // fade with it.
        val pulse = (sin((portalRotation * 1.35f).toDouble()).toFloat() * 0.5f + 0.5f).coerceIn(0f, 1f)
        // Outer rings: pass 0 has alpha 0.10 and radius 1.38·r, and each later pass is 0.022
        // fainter, 0.16·r wider and thinner.
        repeat(3) { pass ->
            val passOffset = pass.toFloat()
            drawCircle(
                color = color.copy(alpha = (0.10f - passOffset * 0.022f) * (1f - pulse * 0.30f)),
                radius = radius * (1.38f + passOffset * 0.16f + pulse * 0.08f),
                center = center,
                style = Stroke(width = 1.4f + (2 - pass) * 0.4f)
            )
        }

        // Particles orbiting the gate
        repeat(12) { index ->
            val particleAngle = portalRotation + index * (PI.toFloat() / 6f)
            val orbit = radius * 1.25f
            val point = Offset(
                x = center.x + cos(particleAngle.toDouble()).toFloat() * orbit,
                y = center.y + sin(particleAngle.toDouble()).toFloat() * orbit
            )
            drawCircle(
                color = if (index % 3 == 0) AquaGold.copy(alpha = 0.72f) else color.copy(alpha = 0.46f),
                radius = if (index % 3 == 0) 3.4f else 2.1f,
                center = point
            )
        }
    }
}

// Draws a turn-around arc when the target is behind the camera, otherwise an arrow pointing toward it.
private fun DrawScope.arNavigationOverlay(
    projection: Projection,
    color: Color,
    pulse: State<Float>
) {
    val center = Offset(size.width / 2f, size.height / 2f)
    val minSide = min(size.width, size.height)

    // Behind the camera, the overlay draws a 278° arc starting at 38°, with an arrowhead near its
    // upper right end, sized from the shorter screen side.
    if (projection.behind) {
        val radius = minSide * 0.115f
        drawCircle(color.copy(alpha = 0.06f * pulse.value), radius = radius * 1.42f, center = center)
        drawArc(
            color = color.copy(alpha = 0.92f),
            startAngle = 38f,
            sweepAngle = 278f,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(width = 8f, cap = StrokeCap.Round)
        )
        val arrowTip = Offset(center.x + radius * 0.72f, center.y - radius * 0.68f)
        drawLine(color, arrowTip, Offset(arrowTip.x - 17f, arrowTip.y + 4f), strokeWidth = 7f, cap = StrokeCap.Round)
        drawLine(color, arrowTip, Offset(arrowTip.x - 5f, arrowTip.y + 17f), strokeWidth = 7f, cap = StrokeCap.Round)
    } else {
        val dx = projection.xPx - center.x
        val dy = projection.yPx - center.y
        // The 1 px floor on the distance avoids dividing by zero when the projection sits on the
        // screen center.
        val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat().coerceAtLeast(1f)
        val ux = dx / distance
        val uy = dy / distance
        val startOffset = minSide * 0.36f
        // The arrow tip sits 36% of the shorter side from the center, toward the target. Example:
        // a target straight to the right gives the unit vector (1, 0) and a tip at center.x +
        // 0.36·minSide, with a 42 px shaft and 28 px barbs.
        val tip = Offset(center.x + ux * startOffset, center.y + uy * startOffset)
        val tail = Offset(tip.x - ux * 42f, tip.y - uy * 42f)
        val perpX = -uy * 18f
        val perpY = ux * 18f

        drawCircle(color.copy(alpha = 0.055f * pulse.value), radius = 46f + 8f * pulse.value, center = tip)
        drawCircle(color.copy(alpha = 0.20f * pulse.value), radius = 31f + 5f * pulse.value, center = tip, style = Stroke(width = 2f))
        drawLine(color.copy(alpha = 0.32f), tail, tip, strokeWidth = 18f, cap = StrokeCap.Round)
        drawLine(color.copy(alpha = 0.96f), tail, tip, strokeWidth = 8f, cap = StrokeCap.Round)
        drawLine(color, tip, Offset(tip.x - ux * 28f + perpX, tip.y - uy * 28f + perpY), strokeWidth = 8f, cap = StrokeCap.Round)
        drawLine(color, tip, Offset(tip.x - ux * 28f - perpX, tip.y - uy * 28f - perpY), strokeWidth = 8f, cap = StrokeCap.Round)
    }
}

/**
 * Radial speed lines whose length and alpha follow the approach boost that onArFrame writes.
 */
@Composable
private fun SpeedLineOverlay(intensity: Float, color: Color) {
    // Below 0.08, nothing is drawn.
    if (intensity < 0.08f) return
    // The intensity animates toward each new value, so the lines ease in and out instead of
    // jumping.
    val pulse by animateFloatAsState(targetValue = intensity.coerceIn(0f, 1f), label = "speedAlpha")
    Canvas(Modifier.fillMaxSize()) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val maxLength = min(size.width, size.height)
        repeat(20) { index ->
            val innerRadius = maxLength * (0.32f + (index % 4) * 0.025f)
            val outerRadius = innerRadius + maxLength * (0.07f + 0.10f * pulse)
            val angle = (index / 20f) * 2f * Math.PI.toFloat()
            val start = Offset(center.x + cos(angle) * innerRadius, center.y + sin(angle) * innerRadius)
            val end = Offset(center.x + cos(angle) * outerRadius, center.y + sin(angle) * outerRadius)
            drawLine(
                color.copy(alpha = 0.12f * pulse),
                start = start,
                end = end,
                strokeWidth = 3f,
                cap = StrokeCap.Round
            )
        }
    }
}

// Room-scan overlay: a canvas that draws the projected scan dots, a progress bar with its
// percentage, and the summary labels.
@Composable
private fun RoomScanOverlay(progress: Float, hint: String, samples: Int, dots: List<ScanDotProjection>) {
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Only visible dots are drawn; projectScanSurface has already filtered them.
            dots.forEach { dot ->
                if (!dot.visible) return@forEach
                // Dots shrink with distance, within a clamp. Example: a floor dot at 1 m gets
                // 1.15·8 = 9.2 px, and an obstacle at 3 m gets 0.81·5.5 ≈ 4.5 px.
                val radius = (1.35f - dot.distanceMeters * 0.18f).coerceIn(0.55f, 1.15f) *
                    if (dot.type == ScanSurfaceType.FLOOR) 8.0f else 5.5f
                val color = if (dot.type == ScanSurfaceType.FLOOR) AquaMint else SignalRed
                if (dot.type == ScanSurfaceType.FLOOR) {
                    // Floor dots: a faint halo plus a thin ring around the dot.
                    drawCircle(
                        color = color.copy(alpha = 0.10f),
                        radius = radius * 3.2f,
                        center = Offset(dot.xPx, dot.yPx)
                    )
                    drawCircle(
                        color = color.copy(alpha = 0.42f),
                        radius = radius * 1.7f,
                        center = Offset(dot.xPx, dot.yPx),
                        style = Stroke(width = 2.3f)
                    )
                } else {
                    drawCircle(
                        color = color.copy(alpha = 0.15f),
                        radius = radius * 2.2f,
                        center = Offset(dot.xPx, dot.yPx)
                    )
                }
                drawCircle(
                    color = color.copy(alpha = if (dot.type == ScanSurfaceType.FLOOR) 0.92f else 0.86f),
                    radius = radius,
                    center = Offset(dot.xPx, dot.yPx)
                )
            }
        }
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 16.dp)
                .background(Color(0xB8061726), RoundedCornerShape(99.dp))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(99.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("● SOL", color = AquaMint, fontSize = 10.sp, fontWeight = FontWeight.Black)
            Text("● OBSTACLE", color = SignalRed, fontSize = 10.sp, fontWeight = FontWeight.Black)
            // Counts the projected dots passed in, not the stored surface points.
            Text("${dots.size} PTS ANALYSÉS", color = Color.White.copy(alpha = .58f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp)
                .width(560.dp)
                .background(Color(0xD9061726), RoundedCornerShape(22.dp))
                .border(1.dp, AquaMint.copy(alpha = .30f), RoundedCornerShape(22.dp))
                .padding(horizontal = 22.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("CARTOGRAPHIE AQUATIQUE 3D", color = AquaMint, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text("Tourne lentement : l’environnement se construit en temps réel.", color = Color.White.copy(alpha = .70f), fontSize = 10.sp)
                }
                // The percentage is rounded, so the scan's 0.99 cap shows as 99% until the route
                // is accepted.
                Text("${(progress * 100f).roundToInt()}%", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(10.dp))
            Canvas(Modifier.fillMaxWidth().height(10.dp)) {
                drawRoundRect(Color.White.copy(alpha = .11f), cornerRadius = CornerRadius(size.height / 2f))
                // The fill is clamped to between zero and the full width of the bar.
                drawRoundRect(AquaMint, Offset.Zero, Size(size.width * progress.coerceIn(0f, 1f), size.height), cornerRadius = CornerRadius(size.height / 2f))
            }
            Spacer(Modifier.height(7.dp))
            // samples carries the tracked-plane count from ARCourseMode.
            Text("$samples zones de passage calculées  •  $hint", color = AquaGold, fontSize = 10.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        }
    }
}

// HUD card composable: draws a bordered column with a title and a value line.
@Composable
private fun ARHudCard(title: String, value: String, accent: Color = Color.White) {
    // The title is drawn in the dimmed accent and the value in white; the accent also tints the
    // border.
    Column(
        modifier = Modifier
            .background(Color(0xA6030D16), RoundedCornerShape(9.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(9.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(
            title,
            color = accent.copy(alpha = .66f),
            fontSize = 7.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.4.sp
        )
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

// Results screen of the AR course.
// It draws the final score, time, combo and the local ranking, with replay and exit buttons.
@Composable
private fun ARResultScreen(
    score:Int,
    elapsedMs:Long,
    maxCombo:Int,
    onReplay:()->Unit,
    onExit:()->Unit
){

    // Fixed leaderboard entries plus the player's score, sorted from high to low and recomputed
    // only when the score changes. The sort is stable, so on a tie the player ranks below the
    // entries listed before it and above those listed after it. Example: 800 points ranks third.
    val rankings=remember(score){
        listOf(
            "Lucas" to 1240,
            "Emma" to 980,
            "VOUS" to score,
            "Alex" to 760,
            "Léa" to 620
        ).sortedByDescending {
            it.second
        }
    }

    // The player's entry is always in the list, so place is between 1 and 5.
    val place=rankings.indexOfFirst {
        it.first=="VOUS"
    }+1

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF020711),
                        Color(0xFF071725),
                        Color(0xFF030912)
                    )
                )
            ),
        contentAlignment=Alignment.Center
    ){

        PremiumBackdrop()

        FuturisticFrame(AquaMint)

        Row(
            Modifier
                .width(780.dp)
                .background(
                    Color(0xEE06131F),
                    RoundedCornerShape(22.dp)
                )
                .border(
                    1.dp,
                    AquaMint.copy(alpha=.26f),
                    RoundedCornerShape(22.dp)
                )
                .padding(28.dp),
            horizontalArrangement=Arrangement.spacedBy(34.dp),
            verticalAlignment=Alignment.CenterVertically
        ){

            Column(Modifier.weight(1f)){

                Row(
                    horizontalArrangement=Arrangement.Start,
                    verticalAlignment=Alignment.CenterVertically
                ){

                    AquaticMark(36.dp)

                    Spacer(Modifier.width(10.dp))

                    Column{

                        Text(
                            "IMMERSION//AQUATIQUE",
                            color=Color.White,
                            fontSize=9.sp,
                            fontWeight=FontWeight.Black,
                            letterSpacing=1.2.sp
                        )

                        Text(
                            "TÉLÉMÉTRIE DU PARCOURS",
                            color=AquaMint,
                            fontSize=7.sp,
                            fontWeight=FontWeight.Black,
                            letterSpacing=1.3.sp
                        )

                    }

                }

                Spacer(Modifier.height(15.dp))

                Text(
                    "PARCOURS TERMINÉ",
                    color=AquaMint,
                    fontSize=11.sp,
                    fontWeight=FontWeight.Black,
                    letterSpacing=2f.sp
                )

                Text(
                    score.toString(),
                    color=Color.White,
                    fontSize=66.sp,
                    fontWeight=FontWeight.Black
                )

                Text(
                    "SCORE TOTAL",
                    color=Color.White.copy(alpha=.34f),
                    fontSize=8.sp,
                    fontWeight=FontWeight.Black,
                    letterSpacing=1.2.sp
                )

                Spacer(Modifier.height(12.dp))

                Text(
                    "TEMPS     ${
                        arFormatTime(
                            elapsedMs
                        )
                    }",
                    color=Color.White.copy(alpha=.82f),
                    fontSize=14.sp,
                    fontWeight=FontWeight.Black
                )

                Text(
                    "COMBO MAX ×$maxCombo",
                    color=AquaGold,
                    fontSize=14.sp,
                    fontWeight=FontWeight.Black
                )

                Text(
                    "CLASSEMENT #$place",
                    color=AquaBlue,
                    fontSize=14.sp,
                    fontWeight=FontWeight.Black
                )

            }

            Column(Modifier.weight(1f)){

                Text(
                    "CLASSEMENT LOCAL",
                    color=PulseViolet,
                    fontSize=9.sp,
                    fontWeight=FontWeight.Black,
                    letterSpacing=1.6.sp
                )

                Spacer(Modifier.height(8.dp))

                // The player's row is highlighted in gold; the other rows use white text.
                rankings.forEachIndexed{ index,item->

                    val you=item.first=="VOUS"

                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if(you){
                                    AquaGold.copy(alpha=.07f)
                                }else{
                                    Color.Transparent
                                },
                                RoundedCornerShape(7.dp)
                            )
                            .padding(
                                horizontal=8.dp,
                                vertical=5.dp
                            ),
                        horizontalArrangement=Arrangement.SpaceBetween,
                        verticalAlignment=Alignment.Top
                    ){

                        Text(
                            "${index+1}  ${item.first}",
                            color=if(you){
                                AquaGold
                            }else{
                                Color.White.copy(alpha=.72f)
                            },
                            fontSize=10.sp,
                            fontWeight=if(you){
                                FontWeight.Black
                            }else{
                                FontWeight.Normal
                            }
                        )

                        Text(
                            item.second.toString(),
                            color=if(you){
                                AquaGold
                            }else{
                                Color.White
                            },
                            fontSize=10.sp,
                            fontWeight=FontWeight.Black
                        )

                    }

                }

                Spacer(Modifier.height(16.dp))

                Row(
                    horizontalArrangement=Arrangement.spacedBy(10.dp),
                    verticalAlignment=Alignment.Top
                ){

                    // Exit leaves the mode, and replay runs the reset that ARCourseMode passes in.
                    OutlinedButton(
                        onClick=onExit
                    ){

                        Text("RETOUR INVENTAIRE")

                    }

                    Button(
                        onClick=onReplay,
                        shape=RoundedCornerShape(11.dp),
                        colors=ButtonDefaults.buttonColors(
                            containerColor=AquaMint
                        )
                    ){

                        Text(
                            "RELANCER",
                            color=Color(0xFF03100C),
                            fontWeight=FontWeight.Black
                        )

                    }

                }

            }

        }

    }

}

// First hit on a depth point or inside a detected plane's polygon.
private fun firstReliableHit(frame: Frame, x: Float, y: Float): HitResult? {
    // ARCore returns hits nearest first. The first depth-point hit, or the first plane hit inside
    // the plane's detected polygon, is kept. Any exception gives null, which callers treat as a
    // miss.
    return try {
        frame.hitTest(x, y).firstOrNull { result ->
            when (val trackable = result.trackable) {
                is DepthPoint -> true
                is Plane -> trackable.isPoseInPolygon(result.hitPose)
                else -> false
            }
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * The when covers every failure reason, NONE included, so it needs no else branch.
 */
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

/**
 * Projects a world point with the camera's projection·view matrix (near plane 0.05, far plane
 * 100). It returns the pixel position, the distance, a distance-based diameter and the visibility;
 * any exception gives the default Projection.
 */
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
        Matrix.multiplyMM(viewProjection, 0, projectionMatrix, 0, viewMatrix, 0)
        Matrix.multiplyMV(clip, 0, viewProjection, 0, worldPoint, 0)

        val w = clip[3]
        // The point lies behind the camera.
        if (w <= 0.001f) {
            return Projection(distanceMeters = distance, visible = false, behind = true)
        }

        // Perspective divide to normalized device coordinates, then to pixels, with y flipped so
        // that screen y grows downward.
        val ndcX = clip[0] / w
        val ndcY = clip[1] / w
        val ndcZ = clip[2] / w
        val widthF = width.toFloat()
        val xPx = (ndcX * 0.5f + 0.5f) * widthF
        val heightF = height.toFloat()
        val yPx = (0.5f - ndcY * 0.5f) * heightF

        // Visible with a 12 % margin around the screen.
        val visible = ndcZ in -1.25f..1.25f &&
                xPx <= widthF * 1.12f && -width * 0.12f <= xPx &&
                yPx <= heightF * 1.12f && -height * 0.12f <= yPx

        // The diameter is 190 divided by the distance, with the distance floored at 0.35 and the
        // result clamped to [54, 210]. So 1 m gives 190, 4 m gives 54 and 0.5 m gives 210.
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

/**
 * Wraps projectPose for one scan point and returns a visible dot or null; an exception also gives
 * null.
 */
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
    return null
}

/**
 * Works like projectPose, but for the anchor's current pose, with a stricter visibility test and a
 * size derived from the projection matrix. Any exception gives an invisible default.
 */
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
        // Example for the size below: a vertical scale of 2, 1 m away, on a 1000 px tall view
        // gives 2·0.36·1000 = 720 px. That value is kept unless it exceeds 0.92 of the shorter
        // side or falls below 62 px, and distances under 0.18 m count as 0.18.
        val heightF = height.toFloat()

        // On-screen size of a 0.36 m gate, from the vertical focal term of the projection matrix.
        val sizePx = (abs(projectionMatrix[5] * 0.36f / max(distance, 0.18f)) * heightF)
            .coerceIn(62.0f, min(width, height) * 0.92f)

        // The anchor is visible only within 1.1 in normalized x and y, which allows up to 5% of
        // the width or height beyond each edge, and within 1.2 in depth.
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

/**
 * Formats milliseconds as MM:SS.cc. Example: 83 456 ms is 83 s, so 01:23, and 456 / 10 = 45
 * centiseconds, giving 01:23.45. Minutes beyond 99 print more digits.
 */
private fun arFormatTime(ms: Long): String {
    val totalSeconds = ms / 1000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    val centiseconds = ms % 1000L / 10L
    return String.format("%02d:%02d.%02d", minutes, seconds, centiseconds)
}

// Wraps an angle into (-180, 180].
private fun normalizeDeg(value: Float): Float {
    // Repeated steps handle angles that are several turns away. Example: 540 becomes 180, and -180
    // becomes 180 because the lower bound is exclusive.
    var deg = value
    while (deg > 180.0f) deg -= 360.0f
    while (deg <= -180.0f) deg += 360.0f
    return deg
}
