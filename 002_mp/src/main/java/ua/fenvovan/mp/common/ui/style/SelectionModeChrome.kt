/*
 * Passes selection-mode colors down the composable tree through a composition local.
 * ProvideSelectionModeChrome sets that local to the selection background and foreground when
 * enabled, and to null otherwise. Descendants read it with selectionModeAwareContentColor, which
 * falls back to a given color, and with selectionModeHeaderBackground, which paints only when
 * chrome is present. actionModeControlStyleColors separately takes the window control colors and
 * swaps in the selection colors for the action buttons.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Background and foreground colors of the selection mode chrome.
 */
@Immutable
data class SelectionModeChrome internal constructor(
    val background: Color,
    val foreground: Color,
)

/**
 * A null default means selection mode is off, so readers use their own fallbacks.
 */
internal val LocalSelectionModeChrome = compositionLocalOf<SelectionModeChrome?> { null }

@Composable
internal fun InterfaceStyleColors.selectionModeChrome(): SelectionModeChrome {
    return SelectionModeChrome(
        background = selectionBackground,
        foreground = selectionForeground
    )
}

@Composable
internal fun actionModeControlStyleColors(): InterfaceStyleColors {
    val windowColors = windowControlStyleColors()
    val selectionModeChrome = interfaceStyleColors().selectionModeChrome()
    // Keyed on both inputs, so the copy is rebuilt only when the window or selection colors
    // change.
    return remember(windowColors, selectionModeChrome) {
        windowColors.copy(
            primaryActionBackground = selectionModeChrome.background,
            primaryActionForeground = selectionModeChrome.foreground,
            secondaryActionForeground = selectionModeChrome.foreground
        )
    }
}

@Composable
internal fun selectionModeAwareContentColor(
    fallback: Color = interfaceStyleColors().foreground,
): Color {
    // Returns the fallback anywhere outside ProvideSelectionModeChrome with enabled set to true.
    return LocalSelectionModeChrome.current?.foreground ?: fallback
}

internal fun Modifier.selectionModeHeaderBackground(chrome: SelectionModeChrome?): Modifier {
    // With no chrome, the modifier comes back unchanged and no background is added.
    return if (chrome == null) {
        this
    } else {
        background(chrome.background)
    }
}

@Composable
internal fun ProvideSelectionModeChrome(
    enabled: Boolean,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalSelectionModeChrome provides if (enabled) interfaceStyleColors().selectionModeChrome() else null,
        content = content
    )
}
