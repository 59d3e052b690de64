// Stand-in for SceneView's loaders (io.github.sceneview.loaders), not served here: nothing is
// loaded or rendered.
package io.github.sceneview.loaders

import androidx.compose.ui.graphics.Color
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance

class ModelLoader(val engine: Engine)

class MaterialLoader(val engine: Engine) {
    /**
     * The color is ignored and a blank instance returned, unlike SceneView.
     */
    fun createUnlitColorInstance(color: Color): MaterialInstance = MaterialInstance()

    fun destroyMaterialInstance(materialInstance: MaterialInstance) {
    }
}
