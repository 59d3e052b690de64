package com.elmetro.aquaticdemo

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code here can create steps.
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
