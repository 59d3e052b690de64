package com.elmetro.aquaticdemo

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// AR heads-up display: course header, progress bar, checkpoint subtitle and exit button.
@Composable
private fun ARHud(
    currentIndex: Int, score: Int, combo: Int, elapsedMs: Long,
    checkpoint: ARCheckpoint?, projection: Projection, tracking: Boolean,
    placementHint: String, trackingHint: String?, hasAnchor: Boolean,
    onExit: () -> Unit,
) {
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
                    // currentIndex is zero-based, so index 2 on a five-portal course reads "3/5".
                    ARHudCard("PORTAIL", "${currentIndex + 1}/${arCourse.size}", checkpoint?.color ?: AquaMint)
                    ARHudCard("TEMPS", arFormatTime(elapsedMs))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The combo card appears only while combo is positive, so the right-hand group
                    // narrows at zero.
                    if (combo > 0) ARHudCard("COMBO", "×$combo", AquaGold)
                    ARHudCard("SCORE", "$score", AquaMint)
                }
            }
            Spacer(Modifier.height(8.dp))
            // With no checkpoint the progress bar and portal card fall back to AquaMint.
            CourseProgressBar(currentIndex, arCourse.size, checkpoint?.color ?: AquaMint)

            // This weight and the one below split the free height equally, centring the target
            // panel; with no checkpoint they just fill the gap.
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
                    // The first matching branch wins, so lost tracking hides every anchor and
                    // distance message, and a missing anchor hides distance.
                    val subtitle = when {
                        !tracking -> trackingHint ?: "SUIVI AR EN PAUSE"
                        !hasAnchor -> placementHint
                        // A distance of zero or less is treated as not yet measured; checking it
                        // before visibility keeps "0.0 m" off the screen.
                        projection.distanceMeters <= 0f -> "ACQUISITION DE LA CIBLE…"
                        // Bands: under 0.7 m asks the player to pass through, under 1.3 m reports
                        // a lock, anything farther reads as approach. At 1.0 m this shows "CIBLE
                        // VERROUILLÉE  •  1.0 m". String.format uses the default locale, so a
                        // French device prints "1,0".
                        projection.visible && projection.distanceMeters < 0.7f -> "TRAVERSE LE PORTAIL  •  ${"%.1f".format(projection.distanceMeters)} m"
                        projection.visible && projection.distanceMeters < 1.3f -> "CIBLE VERROUILLÉE  •  ${"%.1f".format(projection.distanceMeters)} m"
                        projection.visible -> "${"%.1f".format(projection.distanceMeters)} m  •  APPROCHE"
                        else -> "CIBLE HORS CHAMP  •  SUIS LA FLÈCHE"
                    }
                    Text(subtitle, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    // The mission line shows only while the target is on screen and an anchor
                    // exists.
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
