// Stand-in for kotlin-math (dev.romainguy:kotlin-math), not served here: the vector and matrix
// types the project calls, with real arithmetic.
package dev.romainguy.kotlin.math

/**
 * Components are val here; kotlin-math declares them var, so in-place assignment does not compile
 * against these.
 */
data class Float2(val x: Float = 0f, val y: Float = 0f)

data class Float3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)

data class Float4(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 0f)

/** A 4x4 matrix stored as its four columns [x], [y], [z], [w] (column-major, as OpenGL). */
data class Mat4(
    val x: Float4 = Float4(x = 1f),
    val y: Float4 = Float4(y = 1f),
    val z: Float4 = Float4(z = 1f),
    val w: Float4 = Float4(w = 1f),
) {
    /** Matrix times column vector: the columns weighted by the vector's components. */
    operator fun times(v: Float4): Float4 = Float4(
        x.x * v.x + y.x * v.y + z.x * v.z + w.x * v.w,
        x.y * v.x + y.y * v.y + z.y * v.z + w.y * v.w,
        x.z * v.x + y.z * v.y + z.z * v.z + w.z * v.w,
        x.w * v.x + y.w * v.y + z.w * v.z + w.w * v.w,
    )

    companion object {
        fun identity(): Mat4 = Mat4()
    }
}
