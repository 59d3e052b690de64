/*
 * Holds lambdas for the plane discovery guide. Two draw the hand hint, and two draw the help card,
 * passing the callback they receive as its continue-anyway action.
 */
package io.github.sceneview.ar

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PlaneDiscoveryGuideKt` {
    internal val handHint: @Composable () -> Unit = { PlaneDiscoveryHandHint() }

    internal val helpCard: @Composable (() -> Unit) -> Unit = {
        PlaneDiscoveryHelpCard(onContinueAnyway = it)
    }

    /**
     * Draws the same hint as handHint.
     */
    internal val fadingHandHint: @Composable () -> Unit = { PlaneDiscoveryHandHint() }

    internal val fadingHelpCard: @Composable (() -> Unit) -> Unit = {
        PlaneDiscoveryHelpCard(onContinueAnyway = it)
    }
}
