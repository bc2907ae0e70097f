package ua.fenvovan.mp.workspace.appearance

import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal fun StartupAppearanceStyle.useNightMode(): Boolean =
    deviceAppState.appearanceMode == AppearanceMode.NIGHT

/**
 * Picks the night or day colour variant from the appearance mode, then converts it to an Int.
 */
internal fun StartupAppearanceStyle.backgroundArgb(): Int {
    val colors = style.interfaceAppearance.colors
    return colors.backgroundColor.resolveArgb(useNightMode()).toInt()
}

/**
 * The mode is copied from deviceAppState, so both fields start out consistent.
 */
internal fun StartupAppearanceStyle.toInitialUiState(): WorkspaceViewModel.WorkspaceUiState =
    WorkspaceViewModel.WorkspaceUiState(
        activeAppearanceStyleName = styleName,
        activeAppearanceStyle = style,
        appearanceMode = deviceAppState.appearanceMode,
        deviceAppState = deviceAppState,
    )
