/*
 * Hosts the activity and the screens shared by the demo. MainActivity resolves the camera
 * permission, then sets AquaticDemo as content with the result. AquaticDemo keeps the current mode
 * and swaps the menu for one of three mode composables, each handed a callback back to the menu.
 * FreestyleStage owns the orientation sensors and feeds the engine for both freestyle modes,
 * publishing a snapshot and timestamp that FreestyleHud draws over the optional CameraPreview. The
 * sensor, camera and sound resources shown here are each acquired in a DisposableEffect and freed
 * by a disposer when their composable leaves.
 */
package com.elmetro.aquaticdemo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.elmetro.aquaticdemo.ui.theme.AquaticDemoTheme
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Requests the camera permission only when it is not already held. Content is set either at once
 * or from the request result, so the UI appears only after the answer is known.
 */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val requestCameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        setDemoContent(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the permission already granted, no dialog is shown. A later denial only passes
        // false, and the demo then runs without a camera preview.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setDemoContent(true)
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun setDemoContent(cameraAllowed: Boolean) {
        setContent {
            AquaticDemoTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color.Black
                ) {
                    AquaticDemo(cameraAllowed = cameraAllowed)
                }
            }
        }
    }
}

// Menu of the demo and switch between its modes; each mode comes back here through its exit.
@Composable
fun AquaticDemo(cameraAllowed: Boolean) {
    // Plain remember, so the chosen mode is lost when the activity is recreated and the menu shows
    // again.
    var mode by remember { mutableStateOf(DemoMode.MENU) }
    when (mode) {
        DemoMode.MENU -> BoxWithConstraints(Modifier.fillMaxSize().background(DeepNavy)) {
            // Side by side when the screen is wider than tall (landscape), stacked otherwise; the
            // column scrolls so nothing is cut off on a short screen.
            val wide = maxWidth > maxHeight
            // The three cards are built once as a lambda that takes the modifier. This lets the
            // row give each card an equal weight and the column give each full width.
            val cards: @Composable (Modifier) -> Unit = { cardModifier ->
                MenuCard("PARCOURS AR", "Traverse 8 portails placés dans ta pièce, en réalité augmentée.", AquaMint, cardModifier) { mode = DemoMode.COURSE }
                MenuCard("FREESTYLE GUIDÉ", "Réalise les figures demandées, l’une après l’autre.", AquaGold, cardModifier) { mode = DemoMode.FREESTYLE_GUIDED }
                MenuCard("FREESTYLE", "Figures libres : vrilles, loops et combos jusqu’à ×6.", PulseViolet, cardModifier) { mode = DemoMode.FREESTYLE }
            }
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AquaticMark(40.dp)
                Spacer(Modifier.height(8.dp))
                Text("IMMERSION//AQUATIQUE", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                Text("CHOISIS TON MODE DE JEU", color = AquaMint, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.6.sp)
                Spacer(Modifier.height(18.dp))
                if (wide) {
                    // Modifier.weight exists only inside RowScope, which is why the modifier is
                    // made here and passed into the lambda.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) { cards(Modifier.weight(1f)) }
                } else {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) { cards(Modifier.fillMaxWidth()) }
                }
            }
        }
        DemoMode.COURSE -> ARCourseMode(cameraAllowed) { mode = DemoMode.MENU }
        // Leaving a freestyle mode removes it from composition, which runs its disposers for
        // sound, sensors and camera.
        DemoMode.FREESTYLE_GUIDED -> GuidedFreestyleMode(cameraAllowed) { mode = DemoMode.MENU }
        DemoMode.FREESTYLE -> FreestyleMode(cameraAllowed) { mode = DemoMode.MENU }
    }
}

/**
 * One menu entry: an accent-coloured title and border over a fixed dark card, with a button that
 * calls onLaunch.
 */
