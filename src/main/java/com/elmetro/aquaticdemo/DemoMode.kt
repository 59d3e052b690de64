/*
 * The menu and the three play modes that AquaticDemo switches between.
 */
package com.elmetro.aquaticdemo

enum class DemoMode {
    MENU,
    COURSE,
    FREESTYLE_GUIDED,
    FREESTYLE
}
