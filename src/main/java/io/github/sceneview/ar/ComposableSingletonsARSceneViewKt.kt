/*
 * Holds the default overlay lambdas for the AR scene view. One draws the camera-permission overlay
 * and one draws the ARCore availability overlay, each passing its state argument on unchanged.
 */
package io.github.sceneview.ar

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ARSceneViewKt` {
    internal val cameraPermissionOverlay: @Composable BoxScope.(ARCameraPermissionState) -> Unit = {
        ARCameraPermissionOverlay(it)
    }

    internal val arCoreAvailabilityOverlay: @Composable BoxScope.(ARCoreAvailabilityState) -> Unit = {
        ARCoreAvailabilityOverlay(it)
    }
}
