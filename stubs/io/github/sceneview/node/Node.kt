// Stand-in for SceneView's Node (io.github.sceneview.node), not served here: a node's transform
// and local bounding box, set by whoever places it.
package io.github.sceneview.node

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Mat4

open class Node {
    var isDestroyed: Boolean = false

    /** Local-to-world transform (column-major). */
    var worldTransform: Mat4 = Mat4.identity()

    /** Corners of the node's axis-aligned bounding box in its local space. */
    var boundingBoxMin: Float3 = Float3()
    var boundingBoxMax: Float3 = Float3()
}
