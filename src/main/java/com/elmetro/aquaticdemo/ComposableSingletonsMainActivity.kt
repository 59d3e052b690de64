/*
 * Provides fixed button-label content for RowScope slots as lambdas stored once on a singleton
 * object. Three properties render identical white QUITTER text under separate names. The two
 * launch and replay labels are set in DeepNavy at black weight, and the others are white.
 */
package com.elmetro.aquaticdemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivity {
    /**
     * The label includes two spaces and a › arrow, drawn at a fixed 10 sp size with black weight.
     */
    internal val lancerButton: @Composable RowScope.() -> Unit = {
        Text("LANCER  ›", color = DeepNavy, fontSize = 10.sp, fontWeight = FontWeight.Black)
    }

    internal val freestyleQuitterOutlined: @Composable RowScope.() -> Unit = {
        Text("QUITTER", color = Color.White)
    }

    internal val retourOutlined: @Composable RowScope.() -> Unit = {
        Text("RETOUR", color = Color.White)
    }

    internal val guidedQuitterOutlined: @Composable RowScope.() -> Unit = {
        Text("QUITTER", color = Color.White)
    }

    /**
     * This label is identical to freestyleQuitterOutlined and guidedQuitterOutlined.
     */
    internal val quitterOutlinedAt1148: @Composable RowScope.() -> Unit = {
        Text("QUITTER", color = Color.White)
    }

    internal val menuOutlined: @Composable RowScope.() -> Unit = {
        Text("MENU", color = Color.White)
    }

    internal val rejouerButton: @Composable RowScope.() -> Unit = {
        Text("REJOUER", color = DeepNavy, fontWeight = FontWeight.Black)
    }
}
