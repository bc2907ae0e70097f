package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlPopupSurface

/**
 * Popup surface placed at the given pixel offset; stacks [content] in a horizontally
 * centered column.
 */
@Composable
private fun OverflowMenuSurface(
    leftPx: Int,
    topPx: Int,
    width: Dp,
    elevationScale: Float,
    background: Color,
    content: @Composable () -> Unit,
) {
    // The lambda form of offset takes raw pixels, so leftPx and topPx are used without density
    // conversion. Offset comes before width and the surface modifier so the background and
    // elevation move with the popup.
    Column(
        modifier = Modifier
            .offset { IntOffset(leftPx, topPx) }
            .width(width)
            .windowControlPopupSurface(background, elevationScale),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Centers the menu icon strip in a full-width box that is [heightPx] pixels tall.
 */
@Composable
private fun BibleWindowMenuIconStripBox(
    heightPx: Int,
    buttons: List<WindowControlButtonDescriptor>,
    availableWidthPx: Int,
    colors: InterfaceStyleColors,
    buttonSettingsLabel: String,
    stylesLabel: String,
    mainMenuLabel: String,
    onButtonSettingsClick: () -> Unit,
    onStylesClick: () -> Unit,
    onMainMenuClick: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit,
) {
    // Box height needs Dp, so the pixel height is converted with the current density, e.g. 96 px
    // at density 2.0 gives 48.dp.
    val density = LocalDensity.current
    // Full width plus center alignment splits any horizontal space left by the strip equally on
    // both sides.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(with(density) { heightPx.toDp() }),
        contentAlignment = Alignment.Center,
    ) {
        BibleWindowMenuIconStrip(
            buttons,
            availableWidthPx,
            colors,
            0f,
            false,
            buttonSettingsLabel,
            stylesLabel,
            mainMenuLabel,
            onButtonSettingsClick,
            onStylesClick,
            onMainMenuClick,
            onButtonClick,
            onButtonLongClick,
        )
    }
}
