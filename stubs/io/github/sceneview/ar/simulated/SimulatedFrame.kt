// Stands in for ARCore's native frame, camera and hit results (com.google.ar.core.Frame, Camera,
// HitResult): a snapshot of SimulatedDevice at one update, hit tests cast as rays through pixels.
package io.github.sceneview.ar.simulated

import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Pose
import com.google.ar.core.Trackable
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import kotlin.math.sqrt
import kotlin.math.tan

class SimulatedFrame internal constructor(
    private val frameCamera: SimulatedCamera,
    private val planes: List<SimulatedPlane>,
) : Frame() {
    override fun getCamera(): SimulatedCamera = frameCamera

    /**
     * Casts a ray from the camera through view pixel ([xPx], [yPx]) with the camera's projection
     * and intersects each detected plane from its front side: hits inside the plane's extents,
     * nearest first. None while the camera is not tracking.
     */
    override fun hitTest(xPx: Float, yPx: Float): List<HitResult> {
        if (frameCamera.trackingState != TrackingState.TRACKING) return emptyList()
        val origin = frameCamera.pose.translation
        val direction = frameCamera.rayDirection(xPx, yPx)
        // Only detected planes can be hit here, while ARCore's hitTest can also return feature
        // points and other trackables.
        return planes.mapNotNull { hit(it, origin, direction) }.sortedBy { it.distance }
    }

    /** ARCore's InstantPlacementPoint has no constructor a subclass can call: no instant hit. */
    override fun hitTestInstantPlacement(xPx: Float, yPx: Float, approximateDistanceMeters: Float): List<HitResult> =
        emptyList()

    private fun hit(plane: SimulatedPlane, origin: FloatArray, direction: FloatArray): HitResult? {
        val center = plane.centerPose
        val normal = center.getTransformedAxis(1, 1f)
        val facing = dot(normal, direction)
        if (facing >= 0f) return null
        val c = center.translation
        val t = ((c[0] - origin[0]) * normal[0] + (c[1] - origin[1]) * normal[1] +
            (c[2] - origin[2]) * normal[2]) / facing
        if (t <= 0f) return null
        val point = FloatArray(3) { origin[it] + t * direction[it] }
        val hitPose = Pose(point, center.rotationQuaternion)
        if (!plane.isPoseInExtents(hitPose)) return null
        return SimulatedHitResult(hitPose, t * sqrt(dot(direction, direction)), plane)
    }

    private fun dot(a: FloatArray, b: FloatArray): Float = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
}

/** The camera at one frame, its matrices those of a perspective over the view's aspect. */
class SimulatedCamera internal constructor(
    private val worldPose: Pose,
    private val state: TrackingState,
    private val failure: TrackingFailureReason,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val verticalFovDegrees: Float,
) : Camera() {
    private val tanHalfFov = tan(Math.toRadians(verticalFovDegrees / 2.0)).toFloat()
    private val aspect = viewWidth.toFloat() / viewHeight.coerceAtLeast(1)

    override fun getTrackingState(): TrackingState = state

    override fun getTrackingFailureReason(): TrackingFailureReason =
        if (state == TrackingState.TRACKING) TrackingFailureReason.NONE else failure

    override fun getPose(): Pose = worldPose

    /**
     * This is identical to getPose here, whereas ARCore rotates this pose to match the display
     * orientation.
     */
    override fun getDisplayOrientedPose(): Pose = worldPose

    /** The inverse of the camera pose, column-major (OpenGL). */
    override fun getViewMatrix(dest: FloatArray, offset: Int) {
        worldPose.inverse().toMatrix(dest, offset)
    }

    /** An OpenGL perspective, column-major, for the view's aspect ratio. */
    override fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) {
        // The projection is built from the set vertical field of view alone, whereas ARCore
        // derives it from the physical camera's intrinsics.
        val f = 1f / tanHalfFov
        dest.fill(0f, offset, offset + 16)
        dest[offset] = f / aspect
        dest[offset + 5] = f
        dest[offset + 10] = (far + near) / (near - far)
        dest[offset + 11] = -1f
        dest[offset + 14] = 2f * far * near / (near - far)
    }

    /** World direction (not normalized) of the ray through view pixel (x, y), origin top left. */
    internal fun rayDirection(xPx: Float, yPx: Float): FloatArray {
        val ndcX = 2f * xPx / viewWidth.coerceAtLeast(1) - 1f
        val ndcY = 1f - 2f * yPx / viewHeight.coerceAtLeast(1)
        return worldPose.rotateVector(floatArrayOf(ndcX * tanHalfFov * aspect, ndcY * tanHalfFov, -1f))
    }
}

class SimulatedHitResult internal constructor(
    private val pose: Pose,
    private val distanceMeters: Float,
    private val hitTrackable: Trackable,
) : HitResult() {
    override fun getHitPose(): Pose = pose

    override fun getDistance(): Float = distanceMeters

    override fun getTrackable(): Trackable = hitTrackable

    /**
     * The anchor is made from the hit pose alone and recorded in SimulatedDevice, whereas ARCore
     * attaches it to the hit trackable.
     */
    override fun createAnchor(): Anchor = SimulatedDevice.createAnchor(pose)

    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
