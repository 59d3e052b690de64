package com.elmetro.aquaticdemo

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
private fun ARGateOverlay(
    projection: Projection,
    color: Color,
    label: String
) {
    // Returning before the transition is created means an invisible gate keeps no animation state,
    // so both rotations start again from their initial values when it becomes visible.
    if (!projection.visible) return

    val portalTransition = rememberInfiniteTransition(label = "portalCore")
    // Runs from 0 to 2π radians every 3200 ms. The outer arcs, the pulse and the particles all
    // follow this value.
    val portalRotation by portalTransition.animateFloat(
        initialValue = 0f,
        targetValue = (PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(tween(durationMillis = 3200, easing = LinearEasing), RepeatMode.Restart),
        label = "portalRotation"
    )
    // Runs backwards from 2π to 0 over 5100 ms. Because the period differs from the outer one, the
    // two rings keep shifting against each other instead of lining up.
    val portalCounterRotation by portalTransition.animateFloat(
        initialValue = (PI * 2).toFloat(),
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 5100, easing = LinearEasing), RepeatMode.Restart),
        label = "portalCounterRotation"
    )

    Canvas(modifier = Modifier.fillMaxSize()) {
        val radius = projection.diameterPx / 2f
        // A gate 4 px or less across is skipped, because the minimum stroke widths below would
        // swamp it.
        if (radius <= 2f) return@Canvas

        val center = Offset(projection.xPx, projection.yPx)
        // Rotations converted from radians to degrees for the arc start angles
        val outerSweep = ((portalRotation * 180f) / PI.toFloat())
        val innerSweep = ((portalCounterRotation * 180f) / PI.toFloat())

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

        // Eight arcs 45° apart on a ring of 1.10 × radius. Even arcs are 21° in the gate colour
        // and odd arcs are 11° in white. For radius 100 the stroke is 5 px.
        repeat(8) { index ->
            val y = outerSweep + index * 45f
            drawArc(
                color = if (index % 2 == 0) color.copy(alpha = 0.88f) else Color.White.copy(alpha = 0.34f),
                startAngle = y + 4f,
                sweepAngle = if (index % 2 == 0) 21f else 11f,
                useCenter = false,
                topLeft = Offset(center.x - radius * 1.10f, center.y - radius * 1.10f),
                size = Size(radius * 2.20f, radius * 2.20f),
                style = Stroke(width = (radius * 0.050f).coerceIn(4f, 10f), cap = StrokeCap.Round)
            )
        }

        // Six 22° arcs 60° apart on the inner ring, turning opposite to the outer ring.
        repeat(6) { index ->
            drawArc(
                color = color.copy(alpha = 0.48f),
                startAngle = innerSweep + index * 60f,
                sweepAngle = 22f,
                useCenter = false,
                topLeft = Offset(center.x - radius * 0.82f, center.y - radius * 0.82f),
                size = Size(radius * 1.64f, radius * 1.64f),
                style = Stroke(width = (radius * 0.024f).coerceIn(2f, 5f), cap = StrokeCap.Round)
            )
        }

        // Corner brackets around the gate
        val cornerLen = (radius * 0.2f).coerceAtLeast(10f)
        val cornerStroke = (radius * 0.026f).coerceIn(2.5f, 5.5f)
        // Brackets sit at ±0.78 × radius, inside the outer arc ring. For radius 100 they are 20 px
        // long with a 2.6 px stroke.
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

        // The sin term is scaled into 0..1, so rotation 0 gives 0.5.
        val pulse = (portalRotation.let { value -> (sin((value * 1.35f).toDouble()).toFloat() * 0.5f + 0.5f).coerceIn(0f, 1f) })
        // Three halo rings at 1.38, 1.54 and 1.70 × radius. Each outer ring is fainter and thinner
        // (2.2, 1.8, 1.4 px), and all grow by up to 0.08 × radius with the pulse.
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
