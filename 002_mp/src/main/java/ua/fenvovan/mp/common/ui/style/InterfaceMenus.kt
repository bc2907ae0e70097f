package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn

private const val OpeningGestureOutsideDismissGuardMs = 600L

private const val OpeningGestureOutsideDismissSwallowMs = 150L

/**
 * Shared reserved start column for selection checkmarks in Interface-styled dropdowns.
 */
private val LocalInterfaceMenuCheckmarkSlot = compositionLocalOf<InterfaceMenuCheckmarkSlot?> { null }

/** Interface style colors used by menus with this chrome. */
@Composable
fun InterfaceMenuChrome.styleColors(): InterfaceStyleColors {
    return interfaceStyleColors()
}

/**
 * Holds the measured width of the checkmark column shared by the rows of one menu.
 */
private data class InterfaceMenuCheckmarkSlot(
    val widthPx: MutableState<Int> = mutableStateOf(0),
)

/**
 * Themed dropdown menu for Interface UI styles, shown as a popup anchored to its trigger.
 */
@Composable
fun InterfaceDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    chrome: InterfaceMenuChrome = InterfaceMenuChrome.INTERFACE_PANEL,
    anchorPosition: InterfaceDropdownAnchorPosition = InterfaceDropdownAnchorPosition.AUTO,
    minWidth: Dp = Dp.Unspecified,
    contentFillsMenuWidth: Boolean = false,
    maxHeight: Dp = Dp.Unspecified,
    horizontalInset: Dp = 0.dp,
    startAtAnchorEndInset: Dp = Dp.Unspecified,
    protectOpeningGesture: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = chrome.styleColors()
    val containerColor = colors.panelBackground
    val elevation = panelElevationDp()
    val shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    /**
     * Dp.Unspecified means no minimum width is applied to the popup.
     */
    val matchMinWidth = minWidth != Dp.Unspecified
    InterfaceAnchoredPopupMenu(
        expanded,
        onDismissRequest,
        anchorPosition,
        modifier.then(if (matchMinWidth) Modifier.widthIn(min = minWidth) else Modifier),
        containerColor,
        shape,
        elevation,
        horizontalInset,
        startAtAnchorEndInset,
        protectOpeningGesture,
    ) {
        ProvideDropdownMenuInterfaceColors(colors) {
            Column(
                modifier = Modifier
                    .then(if (contentFillsMenuWidth && matchMinWidth) Modifier.widthIn(min = minWidth) else Modifier)
                    .then(if (maxHeight != Dp.Unspecified) Modifier.heightIn(max = maxHeight) else Modifier),
            ) {
                header?.invoke()
                content()
            }
        }
    }
}

/**
 * Provides the Interface colors, a readable content color, text selection colors and
 * a shared checkmark slot to the menu content.
 */
@Composable
private fun ProvideDropdownMenuInterfaceColors(
    colors: InterfaceStyleColors,
    content: @Composable () -> Unit,
) {
    // Keyed on colors, so these are recomputed only when the style colors change.
    val textSelectionColors = remember(colors) { colors.toTextSelectionColors() }
    val readableForeground = remember(colors) {
        // The content color is checked against panelBackground, the same color used as the popup
        // container, so the text stays readable on the actual menu surface.
        ensureReadableOn(
            colors.foreground,
            colors.panelBackground,
        )
    }
    // Created once per menu composition with no key, so every row of this menu shares one
    // checkmark column width, starting at 0.
    val checkmarkSlot = remember { InterfaceMenuCheckmarkSlot() }
    CompositionLocalProvider(
        LocalInterfaceStyleColors provides colors,
        LocalContentColor provides readableForeground,
        LocalTextSelectionColors provides textSelectionColors,
        LocalInterfaceMenuCheckmarkSlot provides checkmarkSlot,
        content = content,
    )
}
