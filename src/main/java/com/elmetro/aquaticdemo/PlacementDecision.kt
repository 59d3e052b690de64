/*
 * Pairs an optional AR pose with a status message and a repositioned flag.
 */
package com.elmetro.aquaticdemo

import com.google.ar.core.Pose

data class PlacementDecision(
    val pose: Pose?,
    val message: String,
    val repositioned: Boolean = false,
)