@Composable
private fun MenuCard(title: String, description: String, accent: Color, modifier: Modifier, onLaunch: () -> Unit) {
    Column(
        modifier
            .background(Color(0xFF0A2236), RoundedCornerShape(18.dp))
            .border(1.dp, accent.copy(alpha = 0.30f), RoundedCornerShape(18.dp))
            .padding(18.dp)
    ) {
        Text(title, color = accent, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(6.dp))
        Text(description, color = Color.White.copy(alpha = 0.66f), fontSize = 11.sp)
        Spacer(Modifier.height(14.dp))
        Button(onClick = onLaunch, colors = ButtonDefaults.buttonColors(containerColor = AquaMint), content = ComposableSingletonsMainActivity.lancerButton)
    }
}

// Free freestyle: every recognised trick scores, the multiplier rising with each one chained.
@Composable
fun FreestyleMode(cameraAllowed: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    val feedback = remember { GameFeedback(context) }
    DisposableEffect(Unit) { FreestyleFeedbackDisposer(feedback) }
    val engine = remember { FreestyleEngine() }
    // Every new trick plays the trick sound, followed by the bank sound when that trick raised the
    // multiplier. Rejections play the error sound.
    FreestyleStage(cameraAllowed, engine, { _, banked -> feedback.trick(); if (banked) feedback.bank() }, feedback::error) { snapshot, now ->
        FreestyleHud(snapshot, now, PulseViolet)
        OutlinedButton(onClick = onExit, modifier = Modifier.align(Alignment.BottomStart).padding(16.dp), content = ComposableSingletonsMainActivity.freestyleQuitterOutlined)
    }
}

// Sensors, engine and camera preview of both freestyle screens. Each callback's cumulative travel
// goes to the engine; a new trick (banked when it raised the multiplier) or a new rejection is
// reported.
@Composable
fun FreestyleStage(
    cameraAllowed: Boolean, engine: FreestyleEngine,
    onTrick: (FreestyleEngine.Snapshot, Boolean) -> Unit, onRejected: () -> Unit,
    content: @Composable BoxScope.(FreestyleEngine.Snapshot, Long) -> Unit,
) {
    val context = LocalContext.current
    // Starts from an empty engine snapshot, so before the first callback the HUD shows its
    // defaults with now at zero.
    var snapshot by remember { mutableStateOf(FreestyleEngine.Snapshot()) }
    var now by remember { mutableLongStateOf(0L) }
    // The sensor callback is made once: it calls the latest onTrick and onRejected.
    val trick by rememberUpdatedState(onTrick)
    val rejected by rememberUpdatedState(onRejected)
    // Keyed on Unit, so the manager is built and started once when the stage enters composition,
    // not on each recomposition.
    DisposableEffect(Unit) {
        // Uncalibrated, the manager reports no angle and no travel: it is calibrated once, as soon
        // as data arrives after the start.
        var calibrated = false
        // lateinit lets the callback reach the manager it is passed to, so it can call calibrate
        // on it.
        lateinit var manager: OrientationManager
        manager = OrientationManager(context) { _, _, _, yaw, pitch, roll, hasData ->
            if (hasData && !calibrated) { calibrated = true; manager.calibrate() } else {
                now = System.currentTimeMillis()
                val next = engine.update(yaw, pitch, roll, now)
                // Compared with the previous snapshot: trickCount going from 3 to 4 with
                // multiplier going from 2 to 3 reports a banked trick. An unchanged count with a
                // later rejectedUntil reports a rejection. A new trick takes precedence over a
                // rejection in the same update.
                if (next.trickCount > snapshot.trickCount) trick(next, next.multiplier > snapshot.multiplier)
                else if (next.rejectedUntil > snapshot.rejectedUntil) rejected()
                // Stored after the comparison so the next callback compares against this update.
                // Writing the state also recomposes the content with the new snapshot and now.
                snapshot = next
            }
        }
        manager.start()
        OrientationDisposer(manager)
    }
    Box(Modifier.fillMaxSize().background(DeepNavy)) {
        // Drawn first in the Box, so the preview sits behind the content.
        if (cameraAllowed) CameraPreview()
        content(snapshot, now)
    }
}

