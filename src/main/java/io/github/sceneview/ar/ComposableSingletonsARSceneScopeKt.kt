/*
 * Provides the default reticle for a node scope: an unlit colored cylinder whose material instance
 * is made by the scope's material loader and destroyed when the effect is disposed.
 */
package io.github.sceneview.ar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.github.sceneview.NodeScope

internal object `ComposableSingletons$ARSceneScopeKt` {
    // Default reticle: a flat unlit cylinder whose material is released with the effect.
    internal val defaultReticle: @Composable NodeScope.() -> Unit = {
        val reticleMaterial = remember(materialLoader) {
            // Keyed on materialLoader, so a new loader builds a new instance. The old instance is
            // then destroyed in the previous effect's onDispose, which still holds the old loader.
            materialLoader.createUnlitColorInstance(DEFAULT_RETICLE_COLOR)
        }
        DisposableEffect(materialLoader, reticleMaterial) {
            onDispose {
                materialLoader.destroyMaterialInstance(reticleMaterial)
            }
        }
        CylinderNode(
            radius = RETICLE_RADIUS,
            height = RETICLE_HEIGHT,
            sideCount = RETICLE_SIDES,
            materialInstance = reticleMaterial
        )
    }
}
