package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color

@Stable
data class InterfaceStyleColors(

    // top bars, toolbars, main application area background
    val background: Color,

    // additional contrast panels
    val panelBackground: Color,

    // balloons and popups
    val balloonBackground: Color,

    // main foreground color
    val foreground: Color,

    // less prominent text: subheaders, hints, labels
    val ancillaryText: Color,

    // light lines and dividers
    val separator: Color,

    // elevated buttons background
    val primaryActionBackground: Color,

    // elevated buttons foreground
    // also Snackbar action text (inverse style)
    val primaryActionForeground: Color,

    // embedded browser links, toolbar accent buttons (e.g. search), drawer header, applied quick notes tag selections
    val hyperlink: Color,

    // selected text (over application background)
    val selectionForeground: Color,

    // cell selection highlight, dialog confirm buttons, bright labels
    val selectionBackground: Color,

    // text buttons, outlined buttons, switches track, selected toggle buttons, menu icons
    val secondaryActionForeground: Color,

    val destructiveActionBackground: Color,

    val destructiveActionForeground: Color,

    // deviation from Material 3 for Snackbar background
    val inverseSurface: Color,

    val inverseOnSurface: Color,
)
