// Stand-in for Filament (com.google.android.filament), SceneView's renderer, not served here:
// only the types the project names. Nothing is rendered.
package com.google.android.filament

import dev.romainguy.kotlin.math.Mat4

/** The renderer's engine: a handle the loaders are made from. */
class Engine

/** A material's parameter set, made and released by a MaterialLoader. */
class MaterialInstance

/** A view's rectangle in pixels. */
class Viewport(val width: Int, val height: Int)

/** A rendered view: its viewport and the camera's view-projection matrix (column-major). */
class View {
    /**
     * Filament's Viewport also has left and bottom; here only size.
     */
    var viewport: Viewport = Viewport(0, 0)
    var viewProjection: Mat4 = Mat4.identity()
}
