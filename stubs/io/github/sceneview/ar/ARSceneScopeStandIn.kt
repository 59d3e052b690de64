// Stand-in for SceneView's AR scene scope (io.github.sceneview.ar.ARSceneScope and the reticle
// and shadow nodes composed in it), not served here: nothing is drawn, the reticle's hit test
// is real.
package io.github.sceneview.ar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import io.github.sceneview.NodeScope
import io.github.sceneview.loaders.MaterialLoader

/** Receiver of ARSceneView's content; ARSceneView hands it every frame. */
class ARSceneScope internal constructor(materialLoader: MaterialLoader) : NodeScope(materialLoader) {
    private val frameListeners = mutableListOf<(Frame) -> Unit>()

    internal fun dispatchFrame(frame: Frame) {
        frameListeners.toList().forEach { it(frame) }
    }

    /**
     * A reticle at view pixel ([x], [y]): each frame hit-tests that point as a placement tap
     * does (no instant placement) and reports the hit, or null.
     */
    @Composable
    fun PlacementReticle(
        x: Float,
        y: Float,
        onFrameChanged: (HitResult?) -> Unit = {},
        content: @Composable NodeScope.() -> Unit,
    ) {
        val currentX by rememberUpdatedState(x)
        val currentY by rememberUpdatedState(y)
        val report by rememberUpdatedState(onFrameChanged)
        DisposableEffect(Unit) {
            val listener: (Frame) -> Unit = { frame -> report(placementHit(frame, currentX, currentY, false)) }
            frameListeners += listener
            onDispose { frameListeners -= listener }
        }
        content()
    }

    /** A node catching contact shadows on [plane]: nothing is drawn. */
    @Composable
    fun ShadowReceiverPlane(plane: Plane) {
    }
}

/** The reticle's ring, an unlit cylinder in [tint]. */
@Composable
fun NodeScope.PlacementReticleVisual(
    materialLoader: MaterialLoader,
    phase: ReticlePhase,
    tint: Color,
    style: PlacementReticleStyle,
) {
    val material = remember(materialLoader, tint) { materialLoader.createUnlitColorInstance(tint) }
    DisposableEffect(materialLoader, material) {
        onDispose { materialLoader.destroyMaterialInstance(material) }
    }
    CylinderNode(RETICLE_RADIUS, RETICLE_HEIGHT, RETICLE_SIDES, material)
}
