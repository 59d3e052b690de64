/*
 * Cleanup result for a Compose DisposableEffect: dispose detaches the anchor held in the shared
 * state, then releases the feedback.
 */
package com.elmetro.aquaticdemo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.google.ar.core.Anchor

class AnchorDisposer(
    private val feedback: GameFeedback,
    private val anchorState: MutableState<Anchor?>
) : DisposableEffectResult {
    override fun dispose() {
        // Failures while detaching are ignored; feedback is released regardless.
        try {
            // A null anchor skips detaching.
            anchorState.value?.detach()
        } catch (e: Exception) {
        }
        feedback.release()
    }
}
