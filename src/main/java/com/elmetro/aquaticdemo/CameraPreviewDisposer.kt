/*
 * Tears down the camera preview when its Compose effect leaves. It clears the active flag so a
 * late provider listener binds nothing, then unbinds and drops the provider.
 */
package com.elmetro.aquaticdemo

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class CameraPreviewDisposer(
    private val active: AtomicBoolean,
    private val providerRef: AtomicReference<ProcessCameraProvider?>
) : DisposableEffectResult {
    override fun dispose() {
        active.set(false)
        try {
            providerRef.get()?.unbindAll()
        } catch (_: Exception) {}
        providerRef.set(null)
    }
}
