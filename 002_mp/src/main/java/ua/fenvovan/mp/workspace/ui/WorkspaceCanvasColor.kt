/*
 * Picks the workspace canvas color. With no Bible windows it is the interface background. With
 * Bible windows it is the separator color when there are several windows, and the Bible background
 * otherwise. The composable reads the current style colors, then caches the result of the pure
 * workspaceCanvasColor for those inputs.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.asStyleColor
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
internal fun rememberWorkspaceCanvasColor(
    hasBibleWindows: Boolean,
    hasMultipleWindows: Boolean,
): Color {
    val appearanceStyle = LocalAppearanceStyle.current
    val bibleBackground = appearanceStyle.resolvedBibleBackgroundColor().asStyleColor()
    val workspaceSeparator = interfaceStyleColors().separator
    val interfaceBackground = interfaceStyleColors().background
    // The resolved colors are keys as well as the style, so a change in any of them recomputes the
    // color.
    return remember(
        appearanceStyle,
        hasBibleWindows,
        hasMultipleWindows,
        bibleBackground,
        workspaceSeparator,
        interfaceBackground,
    ) {
        workspaceCanvasColor(
            hasBibleWindows = hasBibleWindows,
            hasMultipleWindows = hasMultipleWindows,
            bibleBackground = bibleBackground,
            workspaceSeparator = workspaceSeparator,
            interfaceBackground = interfaceBackground,
        )
    }
}

internal fun workspaceCanvasColor(
    hasBibleWindows: Boolean,
    hasMultipleWindows: Boolean,
    bibleBackground: Color,
    workspaceSeparator: Color,
    interfaceBackground: Color,
): Color {
    // Order matters: without Bible windows the interface background wins even when several windows
    // exist.
    return when {
        !hasBibleWindows -> interfaceBackground
        hasMultipleWindows -> workspaceSeparator
        else -> bibleBackground
    }
}
