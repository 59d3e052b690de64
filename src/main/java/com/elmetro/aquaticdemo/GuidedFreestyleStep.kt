/*
 * Defines the step table and the composable that walks through it. Three remembered values carry
 * the run: stepIndex picks the card, missed shows the error line, and score copies the engine's
 * running total on each reported trick. The engine and the sound player are remembered for the
 * composable's lifetime, and a disposer releases the sound pool when the composable leaves. Once
 * stepIndex equals the table size, a summary screen returns early in place of the stage.
 */
package com.elmetro.aquaticdemo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * expectedPrefix is matched against the start of a trick id. kind heads the card, the two labels
 * flank it as directions, and accent colours the text, the border and the HUD.
 */
private data class GuidedFreestyleStep(
    val title: String,
    val subtitle: String,
    val kind: String,
    val leftLabel: String,
    val rightLabel: String,
    val expectedPrefix: String,
    val accent: Color
)

// One step per figure family the engine recognises, with the direction words it prints for it.
private val guidedSteps = listOf(
    GuidedFreestyleStep("ROTATION", "Tourne sur toi-même d’un tour complet, téléphone devant toi.", "AXE VERTICAL", "GAUCHE", "DROITE", "spin_", AquaMint),
    GuidedFreestyleStep("LOOPING", "Bascule le téléphone d’un tour complet, écran vers toi.", "AXE LATÉRAL", "ARRIÈRE", "AVANT", "loop_", AquaBlue),
    GuidedFreestyleStep("VRILLE", "Fais pivoter l’écran sur lui-même, comme un volant.", "AXE DE VISÉE", "GAUCHE", "DROITE", "roll_", PulseViolet),
    GuidedFreestyleStep("TIRE-BOUCHON", "Tourne sur toi-même en faisant vriller l’écran.", "ROTATION + VRILLE", "GAUCHE", "DROITE", "corkscrew_", AquaGold),
    GuidedFreestyleStep("RODÉO", "Bascule et vrille à la fois, sans tourner sur toi-même.", "LOOPING + VRILLE", "ARRIÈRE", "AVANT", "rodeo_", SignalRed),
)

// Guided freestyle: the steps' figures one after another on the shared freestyle stage. A trick of
// the asked family moves on; another trick or a rejection keeps the step with an error.
@Composable
fun GuidedFreestyleMode(cameraAllowed: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    /**
     * Remembered so that one sound pool lives for the whole mode; the disposer releases it when
     * the mode leaves composition.
     */
    val feedback = remember { GameFeedback(context) }
    DisposableEffect(Unit) { GuidedFreestyleFeedbackDisposer(feedback) }
    /**
     * One engine serves all the steps, so its total score carries from step to step until REJOUER
     * clears it.
     */
    val engine = remember { FreestyleEngine() }
    var stepIndex by remember { mutableIntStateOf(0) }
    var score by remember { mutableIntStateOf(0) }
    /**
     * missed drives the error line on the card. It is cleared by the next trick of the right
     * family or by REJOUER.
     */
    var missed by remember { mutableStateOf(false) }
    // Leaving the stage stops the sensors; REJOUER starts them again from zero travel, so the
    // engine is reset to zero as well.
    if (stepIndex == guidedSteps.size) {
        Column(Modifier.fillMaxSize().background(DeepNavy), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("FREESTYLE GUIDÉ TERMINÉ", color = AquaMint, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Text("$score", color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.Black)
            Text("SCORE TOTAL", color = Color.White.copy(alpha = .34f), fontSize = 8.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onExit, content = ComposableSingletonsMainActivity.menuOutlined)
                Button(onClick = { engine.reset(); stepIndex = 0; missed = false }, colors = ButtonDefaults.buttonColors(containerColor = AquaMint), content = ComposableSingletonsMainActivity.rejouerButton)
            }
        }
        return
    }
    /**
     * Indexing is safe here only because the summary branch has already returned once stepIndex
     * reached the list size.
     */
    val step = guidedSteps[stepIndex]
    /**
     * The trick callback copies the engine's total score and then judges the trick; the rejection
     * callback keeps the step and marks it missed.
     */
    FreestyleStage(cameraAllowed, engine, { snapshot, _ ->
        score = snapshot.totalScore
        // Reads the step through stepIndex at call time and checks the first recent trick. On the
        // rotation step, an id starting with spin_ clears missed and one starting with loop_ sets
        // it.
        missed = !snapshot.recentTricks.first().id.startsWith(guidedSteps[stepIndex].expectedPrefix)
        // A match advances the step, so after the fifth figure stepIndex equals 5 and the summary
        // replaces the stage on the next recomposition.
        if (missed) feedback.error() else { feedback.trick(); stepIndex++ }
    }, { missed = true; feedback.error() }) { snapshot, now ->
        FreestyleHud(snapshot, now, step.accent)
        Column(Modifier.align(Alignment.Center).background(Color(0x72030912), RoundedCornerShape(12.dp)).border(1.dp, step.accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp)).padding(horizontal = 18.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Steps are counted from 1 on screen, so the first reads 1/5.
            Text("ÉTAPE ${stepIndex + 1}/${guidedSteps.size}  //  ${step.kind}", color = step.accent, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp)
            Text(step.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text(step.subtitle, color = Color.White.copy(alpha = 0.66f), fontSize = 11.sp, textAlign = TextAlign.Center)
            Text("‹ ${step.leftLabel}   •   ${step.rightLabel} ›", color = step.accent, fontSize = 10.sp, fontWeight = FontWeight.Black)
            if (missed) Text("RATÉ • REFAIS LA FIGURE DEMANDÉE", color = SignalRed, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
        OutlinedButton(onClick = onExit, modifier = Modifier.align(Alignment.BottomStart).padding(16.dp), content = ComposableSingletonsMainActivity.guidedQuitterOutlined)
    }
}
