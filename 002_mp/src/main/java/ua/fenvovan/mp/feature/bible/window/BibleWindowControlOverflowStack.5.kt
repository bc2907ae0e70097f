package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonIconStrip
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

/**
 * Bible-window control strip built from the caller's buttons plus three fixed trailing actions,
 * which are passed even when buttons is empty. The labels become content descriptions, the only
 * text for these icon-only actions.
 */
@Composable
private fun BibleWindowMenuIconStrip(
    buttons: List<WindowControlButtonDescriptor>,
    availableWidthPx: Int,
    colors: InterfaceStyleColors,
    elevationScale: Float,
    applySurfaceChrome: Boolean = true,
    buttonSettingsLabel: String,
    stylesLabel: String,
    mainMenuLabel: String,
    onButtonSettingsClick: () -> Unit,
    onStylesClick: () -> Unit,
    onMainMenuClick: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // Trailing actions are passed in a fixed order (styles, main menu, button settings), so
    // reordering this list changes what the strip receives.
    WindowControlButtonIconStrip(
        buttons = buttons,
        availableWidthPx = availableWidthPx,
        onClick = onButtonClick,
        onLongClick = onButtonLongClick,
        trailingActions = listOf(
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.paletteCheck,
                contentDescription = stylesLabel,
                onClick = onStylesClick,
            ),
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.sideNavigation,
                contentDescription = mainMenuLabel,
                onClick = onMainMenuClick,
            ),
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.reorder,
                contentDescription = buttonSettingsLabel,
                onClick = onButtonSettingsClick,
            ),
        ),
        colors = colors,
        elevationScale = elevationScale,
        applySurfaceChrome = applySurfaceChrome,
    )
}
