// Stand-in for SceneView's ARSceneView (io.github.sceneview.ar), not served here: runs a
// SimulatedDevice session instead of ARCore's and the camera, and draws nothing.
package io.github.sceneview.ar

import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.google.android.filament.Engine
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import io.github.sceneview.OnGestureListener
import io.github.sceneview.ar.simulated.SimulatedDevice
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelLoader
import java.io.File

/**
 * Starts a session on SimulatedDevice (or reports why it can't through [onSessionFailed]), sets
 * [planeFindingMode] and [instantPlacementMode] and calls [sessionConfiguration] once, then on
 * every frame updates the session with the view's size and calls [onSessionUpdated], and
 * [onTrackingFailureChanged] when the failure reason (null while tracking) changes. Taps go to
 * [gestureListener] with no node. [engine], [modelLoader], [playbackDataset] and
 * [planeRenderer] change nothing here: nothing is rendered or played back.
 */
@Composable
fun ARSceneView(
    modifier: Modifier = Modifier,
    engine: Engine = rememberEngine(),
    modelLoader: ModelLoader = rememberModelLoader(engine),
    materialLoader: MaterialLoader = rememberMaterialLoader(engine),
    playbackDataset: File? = null,
    planeFindingMode: Config.PlaneFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL,
    instantPlacementMode: Config.InstantPlacementMode = Config.InstantPlacementMode.DISABLED,
    sessionConfiguration: ((session: Session, config: Config) -> Unit)? = null,
    planeRenderer: Boolean = true,
    onSessionFailed: ((exception: Exception) -> Unit)? = null,
    onSessionUpdated: ((session: Session, frame: Frame) -> Unit)? = null,
    onTrackingFailureChanged: ((trackingFailureReason: TrackingFailureReason?) -> Unit)? = null,
    gestureListener: OnGestureListener? = null,
    content: (@Composable ARSceneScope.() -> Unit)? = null,
) {
    val scope = remember(materialLoader) { ARSceneScope(materialLoader) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    val currentScope by rememberUpdatedState(scope)
    val failed by rememberUpdatedState(onSessionFailed)
    val updated by rememberUpdatedState(onSessionUpdated)
    val failureChanged by rememberUpdatedState(onTrackingFailureChanged)
    val listener by rememberUpdatedState(gestureListener)

    LaunchedEffect(Unit) {
        val session = try {
            SimulatedDevice.startSession()
        } catch (e: Exception) {
            failed?.invoke(e)
            return@LaunchedEffect
        }
        val config = session.config
        config.setPlaneFindingMode(planeFindingMode)
        config.setInstantPlacementMode(instantPlacementMode)
        sessionConfiguration?.invoke(session, config)
        session.configure(config)
        var lastFailure: TrackingFailureReason? = null
        while (true) {
            val frameTimeNanos = withFrameNanos { it }
            val size = viewSize
            // The rotation is always ROTATION_0 here, whereas SceneView passes the display's
            // current rotation, so turning the device never changes the projection.
            if (size != IntSize.Zero) session.setDisplayGeometry(Surface.ROTATION_0, size.width, size.height)
            val frame = session.update(frameTimeNanos)
            updated?.invoke(session, frame)
            val camera = frame.camera
            val failure = if (camera.trackingState == TrackingState.TRACKING) null else camera.trackingFailureReason
            if (failure != lastFailure) {
                lastFailure = failure
                failureChanged?.invoke(failure)
            }
            currentScope.dispatchFrame(frame)
        }
    }

    Box(
        modifier
            .onSizeChanged { viewSize = it }
            .pointerInput(Unit) {
                detectTapGestures(onTap = { offset ->
                    listener?.let {
                        val now = SystemClock.uptimeMillis()
                        // Each tap becomes a fresh ACTION_UP event with equal down and event times
                        // and no preceding down, built here rather than taken from the real touch
                        // stream. It is recycled as soon as the listener returns, so a listener
                        // must not keep it.
                        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, offset.x, offset.y, 0)
                        it.onSingleTapUp(event, null)
                        event.recycle()
                    }
                })
            },
    ) {
        content?.invoke(scope)
    }
}

/** Whether the app may use the camera. */
enum class ARCameraPermissionState { GRANTED, DENIED }

/** Whether ARCore can run on the device. */
enum class ARCoreAvailabilityState { AVAILABLE, UNAVAILABLE }

@Composable
fun ARCameraPermissionOverlay(state: ARCameraPermissionState) {
    if (state == ARCameraPermissionState.DENIED) Text("Autorisation caméra requise")
}

@Composable
fun ARCoreAvailabilityOverlay(state: ARCoreAvailabilityState) {
    if (state == ARCoreAvailabilityState.UNAVAILABLE) Text("ARCore indisponible")
}
