/*
 * Bundles the startup style, its name and the device app state into one result.
 */
package ua.fenvovan.mp.workspace.appearance

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.style.AppearanceStyle

data class StartupAppearanceStyle(
    val style: AppearanceStyle,
    val styleName: String,
    val deviceAppState: DeviceAppState,
)
