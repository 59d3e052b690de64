/*
 * Top-level palette constants, imported both by the app's dark Material scheme and by the Canvas
 * decorations that draw with them.
 */
package com.elmetro.aquaticdemo

import androidx.compose.ui.graphics.Color

// Shared palette of the demo: the dark navy backdrop and the accent colours of the HUD and scans.
val DeepNavy = Color(0xFF061726)
val AquaMint = Color(0xFF3DFFC8)
val AquaGold = Color(0xFFFFC94A)
val SignalRed = Color(0xFFFF4D5E)
val AquaBlue = Color(0xFF42A5F5)
val PulseViolet = Color(0xFFB388FF)
