/*
 * Draws the coaching layer while the AR session looks for a floor. PlaneDiscoveryGuide feeds its
 * inputs and a frame timestamp into a PlaneDiscoveryGuideState, which picks the phase, then
 * renders the hint belonging to that phase centred on screen. Timings come from
 * PlaneDiscoveryGuideDurations, the lost-tracking advice from lostMessage, and the hand hint and
 * help card are standalone composables with fixed text.
 */
package io.github.sceneview.ar

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.google.ar.core.TrackingFailureReason

import kotlinx.coroutines.delay

/**
 * Phases of the floor-plane discovery guide, driven by [PlaneDiscoveryGuideState].
 */
public enum class PlaneDiscoveryPhase {
    /** Camera not ready or not tracking yet. */
    WAITING,

    /** Scanning, too early for a hint. */
    SILENT,

    /** Scanning for a while: the hand hint shows. */
    HAND_HINT,

    /** Scanning for long: the help card shows. */
    HELP_OFFERED,

    /** A plane was found while a hint showed: it fades out. */
    FADING_OUT,

    /** Tracking failed for a reason the user can act on. */
    LOST,

    /** A plane was found: the guide is finished. */
    DONE,
}

/**
 * Times of the guide, in milliseconds: the hand hint after [handHintAfterMs] of scanning, the
 * help card after [helpAfterMs], and a fade of [fadeOutMs] once a plane is found.
 */
public data class PlaneDiscoveryGuideDurations(
    val handHintAfterMs: Long = 3_000L,
    val helpAfterMs: Long = 10_000L,
    val fadeOutMs: Long = 400L,
)

/**
 * Coaching overlay for finding the floor. The state machine is fed on each change of the inputs
 * and again when its next timed transition is due, with the frame clock as its time.
 */
@Composable
public fun PlaneDiscoveryGuide(
    show: Boolean,
    isTracking: Boolean,
    hasPlanes: Boolean,
    failure: TrackingFailureReason?,
) {
    /**
     * remember keeps one state machine for this call site, so its timers survive recompositions
     * caused by changing inputs.
     */
    val state = remember { PlaneDiscoveryGuideState() }
    // Set by the help card's continue-anyway action: the guide stays hidden from then on.
    var continuedAnyway by remember { mutableStateOf(false) }
    /**
     * Keying on all four inputs restarts the loop on any change, so the machine sees new values at
     * once instead of at its next timed step.
     */
    LaunchedEffect(show, isTracking, hasPlanes, failure) {
        while (true) {
            val now = withFrameMillis { it }
            state.update(show, isTracking, hasPlanes, failure, now)
            // The loop sleeps until the next timed transition and re-evaluates at that frame's
            // time; a null delay means nothing is pending, and break ends the loop until an input
            // changes.
            delay(state.nextTransitionDelayMillis(now) ?: break)
        }
    }
    /**
     * Returning here stops drawing but leaves the effect above in place, so the state keeps
     * updating while hidden.
     */
    if (continuedAnyway) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (state.phase) {
            PlaneDiscoveryPhase.HAND_HINT -> `ComposableSingletons$PlaneDiscoveryGuideKt`.handHint()
            // remember holds continuedAnyway only while this call site stays composed; leaving and
            // re-entering composition shows the guide again.
            PlaneDiscoveryPhase.HELP_OFFERED ->
                `ComposableSingletons$PlaneDiscoveryGuideKt`.helpCard { continuedAnyway = true }
            PlaneDiscoveryPhase.FADING_OUT -> {
                // Anything remembered in this branch lives only while the phase is FADING_OUT, so
                // each entry starts a fresh Animatable at full opacity and a fresh fade.
                val fade = remember { Animatable(1f) }
                LaunchedEffect(Unit) {
                    // Linear fade over fadeOutMs, 400 ms by default, narrowed to Int because tween
                    // takes an Int duration.
                    fade.animateTo(0f, tween(state.durations.fadeOutMs.toInt(), easing = LinearEasing))
                }
                // Reading the alpha inside graphicsLayer fades the hint as one layer without
                // recomposing it on every animation frame.
                Box(Modifier.graphicsLayer { alpha = fade.value }) {
                    `ComposableSingletons$PlaneDiscoveryGuideKt`.fadingHandHint()
                }
            }
            // The text is chosen from the same failure value the state machine was fed.
            PlaneDiscoveryPhase.LOST -> Text(
                lostMessage(failure),
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.background(Color(0xB3000000), RoundedCornerShape(12.dp)).padding(12.dp),
            )
            // These phases draw nothing; only the empty Box remains.
            PlaneDiscoveryPhase.WAITING, PlaneDiscoveryPhase.SILENT, PlaneDiscoveryPhase.DONE -> Unit
        }
    }
}

/** What to tell the user when tracking is lost for [reason]. */
internal fun lostMessage(reason: TrackingFailureReason?): String = when (reason) {
    // Four reasons the user can act on get their own advice; null or any other reason falls to the
    // generic lost-tracking text.
    TrackingFailureReason.INSUFFICIENT_LIGHT -> "Trop sombre : éclaire la pièce"
    TrackingFailureReason.EXCESSIVE_MOTION -> "Bouge plus lentement"
    TrackingFailureReason.INSUFFICIENT_FEATURES -> "Vise une surface plus texturée"
    TrackingFailureReason.CAMERA_UNAVAILABLE -> "Caméra indisponible"
    else -> "Suivi perdu"
}

/** A phone sweeping over the floor, and the instruction. */
@Composable
public fun PlaneDiscoveryHandHint() {
    Column(
        Modifier.background(Color(0x99000000), RoundedCornerShape(16.dp)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A faint circle inset by the stroke width, and a phone outline 28% wide and 60% tall,
        // centred both ways since 0.36 + 0.14 and 0.2 + 0.30 both give 0.5.
        Canvas(Modifier.size(64.dp)) {
            val line = Stroke(2.dp.toPx())
            drawCircle(Color.White.copy(alpha = 0.4f), radius = size.minDimension / 2f - line.width, style = line)
            drawRoundRect(
                Color.White,
                topLeft = Offset(size.width * 0.36f, size.height * 0.2f),
                size = Size(size.width * 0.28f, size.height * 0.6f),
                cornerRadius = CornerRadius(4.dp.toPx()),
                style = line,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("Balaie lentement le sol avec la caméra", color = Color.White, textAlign = TextAlign.Center)
    }
}

/** Shown when no surface turns up: advice, and a way to go on without one. */
@Composable
public fun PlaneDiscoveryHelpCard(onContinueAnyway: () -> Unit) {
    // Padding before background leaves 24 dp of clear margin outside the card; the second padding
    // is the 20 dp spacing inside it.
    Column(
        Modifier.padding(24.dp).background(Color(0xE6101820), RoundedCornerShape(16.dp)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Aucune surface détectée", color = Color.White, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Éclaire la pièce et vise un sol texturé.",
            color = Color.White.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
        )
        // The button only calls back; hiding the guide is the caller's job, as PlaneDiscoveryGuide
        // does with continuedAnyway.
        TextButton(onClick = onContinueAnyway) { Text("Continuer quand même") }
    }
}
