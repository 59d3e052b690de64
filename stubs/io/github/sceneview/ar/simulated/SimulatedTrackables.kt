// Stands in for ARCore's native planes and anchors (com.google.ar.core.Plane, Anchor): the
// simulated room's floor and walls, and anchors that track until detached.
package io.github.sceneview.ar.simulated

import com.google.ar.core.Anchor
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.min

/** One of the room's surfaces, its geometry read from SimulatedDevice's room on each call. */
class SimulatedPlane internal constructor(private val owner: SimulatedSession, val side: Side) : Plane() {
    /** The walls are named by where they stand: FRONT at -Z (ahead at yaw 0), LEFT at -X. */
    enum class Side { FLOOR, FRONT_WALL, BACK_WALL, LEFT_WALL, RIGHT_WALL }

    override fun getType(): Plane.Type =
        if (side == Side.FLOOR) Plane.Type.HORIZONTAL_UPWARD_FACING else Plane.Type.VERTICAL

    /**
     * Planes here never merge, so this is always null, while ARCore returns the plane that took
     * this one over once two detected planes are merged.
     */
    override fun getSubsumedBy(): Plane? = null

    /** Tracking while the camera tracks, paused otherwise. */
    override fun getTrackingState(): TrackingState =
        if (owner.cameraTracking) TrackingState.TRACKING else TrackingState.PAUSED

    /** The centre; its local +Y is the normal, pointing into the room. */
    override fun getCenterPose(): Pose {
        val w = SimulatedDevice.roomWidth
        val d = SimulatedDevice.roomDepth
        val h = SimulatedDevice.wallHeight
        return when (side) {
            Side.FLOOR -> Pose.IDENTITY
            Side.FRONT_WALL -> wall(0f, h / 2f, -d / 2f, 0f)
            Side.BACK_WALL -> wall(0f, h / 2f, d / 2f, 180f)
            Side.LEFT_WALL -> wall(-w / 2f, h / 2f, 0f, 90f)
            Side.RIGHT_WALL -> wall(w / 2f, h / 2f, 0f, -90f)
        }
    }

    /** Length along local X: the room's width or depth along the wall. */
    override fun getExtentX(): Float =
        if (side == Side.LEFT_WALL || side == Side.RIGHT_WALL) SimulatedDevice.roomDepth else SimulatedDevice.roomWidth

    /** Length along local Z: the room's depth for the floor, the wall height for a wall. */
    override fun getExtentZ(): Float = if (side == Side.FLOOR) SimulatedDevice.roomDepth else SimulatedDevice.wallHeight

    /**
     * The boundary in local (x, z) pairs, counter-clockwise seen from the normal: as a detected
     * boundary lies inside the extents, the extents' rectangle with its corners cut 0.5 m.
     */
    override fun getPolygon(): FloatBuffer = FloatBuffer.wrap(polygon())

    override fun isPoseInExtents(pose: Pose): Boolean {
        val p = local(pose)
        return abs(p[0]) <= extentX / 2f + EPSILON && abs(p[2]) <= extentZ / 2f + EPSILON
    }

    /** Even-odd test of the pose, projected on the plane, against the polygon. */
    override fun isPoseInPolygon(pose: Pose): Boolean {
        val p = local(pose)
        val poly = polygon()
        val n = poly.size / 2
        var inside = false
        var j = n - 1
        for (i in 0 until n) {
            val xi = poly[2 * i]
            val zi = poly[2 * i + 1]
            val xj = poly[2 * j]
            val zj = poly[2 * j + 1]
            if ((zi > p[2]) != (zj > p[2]) && p[0] < (xj - xi) * (p[2] - zi) / (zj - zi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)

    private fun local(pose: Pose): FloatArray = centerPose.inverse().transformPoint(pose.translation)

    private fun polygon(): FloatArray {
        val hx = extentX / 2f
        val hz = extentZ / 2f
        val c = min(0.5f, min(hx, hz) / 2f)
        return floatArrayOf(
            -hx + c, -hz, -hx, -hz + c, -hx, hz - c, -hx + c, hz,
            hx - c, hz, hx, hz - c, hx, -hz + c, hx - c, -hz,
        )
    }

    /** A wall centred at (x, y, z): local +Y turned from up to +Z, then yawed to face the room. */
    private fun wall(x: Float, y: Float, z: Float, yawDegrees: Float): Pose =
        Pose.makeTranslation(x, y, z)
            .compose(rotation(0f, 1f, 0f, yawDegrees))
            .compose(rotation(1f, 0f, 0f, 90f))

    private companion object {
        const val EPSILON = 1e-4f
    }
}

/** An anchor fixed at [anchorPose]: TRACKING until detached, STOPPED after. */
class SimulatedAnchor internal constructor(private val anchorPose: Pose) : Anchor() {
    var isDetached = false
        private set

    /**
     * The pose never changes, while ARCore may shift an anchor's pose as its understanding of the
     * world improves.
     */
    override fun getPose(): Pose = anchorPose

    /**
     * This stays TRACKING whatever the camera does, while an ARCore anchor goes PAUSED while the
     * camera has lost tracking.
     */
    override fun getTrackingState(): TrackingState =
        if (isDetached) TrackingState.STOPPED else TrackingState.TRACKING

    override fun detach() {
        isDetached = true
    }

    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
