package com.elmetro.aquaticdemo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills the whole screen with a 26% black tint, so whatever is drawn underneath stays visible
 * while the status card sits centred on top.
 */
@Composable
private fun ARInitOverlay(message: String?) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = .26f)),
        contentAlignment = Alignment.Center
    ) {
        // The top byte 0xE6 is alpha (230/255 ≈ 90%), so the card stays slightly see-through.
        Column(
            modifier = Modifier
                .background(Color(0xE6061726), RoundedCornerShape(24.dp))
                .padding(horizontal = 28.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("INITIALISATION AR", color = AquaMint, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(7.dp))
            // A null message falls back to the default scanning hint, so the card never shows an
            // empty line.
            Text(
                message ?: "Balaie lentement la pièce : murs, sol et meubles.",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                "L’app ne place un checkpoint que dans une zone réellement observée.",
                color = Color.White.copy(alpha = .66f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun ARErrorOverlay(error: String, onExit: () -> Unit) {
    // Alpha 0xF2 (242/255 ≈ 95%) almost fully hides what is underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xF2061726)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(Color(0xFF0A2236), RoundedCornerShape(24.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("AR INDISPONIBLE", color = Color(0xFFFF7043), fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(
                "Le mode parcours utilise ARCore pour suivre les déplacements réels du téléphone.",
                color = Color.White,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(7.dp))
            // The raw error string is shown small and faded, below the explanation.
            Text(error, color = Color.White.copy(alpha = .55f), fontSize = 10.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // This button is the overlay's only action; tapping it calls onExit.
            Button(onClick = onExit, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))) {
                Text("MODE LIBRE")
            }
        }
    }
}
