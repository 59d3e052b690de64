package io.github.sceneview.gesture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import com.google.android.filament.View

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4

import io.github.sceneview.node.Node
import io.github.sceneview.utils.worldToScreen

import kotlin.math.abs
import kotlin.math.max

/**
 * Projects a node's base and top anchors into viewport screen coordinates, and rescales
 * them into the overlay canvas space.
 *
 * The canvas and the viewport can have different dimensions, so viewport pixels are scaled by
 * `canvasSize / viewportSize` to get positions in canvas space.
 */
internal class NodeScreenAnchors {

    /**
     * Held as Compose state so composition or drawing that reads these getters is invalidated when
     * update() changes them.
     */
    private var base by mutableStateOf<Offset?>(null)
    private var top by mutableStateOf<Offset?>(null)
    private var radiusX by mutableFloatStateOf(0f)
    private var radiusY by mutableFloatStateOf(0f)
    private var viewportSize by mutableStateOf(Size.Zero)

    /**
     * Re-projects the anchors from the node's current bounds and transform. Positions become
     * null when the node is destroyed or its points can't be projected onto the screen.
     */
    fun update(node: Node, view: View) {
        if (node.isDestroyed) {
            base = null; top = null; return
        }
        val (center, extent) = localBounds(node)
        val m = node.worldTransform
        // Four points around the bottom of the box, at 85% of its larger horizontal extent
        val footprintRadius = 0.85f * max(extent.x, extent.z)
        // Extent is used as a half-size: center.y - extent.y is the bottom face and center.y +
        // extent.y the top.
        val localY = center.y - extent.y

        val xPlus = worldPoint(m, Float3(center.x + footprintRadius, localY, center.z))
        val xMinus = worldPoint(m, Float3(center.x - footprintRadius, localY, center.z))
        val zPlus = worldPoint(m, Float3(center.x, localY, center.z + footprintRadius))
        val zMinus = worldPoint(m, Float3(center.x, localY, center.z - footprintRadius))
        val topWorld = worldPoint(m, Float3(center.x, center.y + extent.y, center.z))

        val sx = view.worldToScreen(xPlus)
        val sx2 = view.worldToScreen(xMinus)
        val sz = view.worldToScreen(zPlus)
        val sz2 = view.worldToScreen(zMinus)
        val st = view.worldToScreen(topWorld)

        viewportSize = Size(view.viewport.width.toFloat(), view.viewport.height.toFloat())
        // Top is set on its own, so it can be non-null while base is null.
        top = st?.let { Offset(it.x, it.y) }

        val pairX = bothOrNull(sx, sx2)
        val pairZ = bothOrNull(sz, sz2)
        // Base needs all four footprint points projected; one failure nulls it while radiusX and
        // radiusY keep their previous values.
        if (pairX != null && pairZ != null) {
            val (px, px2) = pairX
            val (pz, pz2) = pairZ
            base = Offset(
                (px.x + px2.x + pz.x + pz2.x) / 4f,
                (px.y + px2.y + pz.y + pz2.y) / 4f
            )
            // Half-distance of the X pair gives the horizontal radius; the vertical radius is
            // half the larger vertical spread of the two pairs.
            radiusX = (abs(px.x - px2.x) / 2f).coerceAtLeast(1f)
            // Unlike radiusX, this has no 1-pixel floor and can be 0.
            radiusY = max(abs(pz.y - pz2.y), abs(px.y - px2.y)) / 2f
        } else {
            base = null
        }
    }

    /**
     * Transforms a local-space point by [mat].
     */
    private fun worldPoint(mat: Mat4, v: Float3): Float3 {
        // w = 1 makes the translation apply; r.w is dropped with no divide.
        val r = mat * Float4(v.x, v.y, v.z, 1f)
        return Float3(r.x, r.y, r.z)
    }

    /**
     * Null before any update or layout. Example: viewport 1080x1920 and canvas 540x960 give (0.5,
     * 0.5), so base (400, 800) maps to (200, 400).
     */
    private fun canvasScale(canvasSize: Size): Offset? {
        if (canvasSize == Size.Zero || viewportSize == Size.Zero) return null
        return Offset(
            canvasSize.width / viewportSize.width,
            canvasSize.height / viewportSize.height
        )
    }

    fun baseInCanvas(canvasSize: Size): Offset? {
        val s = canvasScale(canvasSize) ?: return null
        val b = base ?: return null
        return Offset(b.x * s.x, b.y * s.y)
    }

    fun topInCanvas(canvasSize: Size): Offset? {
        val s = canvasScale(canvasSize) ?: return null
        val t = top ?: return null
        return Offset(t.x * s.x, t.y * s.y)
    }

    fun radiusXInCanvas(canvasSize: Size): Float {
        val s = canvasScale(canvasSize) ?: return 0f
        return radiusX * s.x
    }

    fun radiusYInCanvas(canvasSize: Size): Float {
        val s = canvasScale(canvasSize) ?: return 0f
        return radiusY * s.y
    }
}
