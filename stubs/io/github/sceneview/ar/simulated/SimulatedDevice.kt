// Stands in for the phone's camera, motion sensors and ARCore's native runtime: a box room whose
// floor and walls are planes, seen by a camera whose pose a test or a try sets.
package io.github.sceneview.ar.simulated

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import kotlin.math.cos
import kotlin.math.sin

/**
 * The simulated phone. World axes as ARCore's: +Y up, the floor at y = 0, the room centred on the
 * origin (x in ±roomWidth/2, z in ±roomDepth/2). Every value is Compose state, read again on
 * each session update, so a change shows on the next frame.
 */
object SimulatedDevice {
    var roomWidth by mutableStateOf(6f)
    var roomDepth by mutableStateOf(5f)
    var wallHeight by mutableStateOf(2.6f)
    var verticalFovDegrees by mutableStateOf(60f)

    /** World pose of the camera: ARCore's camera axes, looking along its -Z, +Y up on screen. */
    var cameraPose: Pose by mutableStateOf(cameraPoseOf(0f, 1.4f, 0f, 0f, 0f))
    var trackingState: TrackingState by mutableStateOf(TrackingState.TRACKING)

    /** Reported by the camera while not tracking; it reports NONE while tracking. */
    var trackingFailureReason: TrackingFailureReason by mutableStateOf(TrackingFailureReason.NONE)

    /**
     * Frame time after a session's first frame before its planes are detected (then they stay);
     * Long.MAX_VALUE: not until changed.
     */
    var planesTrackAfterMillis by mutableStateOf(0L)

    /** When set, starting a session throws it: ARSceneView hands it to onSessionFailed. */
    var sessionFailure: Exception? by mutableStateOf(null)

    private val created = mutableListOf<SimulatedAnchor>()

    /** Every anchor created since the last reset, in order. */
    val anchors: List<SimulatedAnchor> get() = created.toList()

    /** The created anchors not yet detached. */
    val attachedAnchors: List<SimulatedAnchor> get() = created.filter { !it.isDetached }

    /** Puts the camera at (x, y, z), turned [yawDegrees] left from -Z, tilted [pitchDegrees] up. */
    fun setCamera(x: Float, y: Float, z: Float, yawDegrees: Float = 0f, pitchDegrees: Float = 0f) {
        cameraPose = cameraPoseOf(x, y, z, yawDegrees, pitchDegrees)
    }

    fun startSession(): SimulatedSession {
        sessionFailure?.let { throw it }
        return SimulatedSession()
    }

    fun reset() {
        roomWidth = 6f
        roomDepth = 5f
        wallHeight = 2.6f
        verticalFovDegrees = 60f
        setCamera(0f, 1.4f, 0f)
        trackingState = TrackingState.TRACKING
        trackingFailureReason = TrackingFailureReason.NONE
        planesTrackAfterMillis = 0L
        sessionFailure = null
        created.clear()
    }

    internal fun createAnchor(pose: Pose): SimulatedAnchor = SimulatedAnchor(pose).also { created += it }

    private fun cameraPoseOf(x: Float, y: Float, z: Float, yawDegrees: Float, pitchDegrees: Float): Pose =
        Pose.makeTranslation(x, y, z)
            .compose(rotation(0f, 1f, 0f, yawDegrees))
            .compose(rotation(1f, 0f, 0f, pitchDegrees))
}

/** Right-handed rotation of [degrees] about the unit axis (ax, ay, az). */
internal fun rotation(ax: Float, ay: Float, az: Float, degrees: Float): Pose {
    val half = Math.toRadians(degrees / 2.0)
    val s = sin(half).toFloat()
    return Pose.makeRotation(ax * s, ay * s, az * s, cos(half).toFloat())
}
