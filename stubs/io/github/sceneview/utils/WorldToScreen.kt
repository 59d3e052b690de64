// Stand-in for SceneView's worldToScreen (io.github.sceneview.utils), not served here: projects
// with the view-projection matrix the stand-in View holds.
package io.github.sceneview.utils

import com.google.android.filament.View
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4

/**
 * Viewport pixel (origin top left) of [worldPosition], or null when the point is behind the
 * camera.
 */
fun View.worldToScreen(worldPosition: Float3): Float2? {
    val clip = viewProjection * Float4(worldPosition.x, worldPosition.y, worldPosition.z, 1f)
    if (clip.w <= 0f) return null
    val ndcX = clip.x / clip.w
    val ndcY = clip.y / clip.w
    return Float2((ndcX + 1f) / 2f * viewport.width, (1f - ndcY) / 2f * viewport.height)
}
