package com.elmetro.aquaticdemo

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun CourseProgressBar(currentIndex: Int, total: Int, accent: Color) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        repeat(total) { index ->
            val active = index <= currentIndex
            // Each bar gets an equal share of the row width left after the 4 dp gaps.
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
    // The overlay only appears when an anchor exists, the target is off-screen and its distance is
    // positive. Otherwise it returns before creating the pulse animation.
    if (!hasAnchor || projection.visible || projection.distanceMeters <= 0f) return
    val pulse = rememberInfiniteTransition(label = "navPulse")
    // Alpha runs from 0.42 to 1 in 820 ms and back, so one full pulse takes 1640 ms.
    val pulseAlpha = pulse.animateFloat(
        initialValue = 0.42f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(820, easing = LinearEasing), RepeatMode.Reverse),
        label = "navPulseAlpha",
    )

    Box(modifier = Modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = { aRNavigationOverlayDraw(projection, color, pulseAlpha, this) })
        // Distance is shown to one decimal in the default locale, so 3.46 m reads "3.5", or "3,5"
        // where commas are the decimal separator.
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
