package io.github.sceneview.ar

import androidx.compose.runtime.mutableStateListOf

import com.google.ar.core.Anchor

/**
 * Keeps track of the placed anchors.
 *
 * Backed by a `mutableStateListOf<Anchor>` so readers inside Composable scope are
 * recomposed as anchors are added or cleared.
 */
public class PlacementController internal constructor() {
    private val _anchors = mutableStateListOf<Anchor>()

    /** Live snapshot of the current anchors. Read inside Composable scope to subscribe. */
    public val anchors: List<Anchor> get() = _anchors

    /** Number of currently-placed anchors. */
    public val count: Int get() = _anchors.size

    /**
     * No duplicate check: adding one anchor twice lists it twice, and clear detaches it twice.
     */
    internal fun add(anchor: Anchor) {
        _anchors += anchor
    }

    /**
     * Detach all tracked anchors and clear the list. Failures while detaching are
     * ignored. Safe to call when no anchors are placed (no-op).
     */
    public fun clear() {
        // Each detach is wrapped so that a failing anchor does not stop the others from detaching
        // or the list from clearing.
        _anchors.forEach { runCatching { it.detach() } }
        _anchors.clear()
    }
}
