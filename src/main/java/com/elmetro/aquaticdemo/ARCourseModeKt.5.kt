package com.elmetro.aquaticdemo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// HUD card composable: draws a bordered column with a title and a value line.
@Composable
private fun ARHudCard(title: String, value: String, accent: Color = Color.White) {
    // Background and border use the same 9.dp shape so fill and outline line up, and both come
    // before padding so they cover the padded area; alpha byte A6 keeps the fill about 65% opaque.
    Column(
        modifier = Modifier
            .background(Color(0xA6030D16), RoundedCornerShape(9.dp))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(9.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        // Only the title takes the accent, faded to 66%.
        Text(
            title,
            color = accent.copy(alpha = .66f),
            fontSize = 7.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.4.sp
        )
        // The value stays white whatever accent is passed.
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}
