package io.github.sceneview.ar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import com.google.android.filament.Engine
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.InstantPlacementPoint
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import io.github.sceneview.ar.arcore.rememberDetectedPlanes
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.loaders.ModelLoader
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelLoader
import io.github.sceneview.rememberOnGestureListener
import java.io.File

/** Approximate distance (metres) used for instant-placement hit tests. */
const val INSTANT_APPROXIMATE_DISTANCE_M = 1f

/** Farthest hit distance (metres) accepted for placement. */
const val MAX_PLACEMENT_DISTANCE = 5f

/** Height of the reticle ring (metres). */
const val RETICLE_HEIGHT = 0.005f

/** Radius of the reticle ring (metres). */
const val RETICLE_RADIUS = 0.07f

/** Number of sides of the reticle ring. */
const val RETICLE_SIDES = 48

/**
 * Packed as ARGB, so the leading byte is the alpha.
 */
val DEFAULT_RETICLE_COLOR: Color = Color(0x9944E7FF)

@Composable
public fun PlacementScene(
    modifier: Modifier = Modifier,
    engine: Engine = rememberEngine(),
    modelLoader: ModelLoader = rememberModelLoader(engine),
    materialLoader: MaterialLoader = rememberMaterialLoader(engine),
    planeRenderer: Boolean = true,
    planeFindingMode: Config.PlaneFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL,
    instantPlacement: Boolean = true,
    showReticle: Boolean = true,
    reticleColor: Color = RETICLE_TINT,
    reticleStyle: PlacementReticleStyle = PlacementReticleStyle.RING,
    fadePlaneOnFirstPlacement: Boolean = true,
    coaching: Boolean = false,
    groundShadows: Boolean = false,
    playbackDataset: File? = null,
    sessionConfiguration: ((Session, Config) -> Unit)? = null,
    onPlaced: @Composable ARSceneScope.(Anchor) -> Unit,
    content: (@Composable ARSceneScope.(PlacementController) -> Unit)? = null,
) {
    // Remembered once, so placed anchors survive recomposition.
    val controller = remember { PlacementController() }
    val haptics = LocalHapticFeedback.current

    // Held in state so tap handling can hit-test against the most recent frame.
    var frame by remember { mutableStateOf<Frame?>(null) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    var phase by remember { mutableStateOf(ReticlePhase.SEARCHING) }

    // Session, tracking and coaching state.
    var session by remember { mutableStateOf<Session?>(null) }
    var isTracking by remember { mutableStateOf(false) }
    var hasPlanes by remember { mutableStateOf(false) }
    var showCoaching by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<TrackingFailureReason?>(null) }

    // Fade the plane grid out after the first placement. `placedCount` is derived from the
    // controller, so it re-evaluates as each placement lands.
    val placedCount by remember { derivedStateOf { controller.count } }
    // Example: planeRenderer = true, fadePlaneOnFirstPlacement = true, placedCount = 1 gives
    // false, so the grid hides after the first anchor.
    val shouldRenderPlaneGrid = shouldRenderPlaneGrid(planeRenderer, fadePlaneOnFirstPlacement, placedCount)
    // Once the plane grid fades, draw contact shadows onto the still-live detected planes instead,
    // so placed content stays grounded. Mutually exclusive with the visible plane grid.
    val shouldCatchGroundShadows =
        shouldCatchGroundShadows(groundShadows, planeRenderer, fadePlaneOnFirstPlacement, placedCount)

    // The Box lets the coaching overlay draw above the AR view.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    ARSceneView(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { viewSize = it },
        engine = engine,
        modelLoader = modelLoader,
        materialLoader = materialLoader,
        playbackDataset = playbackDataset,
        planeFindingMode = planeFindingMode,
        instantPlacementMode = if (instantPlacement) {
            // Instant placement is requested only when the instantPlacement flag is set.
            Config.InstantPlacementMode.LOCAL_Y_UP
        } else {
            Config.InstantPlacementMode.DISABLED
        },
        sessionConfiguration = sessionConfiguration,
        planeRenderer = shouldRenderPlaneGrid,
        onSessionUpdated = { currentSession, currentFrame ->
            // Store the latest frame for tap hit-testing.
            frame = currentFrame
            if (groundShadows && session != currentSession) session = currentSession
            isTracking = currentFrame.camera.trackingState == TrackingState.TRACKING
            if (coaching) {
                // Set on the first session update while coaching is on, and never cleared here.
                showCoaching = true
                // hasPlanes latches: once any plane is tracking it stays true, and later frames
                // skip the getAllTrackables scan.
                if (!hasPlanes) {
                    hasPlanes = currentSession.getAllTrackables(Plane::class.java)
                        .any { it.trackingState == TrackingState.TRACKING }
                }
            }
        },
        onTrackingFailureChanged = { currentFailure ->
            if (coaching) failure = currentFailure
        },
        gestureListener = rememberOnGestureListener(
            onSingleTapUp = { event, node ->
                // Taps on an existing node don't place; otherwise hit-test the AR surface.
                if (node == null) {
                    // A null frame (no update yet) or a non-tracking camera yields no hit, so the
                    // tap does nothing.
                    frame?.let { currentFrame -> placementHit(currentFrame, event.x, event.y, instantPlacement) }
                        ?.let { hit ->
                            controller.add(hit.createAnchor())
                            // Feedback fires only after an anchor has been created and added.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                }
            },
        ),
        content = {
            // The aiming reticle follows whatever surface is under the screen centre. It is shown
            // only while the viewport is measured and the camera is tracking.
            if (shouldShowReticle(showReticle, viewSize != IntSize.Zero, isTracking)) {
                // Centred on the measured view. For example, a 1080 x 2400 px view aims at (540,
                // 1200).
                PlacementReticle(
                    x = viewSize.width / 2f,
                    y = viewSize.height / 2f,
                    onFrameChanged = { hit -> phase = reticlePhaseFor(hit != null) },
                ) {
                    PlacementReticleVisual(
                        materialLoader = materialLoader,
                        phase = phase,
                        tint = reticleColor,
                        style = reticleStyle,
                    )
                }
            }
            // Once the plane grid has faded, the detected planes catch contact shadows instead.
            if (shouldCatchGroundShadows) {
                // session is stored only when groundShadows is on, which is also the only case in
                // which this branch runs.
                val detectedPlanes by rememberDetectedPlanes(session)
                // Keying by plane keeps each shadow receiver tied to its own plane when the
                // detected list changes order.
                detectedPlanes.forEach { plane ->
                    key(plane) { ShadowReceiverPlane(plane) }
                }
            }
            controller.anchors.forEach { anchor ->
                key(anchor) { onPlaced(anchor) }
            }
            content?.invoke(this, controller)
        },
    )
    // Coaching overlay sits on top of the AR view.
    if (coaching) {
        PlaneDiscoveryGuide(
            showCoaching,
            isTracking,
            hasPlanes,
            failure,
        )
    }
    }
}

