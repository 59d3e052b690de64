/*
 * Three stateless Canvas composables draw the demo's chrome without images: a corner-bracket frame
 * in the caller's colour, the ring-and-wave logo in AquaMint, and a backdrop of two soft radial
 * glows. Each measures everything from its own canvas, so it scales with whatever layout slot
 * holds it.
 */
package com.elmetro.aquaticdemo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Screen frame: an L-shaped bracket in each corner and faint lines joining them along the edges.
@Composable
fun FuturisticFrame(color: Color) {
    // Each corner gets two 28 dp strokes drawn from the same corner point, 10 dp inside the
    // canvas; the round caps fill the joint where they meet.
    Canvas(Modifier.fillMaxSize()) {
        val inset = 10.dp.toPx()
        val length = 28.dp.toPx()
        val stroke = 2.dp.toPx()
        val left = inset
        val top = inset
        val right = size.width - inset
        val bottom = size.height - inset
        // copy sets alpha outright, so any transparency already in the passed colour is replaced
        // rather than combined.
        val bracket = color.copy(alpha = 0.72f)
        val line = color.copy(alpha = 0.12f)

        drawLine(bracket, Offset(left, top), Offset(left + length, top), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(left, top), Offset(left, top + length), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(right, top), Offset(right - length, top), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(right, top), Offset(right, top + length), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(left, bottom), Offset(left + length, bottom), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(left, bottom), Offset(left, bottom - length), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(right, bottom), Offset(right - length, bottom), stroke, StrokeCap.Round)
        drawLine(bracket, Offset(right, bottom), Offset(right, bottom - length), stroke, StrokeCap.Round)

        // The thin edge lines stop a little short of the brackets.
        val gap = length + 8.dp.toPx()
        // At a density of 1, inset is 10, length 28 and gap 36 px, so on an 800 px canvas the top
        // line runs from x 46 to 754, 8 px clear of the bracket ends at 38 and 762; the width 1f
        // is in pixels, not dp.
        drawLine(line, Offset(left + gap, top), Offset(right - gap, top), 1f)
        drawLine(line, Offset(left + gap, bottom), Offset(right - gap, bottom), 1f)
        drawLine(line, Offset(left, top + gap), Offset(left, bottom - gap), 1f)
        drawLine(line, Offset(right, top + gap), Offset(right, bottom - gap), 1f)
    }
}

// Logo mark: a ring with a small wave across its middle.
@Composable
fun AquaticMark(size: Dp) {
    Canvas(Modifier.size(size)) {
        // `size` inside this block is the Dp parameter, so the canvas size is read through this.
        val radius = this.size.minDimension / 2f
        // The outline is drawn at radius minus half the stroke, so its outer edge meets the canvas
        // bound instead of being cut off; a 48 px mark gives radius 24, stroke 2.88 (12%, never
        // under 1.5 px) and outline radius 22.56.
        val stroke = (radius * 0.12f).coerceAtLeast(1.5f)
        drawCircle(AquaMint.copy(alpha = 0.14f), radius = radius, center = center)
        drawCircle(AquaMint, radius = radius - stroke / 2f, center = center, style = Stroke(width = stroke))
        // Two half circles side by side, one open downwards and one upwards, make the wave.
        val half = radius * 0.30f
        // Compose measures angles clockwise from the positive x axis with y pointing down, so
        // starting at 180° and sweeping +180° passes 270°, the top: this left arc is the upper
        // hump, in a box ending at center.x.
        drawArc(
            color = AquaMint,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(center.x - half * 2f, center.y - half),
            size = Size(half * 2f, half * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // Sweeping −180° passes 90°, the bottom, so this is the lower trough, in a box starting
        // where the first ended; both boxes are centred on center.y, so the arcs meet on the
        // midline, and for radius 24 the wave is 28.8 px wide.
        drawArc(
            color = AquaMint,
            startAngle = 180f,
            sweepAngle = -180f,
            useCenter = false,
            topLeft = Offset(center.x, center.y - half),
            size = Size(half * 2f, half * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
    }
}

// Full-screen backdrop: two faint glows, mint at the upper left and violet at the lower right.
@Composable
fun PremiumBackdrop() {
    // The gradient radius equals the circle radius, so the colour has faded to transparent at the
    // rim and no edge shows; an 800 × 400 canvas centres the mint glow at (144, 88) with radius
    // 300.
    Canvas(Modifier.fillMaxSize()) {
        val mintCenter = Offset(size.width * 0.18f, size.height * 0.22f)
        val mintRadius = size.minDimension * 0.75f
        drawCircle(
            brush = Brush.radialGradient(listOf(AquaMint.copy(alpha = 0.10f), Color.Transparent), mintCenter, mintRadius),
            radius = mintRadius,
            center = mintCenter
        )
        // The same canvas puts the violet glow at (688, 336) with radius 260.
        val violetCenter = Offset(size.width * 0.86f, size.height * 0.84f)
        val violetRadius = size.minDimension * 0.65f
        drawCircle(
            brush = Brush.radialGradient(listOf(PulseViolet.copy(alpha = 0.08f), Color.Transparent), violetCenter, violetRadius),
            radius = violetRadius,
            center = violetCenter
        )
    }
}
