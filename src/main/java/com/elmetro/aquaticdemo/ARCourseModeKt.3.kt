package com.elmetro.aquaticdemo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Draws a turn-around arc when the target is behind the camera, otherwise an arrow pointing toward it.
private fun DrawScope.arNavigationOverlay(
    projection: Projection,
    color: Color,
    pulse: State<Float>
) {
    val center = Offset(size.width / 2f, size.height / 2f)
    val minSide = kotlin.math.min(size.width, size.height)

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
        // The arc runs from 38° to 316° clockwise, ending upper-right; this point lies near that
        // end, so the arrowhead caps the arc.
        val arrowTip = Offset(center.x + radius * 0.72f, center.y - radius * 0.68f)
        drawLine(color, arrowTip, Offset(arrowTip.x - 17f, arrowTip.y + 4f), strokeWidth = 7f, cap = StrokeCap.Round)
        drawLine(color, arrowTip, Offset(arrowTip.x - 5f, arrowTip.y + 17f), strokeWidth = 7f, cap = StrokeCap.Round)
    } else {
        val dx = projection.xPx - center.x
        val dy = projection.yPx - center.y
        // The floor of 1 px avoids dividing by zero when the target projects onto the exact
        // center; the unit vector is then zero and the whole arrow collapses onto the center
        // point.
        val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat().coerceAtLeast(1f)
        val ux = dx / distance
        val uy = dy / distance
        // The arrow sits at a fixed distance from center, whatever the target's distance: 0.36 ×
        // 1080 ≈ 389 px on a 1080-wide portrait screen.
        val startOffset = minSide * 0.36f
        val tip = Offset(center.x + ux * startOffset, center.y + uy * startOffset)
        val tail = Offset(tip.x - ux * 42f, tip.y - uy * 42f)
        // The unit direction rotated 90° and scaled to 18 px gives the barb spread; each barb ends
        // 28 px back along the shaft.
        val perpX = -uy * 18f
        val perpY = ux * 18f

        drawCircle(color.copy(alpha = 0.055f * pulse.value), radius = 46f + 8f * pulse.value, center = tip)
        drawCircle(color.copy(alpha = 0.20f * pulse.value), radius = 31f + 5f * pulse.value, center = tip, style = Stroke(width = 2f))
        // The wide translucent stroke is drawn first so the narrow opaque one sits on top as a
        // glow.
        drawLine(color.copy(alpha = 0.32f), tail, tip, strokeWidth = 18f, cap = StrokeCap.Round)
        drawLine(color.copy(alpha = 0.96f), tail, tip, strokeWidth = 8f, cap = StrokeCap.Round)
        drawLine(color, tip, Offset(tip.x - ux * 28f + perpX, tip.y - uy * 28f + perpY), strokeWidth = 8f, cap = StrokeCap.Round)
        drawLine(color, tip, Offset(tip.x - ux * 28f - perpX, tip.y - uy * 28f - perpY), strokeWidth = 8f, cap = StrokeCap.Round)
    }
}

@Composable
private fun SpeedLineOverlay(intensity: Float, color: Color) {
    // Returning before animateFloatAsState drops the animation while hidden, so on reappearing it
    // starts at the current intensity rather than fading in.
    if (intensity < 0.08f) return
    val pulse by animateFloatAsState(targetValue = intensity.coerceIn(0f, 1f), label = "speedAlpha")
    Canvas(Modifier.fillMaxSize()) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val maxLength = kotlin.math.min(size.width, size.height)
        repeat(20) { index ->
            val innerRadius = maxLength * (0.32f + (index % 4) * 0.025f)
            val outerRadius = innerRadius + maxLength * (0.07f + 0.10f * pulse)
            // Twenty lines spaced 18° apart.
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