/** Which hit source wins for one frame: a plane hit beats an instant-placement estimate, which
 * beats nothing. */
internal fun placementHitSource(
    hasPlaneHit: Boolean,
    instantEnabled: Boolean,
    hasInstantHit: Boolean,
): PlacementHitSource = when {
    // Order matters: a plane hit wins even when an instant estimate also exists.
    hasPlaneHit -> PlacementHitSource.PLANE
    // An instant hit is ignored when instant placement is off, even if one was found.
    instantEnabled && hasInstantHit -> PlacementHitSource.INSTANT
    else -> PlacementHitSource.NONE
}

/** First hit in [hits] that passes the placement gate, or null when the camera is not tracking. */
internal fun placementHit(
    frame: Frame,
    hits: List<HitResult>,
    instantPlacement: Boolean,
): HitResult? {
    // No hits are considered while the camera is not tracking, whatever the list holds.
    if (frame.camera.trackingState != TrackingState.TRACKING) return null
    return hits.firstOrNull { hit -> isPlacementHit(hit, instantPlacement) }
}

internal fun placementHit(
    frame: Frame,
    xPx: Float,
    yPx: Float,
    instantPlacement: Boolean,
): HitResult? {
    if (frame.camera.trackingState != TrackingState.TRACKING) return null

    val hits = frame.hitTest(xPx, yPx)

    // ARCore returns hits closest-first: take the first hit that passes the gate. Fall back to an
    // instant-placement estimate only when no plane hit exists.
    val planeHit = placementHit(frame, hits, false)
    // The instant hit test runs only when no plane hit passed, so a frame with a good plane hit
    // skips that extra call.
    val instantHit = if (instantPlacement && planeHit == null) {
        // An instant-placement hit test that throws counts as no instant hit.
        runCatching {
            // Uses a 1 m approximate distance. An empty result gives null through firstOrNull.
            frame.hitTestInstantPlacement(
                xPx,
                yPx,
                INSTANT_APPROXIMATE_DISTANCE_M,
            ).firstOrNull()
        }.getOrNull()
    } else null

    return when (
        placementHitSource(
            hasPlaneHit = planeHit != null,
            instantEnabled = instantPlacement,
            hasInstantHit = instantHit != null,
        )
    ) {
        PlacementHitSource.PLANE -> planeHit
        PlacementHitSource.INSTANT -> instantHit
        PlacementHitSource.NONE -> null
    }
}

