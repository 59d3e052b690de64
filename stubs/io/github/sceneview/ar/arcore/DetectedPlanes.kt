// Stand-in for SceneView's rememberDetectedPlanes (io.github.sceneview.ar.arcore), not served
// here.
package io.github.sceneview.ar.arcore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState

/** The session's tracked, unmerged planes, read again on every frame while composed. */
@Composable
fun rememberDetectedPlanes(session: Session?): State<List<Plane>> {
    val planes = remember { mutableStateOf(emptyList<Plane>()) }
    LaunchedEffect(session) {
        if (session == null) {
            planes.value = emptyList()
            return@LaunchedEffect
        }
        while (true) {
            withFrameNanos { }
            planes.value = session.getAllTrackables(Plane::class.java)
                .filter { it.trackingState == TrackingState.TRACKING && it.subsumedBy == null }
        }
    }
    return planes
}
