/*
 * Releases the guided freestyle screen's sound pool when its Compose effect leaves.
 */
package com.elmetro.aquaticdemo

import androidx.compose.runtime.DisposableEffectResult

class GuidedFreestyleFeedbackDisposer(private val feedback: GameFeedback) : DisposableEffectResult {
    override fun dispose() { feedback.release() }
}
