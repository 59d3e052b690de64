package com.elmetro.aquaticdemo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.ARSceneView
import kotlinx.coroutines.delay

/**
 * The course is played in list order: checkpointIndex walks these entries one by one. Once it
 * passes the last entry, the checkpoint lookup below yields null.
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

@Composable
fun ARCourseMode(cameraAllowed: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    val feedback = remember { GameFeedback(context) }
    // Without camera permission only this screen is shown, and none of the AR state below is
    // created.
    if (!cameraAllowed) {
        Box(Modifier.fillMaxSize().background(Color(0xFF061726)), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("CAMÉRA REQUISE", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black); Text("Autorise la caméra puis relance la démo AR.", color = Color.White.copy(0.72f)); OutlinedButton(onClick = onExit) { Text("Retour") } }
        }
        return
    }
    // Starts at 1, and onSizeChanged clamps it to at least 1, so it is never zero.
    var viewWidth by remember { mutableIntStateOf(1) }
    var viewHeight by remember { mutableIntStateOf(1) }
    var arReady by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var checkpointIndex by remember { mutableIntStateOf(0) }
    var score by remember { mutableIntStateOf(0) }
    var combo by remember { mutableIntStateOf(0) }
    // Starts at 1 rather than 0, and the restart below resets it to 1 as well.
    var maxCombo by remember { mutableIntStateOf(1) }
    var startedAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var elapsedMs by remember { mutableLongStateOf(0L) }
    var finished by remember { mutableStateOf(false) }
    var courseAnchor by remember { mutableStateOf<Anchor?>(null) }
    var projection by remember { mutableStateOf(Projection()) }
    var gateArmed by remember { mutableStateOf(false) }
    var showReward by remember { mutableStateOf(false) }
    var rewardPoints by remember { mutableIntStateOf(0) }
    var rewardColor by remember { mutableStateOf(Color.White) }
    var rewardLabel by remember { mutableStateOf("CHECKPOINT !") }
    var speedBoost by remember { mutableFloatStateOf(0f) }
    var lastSpeed by remember { mutableFloatStateOf(0f) }
    var lastFrameAt by remember { mutableLongStateOf(0L) }
    var gateEnteredAt by remember { mutableLongStateOf(0L) }
    var finalizing by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("ANALYSE DE L’ESPACE…") }
    var trackingFailure by remember { mutableStateOf<TrackingFailureReason?>(null) }
    var scanStartedAt by remember { mutableLongStateOf(0L) }
    var placedAt by remember { mutableLongStateOf(0L) }
    var lastHitAt by remember { mutableLongStateOf(0L) }
    var smoothedProjection by remember { mutableStateOf(Projection()) }
    var scanOrigin by remember { mutableStateOf<Pose?>(null) }
    var courseStarted by remember { mutableStateOf(false) }
    var scanProgress by remember { mutableFloatStateOf(0f) }
    var scanHint by remember { mutableStateOf("TOURNE LENTEMENT SUR TOI-MÊME") }
    var lastScanAt by remember { mutableLongStateOf(0L) }
    var lastCameraPose by remember { mutableStateOf<Pose?>(null) }
    var headingDelta by remember { mutableFloatStateOf(0f) }
    // One hit counter per heading sector swept during the room scan.
    val sectorHits = remember { IntArray(32) }
    val trackedPlanes = remember { ArrayList<Plane>() }
    val scanSamples = remember { ArrayList<Offset>() }
    var scanPoints by remember { mutableStateOf(emptyList<Offset>()) }
    var obstaclePoints by remember { mutableStateOf(emptyList<Offset>()) }
    // getOrNull yields null once every checkpoint is done, so the gate and navigation overlays
    // stop drawing instead of indexing out of range.
    val checkpoint = arCourse.getOrNull(checkpointIndex)
    // Leaving the composition detaches the course anchor and releases the feedback resources.
    DisposableEffect(Unit) { onDispose { courseAnchor?.detach(); feedback.release() } }
    // Chronometer: keeps counting while the course is not finished.
    LaunchedEffect(Unit) { startedAt = System.currentTimeMillis(); while (true) { if (!finished) elapsedMs = System.currentTimeMillis() - startedAt; delay(40) } }
    // Hides the reward popup after 650 ms. Setting showReward to true while it is already true
    // does not restart this timer.
    LaunchedEffect(showReward) { if (showReward) { delay(650); showReward = false } }
    // Ending is split in two steps: the finish feedback plays first, and the result screen appears
    // 900 ms later. Clearing finalizing here makes the restarted effect do nothing.
    LaunchedEffect(finalizing) {
        if (finalizing) {
            feedback.finish()
            delay(900)
            finished = true
            finalizing = false
        }
    }
    if (finished) {
        // The restart lambda must put state back to the same values the remember calls start with.
        // The anchor is detached before it is nulled, so it is not left behind in the session.
        ARResultScreen(score, elapsedMs, maxCombo, {
            sectorHits.fill(0); trackedPlanes.clear(); scanSamples.clear()
            courseAnchor?.detach(); courseAnchor = null
            projection = Projection(); checkpointIndex = 0; score = 0; combo = 0; maxCombo = 1
            gateArmed = false; showReward = false; finished = false; finalizing = false
            gateEnteredAt = 0L; statusMessage = "ANALYSE DE L’ESPACE…"; trackingFailure = null
            scanStartedAt = 0L; placedAt = 0L; lastHitAt = 0L
            smoothedProjection = Projection(); scanOrigin = null; courseStarted = false
            scanProgress = 0f; scanHint = "TOURNE LENTEMENT SUR TOI-MÊME"; lastScanAt = 0L
            lastCameraPose = null; headingDelta = 0f; scanPoints = emptyList(); obstaclePoints = emptyList()
            startedAt = System.currentTimeMillis(); elapsedMs = 0L
        }, onExit)
        return
    }
    // The size is clamped to at least 1 pixel, even for a zero-size layout.
    Box(Modifier.fillMaxSize().onSizeChanged { viewWidth = maxOf(it.width, 1); viewHeight = maxOf(it.height, 1) }, contentAlignment = Alignment.TopStart) {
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
                    // The plane list is rebuilt only on tracking frames, so it keeps the last good
                    // set while tracking is lost.
                    trackedPlanes.clear()
                    // Planes with a non-null subsumedBy have been merged into another plane, so
                    // they are left out to avoid counting one surface twice.
                    trackedPlanes.addAll(session.getAllTrackables(Plane::class.java).filter { it.trackingState == TrackingState.TRACKING && it.subsumedBy == null })
                }
            }
        ) { }
        checkpoint?.let { current ->
            if (courseStarted) {
                SpeedLineOverlay(speedBoost, current.color)
                ARGateOverlay(projection, current.color, current.name)
                ARNavigationOverlay(projection, current.color, courseAnchor != null)
            }
        }
        // The room scan overlay shows only before the course starts, while tracking, and when
        // there is no session error.
        if (!courseStarted && arReady && errorMessage == null) RoomScanOverlay(scanProgress, scanHint, trackedPlanes.size, scanPoints)
        ARHud(checkpointIndex, score, combo, elapsedMs, checkpoint, projection, arReady, statusMessage, trackingFailure, courseAnchor != null, onExit)
        AnimatedVisibility(showReward, modifier = Modifier.align(Alignment.Center)) { Column(Modifier.background(Color(0xF2030A12), RoundedCornerShape(18.dp)).border(1.dp, rewardColor.copy(.52f), RoundedCornerShape(18.dp)).padding(horizontal = 38.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("PORTAIL VALIDÉ", color = rewardColor, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 2.2.sp); Text("+$rewardPoints", color = Color.White, fontSize = 50.sp, fontWeight = FontWeight.Black); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Text("COMBO ×${combo.coerceAtLeast(1)}", color = AquaGold, fontSize = 10.sp, fontWeight = FontWeight.Black); Text("•", color = Color.White.copy(.22f)); Text(rewardLabel, color = Color.White.copy(.48f), fontSize = 8.sp, fontWeight = FontWeight.Bold) } } }
        // While tracking is lost, the failure reason, if any, is passed to the init overlay.
        if (!arReady && errorMessage == null) ARInitOverlay(trackingFailure)
        errorMessage?.let { ARErrorOverlay(it, onExit) }
    }
}
