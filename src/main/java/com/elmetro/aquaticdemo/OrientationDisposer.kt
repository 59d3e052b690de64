/*
 * Calls the orientation manager's stop when the freestyle stage's effect is disposed.
 */
package com.elmetro.aquaticdemo

import androidx.compose.runtime.DisposableEffectResult

class OrientationDisposer(private val orientationManager: OrientationManager) : DisposableEffectResult {
    override fun dispose() { orientationManager.stop() }
}
