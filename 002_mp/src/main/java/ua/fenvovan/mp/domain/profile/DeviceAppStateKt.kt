/*
 * Holds the day and night string constants, which Java callers reach through the DeviceAppStateKt
 * class.
 */
@file:JvmName("DeviceAppStateKt")

package ua.fenvovan.mp.domain.profile

const val APPEARANCE_STYLE_EDIT_VIEW_DAY: String = "day"

const val APPEARANCE_STYLE_EDIT_VIEW_NIGHT: String = "night"
