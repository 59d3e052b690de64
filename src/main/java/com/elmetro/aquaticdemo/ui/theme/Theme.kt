/*
 * Installs one fixed dark Material 3 colour scheme built from the shared palette; navy is both
 * background and surface, text on the accents is navy and text on the navy is white.
 */
package com.elmetro.aquaticdemo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.elmetro.aquaticdemo.AquaBlue
import com.elmetro.aquaticdemo.AquaGold
import com.elmetro.aquaticdemo.AquaMint
import com.elmetro.aquaticdemo.DeepNavy
import com.elmetro.aquaticdemo.SignalRed

// The demo is always dark: there is no light scheme.
private val AquaticColorScheme = darkColorScheme(
    primary = AquaMint,
    onPrimary = DeepNavy,
    secondary = AquaBlue,
    onSecondary = DeepNavy,
    tertiary = AquaGold,
    onTertiary = DeepNavy,
    error = SignalRed,
    onError = Color.White,
    background = DeepNavy,
    onBackground = Color.White,
    surface = DeepNavy,
    onSurface = Color.White,
)

/**
 * Only the colour scheme is set, so typography and shapes stay at MaterialTheme's defaults.
 */
@Composable
fun AquaticDemoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AquaticColorScheme, content = content)
}