// CameraX preview of the back camera; where no camera can be bound the screen goes on without it.
@Composable
private fun CameraPreview() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that recompositions keep the view whose surface provider the preview is bound
    // to.
    val previewView = remember { PreviewView(context) }
    DisposableEffect(Unit) {
        val active = AtomicBoolean(true)
        val providerRef = AtomicReference<ProcessCameraProvider?>(null)
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main thread. Any failure while getting the provider or binding
        // is swallowed, leaving the background without a preview.
        future.addListener({
            try {
                // The screen may have left before the provider came.
                if (active.get()) {
                    val provider = future.get()
                    providerRef.set(provider)
                    // Binding to the composition's lifecycle owner ties the camera to that
                    // lifecycle; the disposer still unbinds everything when the screen leaves.
                    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider })
                }
            } catch (_: Exception) {}
        }, ContextCompat.getMainExecutor(context))
        CameraPreviewDisposer(active, providerRef)
    }
    AndroidView({ previewView }, Modifier.fillMaxSize())
}

// The engine's snapshot over the preview: gesture, combo and score at the top, the last and recent
// tricks at the bottom, the rejection reason and the accepted flash while their time is ahead.
@Composable
fun BoxScope.FreestyleHud(snapshot: FreestyleEngine.Snapshot, now: Long, accent: Color) {
    // A mint border flashes around the whole screen until acceptedUntil passes. It disappears only
    // on the recomposition after the next sensor update of now.
    if (snapshot.acceptedUntil > now) Box(Modifier.matchParentSize().border(3.dp, AquaMint))
    Column(Modifier.align(Alignment.TopStart).padding(16.dp)) {
        Text(if (snapshot.gestureState == FreestyleEngine.GestureState.RECORDING) "FIGURE EN COURS" else "PRÊT", color = accent, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
        Text("${snapshot.dominantLabel}  ${snapshot.candidateLabel}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
        // gestureProgress is the filled fraction of the 160 dp bar, so 0.5 fills 80 dp.
        Box(Modifier.width(160.dp).height(4.dp).background(Color.White.copy(alpha = 0.09f))) { Box(Modifier.fillMaxHeight().fillMaxWidth(snapshot.gestureProgress).background(accent)) }
    }
    Column(Modifier.align(Alignment.TopEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
        Text("SCORE", color = AquaMint.copy(alpha = .66f), fontSize = 7.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp)
        Text("${snapshot.totalScore}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        // A comboTimeLeftMs of 1500 reads as 1.5 s. The format uses the default locale, so the
        // decimal separator may be a comma.
        Text("COMBO ×${snapshot.multiplier}  •  ${"%.1f".format(snapshot.comboTimeLeftMs / 1000f)} s", color = AquaGold, fontSize = 10.sp, fontWeight = FontWeight.Black)
    }
    Column(Modifier.align(Alignment.BottomEnd).padding(16.dp), horizontalAlignment = Alignment.End) {
        if (snapshot.rejectedUntil > now) Text(snapshot.rejectedReason, color = SignalRed, fontSize = 12.sp, fontWeight = FontWeight.Black)
        if (snapshot.acceptedUntil > now) Text("FIGURE VALIDÉE !", color = AquaMint, fontSize = 12.sp, fontWeight = FontWeight.Black)
        // Recent tricks are listed in list order above the last trick's name. That trick's points
        // follow it and show only when positive.
        snapshot.recentTricks.forEach { Text("${it.name}  +${it.points}", color = Color.White.copy(alpha = 0.5f), fontSize = 9.sp) }
        Text(snapshot.lastTrick, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        if (snapshot.lastTrickPoints > 0) Text("+${snapshot.lastTrickPoints}", color = AquaGold, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}
