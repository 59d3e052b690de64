package com.elmetro.aquaticdemo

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Room-scan overlay: a canvas that draws the projected scan dots, a progress bar with its
// percentage, and the summary labels.
@Composable
private fun RoomScanOverlay(progress: Float, hint: String, samples: Int, dots: List<ScanDotProjection>) {
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Dots with visible false are skipped here, but they still count toward the point
            // total in the legend.
            dots.forEach { dot ->
                if (!dot.visible) return@forEach
                // The radius shrinks with distance and is clamped, then scaled by 8 for floor dots
                // or 5.5 otherwise. At 3 m, 1.35 - 0.54 = 0.81, so a floor dot gets 6.48 px. At
                // 1.11 m or nearer the factor caps at 1.15, and at 4.44 m or farther it floors at
                // 0.55.
                val radius = (1.35f - dot.distanceMeters * 0.18f).coerceIn(0.55f, 1.15f) *
                    if (dot.type == ScanSurfaceType.FLOOR) 8.0f else 5.5f
                val color = if (dot.type == ScanSurfaceType.FLOOR) aquaMint else signalRed
                if (dot.type == ScanSurfaceType.FLOOR) {
                    // Floor dots: a faint halo plus a thin ring around the dot.
                    drawCircle(
                        color = color.copy(alpha = 0.10f),
                        radius = radius * 3.2f,
                        center = Offset(dot.xPx, dot.yPx)
                    )
                    // The ring is a 2.3 px stroke, so it outlines the dot without filling over the
                    // halo.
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
                // The solid core is drawn last so it sits on top of the halo or ring.
                drawCircle(
                    color = color.copy(alpha = if (dot.type == ScanSurfaceType.FLOOR) 0.92f else 0.86f),
                    radius = radius,
                    center = Offset(dot.xPx, dot.yPx)
                )
            }
        }
        // A 99 dp corner is larger than half this pill's height, so both ends come out fully
        // round.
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
            Text("● SOL", color = aquaMint, fontSize = 10.sp, fontWeight = FontWeight.Black)
            Text("● OBSTACLE", color = signalRed, fontSize = 10.sp, fontWeight = FontWeight.Black)
            Text("${dots.size} PTS ANALYSÉS", color = Color.White.copy(alpha = .58f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp)
                .width(560.dp)
                .background(Color(0xD9061726), RoundedCornerShape(22.dp))
                .border(1.dp, aquaMint.copy(alpha = .30f), RoundedCornerShape(22.dp))
                .padding(horizontal = 22.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(horizontalAlignment = Alignment.Start) {
                    Text("CARTOGRAPHIE AQUATIQUE 3D", color = aquaMint, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Text("Tourne lentement : l’environnement se construit en temps réel.", color = Color.White.copy(alpha = .70f), fontSize = 10.sp)
                }
                // The label rounds the raw progress, so 0.456 shows 46%; only the bar width below
                // is clamped.
                Text("${(progress * 100f).roundToInt()}%", color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(10.dp))
            Canvas(Modifier.fillMaxWidth().height(10.dp)) {
                // A corner radius of half the height gives the track rounded ends.
                drawRoundRect(Color.White.copy(alpha = .11f), cornerRadius = CornerRadius(size.height / 2f))
                // The fill width is clamped to 0–1 of the track, so it never overshoots or goes
                // negative.
                drawRoundRect(aquaMint, Offset.Zero, Size(size.width * progress.coerceIn(0f, 1f), size.height), cornerRadius = CornerRadius(size.height / 2f))
            }
            Spacer(Modifier.height(7.dp))
            Text("$samples zones de passage calculées  •  $hint", color = aquaGold, fontSize = 10.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        }
    }
}
