/*
 * Gesture geometry helpers: localBounds turns a node's box corners into centre and half-extent, so
 * min (−1, 0, 2) and max (1, 4, 2) give centre (0, 2, 2) and half-extent (1, 2, 0), with abs
 * keeping extents positive for swapped corners; bothOrNull pairs two optional values.
 */
package io.github.sceneview.gesture

import dev.romainguy.kotlin.math.Float3

import io.github.sceneview.node.Node

import kotlin.math.abs

/**
 * Centre and half-extent of the node's bounding box in its local space.
 */
internal fun localBounds(node: Node): Pair<Float3, Float3> {
    val min = node.boundingBoxMin
    val max = node.boundingBoxMax
    val center = Float3((min.x + max.x) / 2f, (min.y + max.y) / 2f, (min.z + max.z) / 2f)
    val halfExtent = Float3(abs(max.x - min.x) / 2f, abs(max.y - min.y) / 2f, abs(max.z - min.z) / 2f)
    return center to halfExtent
}

/**
 * Both values as a pair, or null when either is null.
 */
internal fun <A : Any, B : Any> bothOrNull(a: A?, b: B?): Pair<A, B>? =
    if (a != null && b != null) a to b else null
