package io.github.sceneview.ar

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$PlaneDiscoveryGuideKt` {
    /**
     * The hand hint takes no arguments and keeps no state.
     */
    internal val `lambda$_608761358`: @Composable () -> Unit = { PlaneDiscoveryHandHint() }

    /**
     * The supplied callback becomes the help card's continue-anyway action.
     */
    internal val `lambda$_705560747`: @Composable (() -> Unit) -> Unit = {
        PlaneDiscoveryHelpCard(onContinueAnyway = it)
    }

    internal val `lambda$1423115325`: @Composable () -> Unit = { PlaneDiscoveryHandHint() }

    internal val `lambda$_245446278`: @Composable (() -> Unit) -> Unit = {
        PlaneDiscoveryHelpCard(onContinueAnyway = it)
    }
}
