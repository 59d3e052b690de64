// Stands in for ARCore's native session and its config (com.google.ar.core.Session, Config):
// subclasses made through their protected constructors, driven by SimulatedDevice.
package io.github.sceneview.ar.simulated

import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.Trackable
import com.google.ar.core.TrackingState

/** A session in SimulatedDevice's room. Made by SimulatedDevice.startSession(). */
class SimulatedSession internal constructor() : Session() {
    private var currentConfig: Config = SimulatedConfig()
    private val roomPlanes = SimulatedPlane.Side.entries.map { SimulatedPlane(this, it) }
    private var firstFrameNanos = Long.MIN_VALUE
    private var lastFrameNanos = 0L
    private var planesDetected = false

    /** Whether the camera of the latest frame was tracking. */
    internal var cameraTracking = false
        private set

    /** Size in pixels of the view the frames are shown in, until setDisplayGeometry is called. */
    var viewWidth = 1080
        private set
    var viewHeight = 1920
        private set

    override fun getConfig(): Config = currentConfig

    /**
     * Stores the given config object itself and accepts any modes, while ARCore's configure throws
     * UnsupportedConfigurationException for a mode the device cannot support, such as an
     * unsupported depth mode.
     */
    override fun configure(config: Config) {
        currentConfig = config
    }

    /**
     * displayRotation is ignored, while ARCore uses it to orient the camera image and projection
     * to the display.
     */
    override fun setDisplayGeometry(displayRotation: Int, widthPx: Int, heightPx: Int) {
        viewWidth = widthPx
        viewHeight = heightPx
    }

    /** There is no depth sensor: only DISABLED is supported. */
    override fun isDepthModeSupported(mode: Config.DepthMode): Boolean = mode == Config.DepthMode.DISABLED

    override fun createAnchor(pose: Pose): Anchor = SimulatedDevice.createAnchor(pose)

    override fun <T : Trackable> getAllTrackables(filterType: Class<T>): Collection<T> =
        detectedPlanes().filter { filterType.isInstance(it) }.map { filterType.cast(it) }

    /** A frame one 60 Hz period after the last one. */
    override fun update(): Frame = update(lastFrameNanos + 16_666_667L)

    /** The frame seen at [frameTimeNanos] (the display's frame time). */
    fun update(frameTimeNanos: Long): SimulatedFrame {
        // No paused-state check is made, while ARCore's update throws SessionPausedException on a
        // paused session; the frame time is whatever the caller passes, not a camera timestamp.
        if (firstFrameNanos == Long.MIN_VALUE) firstFrameNanos = frameTimeNanos
        lastFrameNanos = frameTimeNanos
        val elapsedMillis = (frameTimeNanos - firstFrameNanos) / 1_000_000L
        if (elapsedMillis >= SimulatedDevice.planesTrackAfterMillis) planesDetected = true
        val camera = SimulatedCamera(
            SimulatedDevice.cameraPose,
            SimulatedDevice.trackingState,
            SimulatedDevice.trackingFailureReason,
            viewWidth,
            viewHeight,
            SimulatedDevice.verticalFovDegrees,
        )
        cameraTracking = camera.trackingState == TrackingState.TRACKING
        return SimulatedFrame(camera, detectedPlanes())
    }

    /** The room's planes once detected, of the types the config's plane finding mode asks for. */
    internal fun detectedPlanes(): List<SimulatedPlane> {
        if (!planesDetected) return emptyList()
        val mode = currentConfig.planeFindingMode
        return roomPlanes.filter {
            when (mode) {
                Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL -> true
                Config.PlaneFindingMode.HORIZONTAL -> it.type == Plane.Type.HORIZONTAL_UPWARD_FACING
                Config.PlaneFindingMode.VERTICAL -> it.type == Plane.Type.VERTICAL
                else -> false
            }
        }
    }
}

/** A config holding the modes the project sets; ARCore's defaults otherwise. */
class SimulatedConfig : Config() {
    private var planeFinding = Config.PlaneFindingMode.HORIZONTAL
    private var instantPlacement = Config.InstantPlacementMode.DISABLED
    private var lightEstimation = Config.LightEstimationMode.AMBIENT_INTENSITY
    private var focus = Config.FocusMode.FIXED
    private var depth = Config.DepthMode.DISABLED

    override fun getPlaneFindingMode(): Config.PlaneFindingMode = planeFinding

    override fun setPlaneFindingMode(mode: Config.PlaneFindingMode): Config = apply { planeFinding = mode }

    override fun getInstantPlacementMode(): Config.InstantPlacementMode = instantPlacement

    override fun setInstantPlacementMode(mode: Config.InstantPlacementMode): Config =
        apply { instantPlacement = mode }

    override fun getLightEstimationMode(): Config.LightEstimationMode = lightEstimation

    override fun setLightEstimationMode(mode: Config.LightEstimationMode): Config =
        apply { lightEstimation = mode }

    override fun getFocusMode(): Config.FocusMode = focus

    override fun setFocusMode(mode: Config.FocusMode): Config = apply { focus = mode }

    override fun getDepthMode(): Config.DepthMode = depth

    override fun setDepthMode(mode: Config.DepthMode): Config = apply { depth = mode }
}