internal fun isPlacementHit(hit: HitResult, instantPlacement: Boolean): Boolean {
    val trackable = hit.trackable
    val kind = when {
        // A plane hit counts only when its pose falls inside the detected polygon. Hits on the
        // plane's wider extent beyond that boundary are classed as out of polygon and rejected.
        trackable is Plane -> if (trackable.isPoseInPolygon(hit.hitPose)) {
            PlacementTrackableKind.PLANE_IN_POLYGON
        } else {
            PlacementTrackableKind.PLANE_OUT_OF_POLYGON
        }
        trackable is InstantPlacementPoint -> PlacementTrackableKind.INSTANT_PLACEMENT
        else -> PlacementTrackableKind.OTHER
    }
    return isPlacementHit(
        trackableKind = kind,
        trackableTracking = trackable.trackingState == TrackingState.TRACKING,
        distance = hit.distance,
        instantPlacement = instantPlacement,
    )
}

internal fun isPlacementHit(
    trackableKind: PlacementTrackableKind,
    trackableTracking: Boolean,
    distance: Float,
    instantPlacement: Boolean,
): Boolean {
    // A hit on a trackable that is not tracking is rejected before distance or kind are checked.
    if (!trackableTracking) return false
    // The limit is inclusive: a hit at exactly 5.0 m passes, one at 5.01 m is rejected.
    if (distance > MAX_PLACEMENT_DISTANCE) return false
    return when (trackableKind) {
        PlacementTrackableKind.PLANE_IN_POLYGON -> true
        // Instant-placement points pass only while instant placement is enabled for this call.
        PlacementTrackableKind.INSTANT_PLACEMENT -> instantPlacement
        PlacementTrackableKind.PLANE_OUT_OF_POLYGON,
        PlacementTrackableKind.OTHER,
        -> false
    }
}

// Gating rules kept as pure functions so each feature's enablement has a single owner.

/**
 * The plane grid renders only while it is enabled AND not yet faded after the first placement —
 * once content is grounded, the grid steps out of the way. [PlacementScene] passes the result as
 * the base `planeRenderer`.
 */
internal fun shouldRenderPlaneGrid(
    planeRenderer: Boolean,
    fadePlaneOnFirstPlacement: Boolean,
    placedCount: Int,
): Boolean = planeRenderer && !(fadePlaneOnFirstPlacement && placedCount > 0)

/**
 * Contact shadows render only when grounding is enabled and the plane grid is NOT drawn; the two
 * are mutually exclusive.
 */
internal fun shouldCatchGroundShadows(
    groundShadows: Boolean,
    planeRenderer: Boolean,
    fadePlaneOnFirstPlacement: Boolean,
    placedCount: Int,
): Boolean = groundShadows &&
    !shouldRenderPlaneGrid(planeRenderer, fadePlaneOnFirstPlacement, placedCount)

/**
 * The aiming reticle renders only once the viewport has a measured size (before that it would
 * centre on a zero-size box) and ARCore is actually TRACKING — suspending during lost/paused/
 * stopped tracking hides a ring that would otherwise hover over a stale frame.
 */
internal fun shouldShowReticle(
    showReticle: Boolean,
    viewportMeasured: Boolean,
    cameraTracking: Boolean,
): Boolean = showReticle && viewportMeasured && cameraTracking
