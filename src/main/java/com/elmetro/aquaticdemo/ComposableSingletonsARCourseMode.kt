/*
 * Holds reusable composable lambdas for the AR course screen: French button labels for RowScope
 * content slots, plus an empty block of AR scene content. Each lambda is created once as a
 * property of a singleton object, so every caller passes the same instance.
 */
package com.elmetro.aquaticdemo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.github.sceneview.ar.ARSceneScope

object ComposableSingletonsARCourseMode {
    internal val retourOutlined: @Composable RowScope.() -> Unit = {
        Text("RETOUR", color = Color.White)
    }

    // AR scene content with no child nodes
    internal val arSceneView: @Composable ARSceneScope.() -> Unit = {
    }

    /**
     * This label uses 9 sp text at black weight, while the other labels here keep the default
     * size.
     */
    internal val quitterOutlined: @Composable RowScope.() -> Unit = {
        Text("QUITTER", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
    }

    internal val retourAuMenuButton: @Composable RowScope.() -> Unit = {
        Text("RETOUR AU MENU")
    }

    internal val menuOutlined: @Composable RowScope.() -> Unit = {
        Text("MENU", color = Color.White)
    }

    /**
     * Uses DeepNavy at black weight instead of white, like the same-named label in the main
     * activity object.
     */
    internal val rejouerButton: @Composable RowScope.() -> Unit = {
        Text("REJOUER", color = DeepNavy, fontWeight = FontWeight.Black)
    }
}
