// Stand-in for SceneView (io.github.sceneview), not served here: the remember helpers, the tap
// listener and the node scope the project calls. Nothing is rendered.
package io.github.sceneview

import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.node.Node

/**
 * The engine is made with a plain constructor and never destroyed here, whereas SceneView's
 * rememberEngine creates a Filament engine and destroys it when leaving composition.
 */
@Composable
fun rememberEngine(): Engine = remember { Engine() }

@Composable
fun rememberModelLoader(engine: Engine): ModelLoader = remember(engine) { ModelLoader(engine) }

@Composable
fun rememberMaterialLoader(engine: Engine): MaterialLoader = remember(engine) { MaterialLoader(engine) }

/** Receives the scene's taps; [node] is the node under the tap, or null. */
class OnGestureListener(val onSingleTapUp: (e: MotionEvent, node: Node?) -> Unit)

/** A listener that always calls the latest [onSingleTapUp]. */
@Composable
fun rememberOnGestureListener(
    onSingleTapUp: (e: MotionEvent, node: Node?) -> Unit = { _, _ -> },
): OnGestureListener {
    val latest by rememberUpdatedState(onSingleTapUp)
    return remember { OnGestureListener { e, node -> latest(e, node) } }
}

/** Scope of a scene's node content. */
open class NodeScope(val materialLoader: MaterialLoader) {
    /** A cylinder node: nothing is drawn. */
    @Composable
    fun CylinderNode(radius: Float, height: Float, sideCount: Int, materialInstance: MaterialInstance) {
    }
}
