package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.gesture.windowControlButtonVerticalFling
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_rearrange_buttons

private val ControlButtonSpacing = 0.dp

private val WindowControlTextButtonHorizontalPadding = 0.dp

// Shows as many buttons as fit in the available width, plus an optional overflow toggle and trailing actions.
@Composable
fun WindowControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    showMoreContentDescription: StringResource,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = { },
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onVerticalFling: (() -> Unit)? = null,
    enableConfigureLongPress: Boolean = true,
    showOverflowToggle: Boolean = true,
    buttonsAlignment: Alignment = Alignment.Center,
    expandSpacingToFillWidth: Boolean = false,
    colors: InterfaceStyleColors? = null,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onMenuAnchorCenterXChanged: (Int) -> Unit = { },
    onButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
) {
    val colors = colors ?: interfaceStyleColors()
    val density = LocalDensity.current
    val buttonSize = windowControlButtonWidthDp()
    var availableSize by remember { mutableStateOf(IntSize.Zero) }
    val buttonSizePx = with(density) { buttonSize.roundToPx() }
    val spacingPx = with(density) { ControlButtonSpacing.roundToPx() }
    // The padding is doubled to cover both sides of a text label.
    val textButtonHorizontalPaddingPx = with(density) {
        (WindowControlTextButtonHorizontalPadding * 2).roundToPx()
    }
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall

    // Widths are cached per button. Buttons without a text label use the fixed icon width, and
    // labelled ones are measured with the current labelSmall style.
    val buttonSizesPx = remember(buttons, buttonSizePx, textButtonHorizontalPaddingPx, labelStyle, textMeasurer) {
        buttons.map { button ->
            val label = button.textLabel
            if (label.isNullOrEmpty()) {
                buttonSizePx
            } else {
                textControlButtonWidthPx(label, buttonSizePx, textButtonHorizontalPaddingPx, button.textLabelMaxStandardButtonWidths, textMeasurer, labelStyle)
            }
        }
    }
    // The first pass runs with availableSize at IntSize.Zero. The layout is recomputed once
    // onSizeChanged reports the real width of the weighted Box below.
    val layout = remember(availableSize, buttonSizesPx, spacingPx, expandSpacingToFillWidth) {
        calculateInlineControlButtonLayout(
            availableWidth = availableSize.width,
            buttonSizesPx = buttonSizesPx,
            spacingPx = spacingPx,
            expandSpacingToFillWidth = expandSpacingToFillWidth,
        )
    }
    // The Row uses the spacing computed by the layout rather than ControlButtonSpacing directly.
    val layoutSpacing = with(density) { layout.spacingPx.toDp() }
    // Buttons keep their given order. Only the leading buttonCount are shown inline, and take()
    // returns the whole list when the count exceeds its size.
    val inlineButtons = buttons.take(layout.buttonCount)
    val inlineButtonIds = inlineButtons.map { it.id }

    // Without an explicit handler, a vertical fling on any button toggles the overflow the same
    // way the toggle button's click does.
    val handleVerticalFling = onVerticalFling ?: { onExpandedChange(!expanded) }
    // Keyed on the id list, which compares by content. The callback fires when the set or order of
    // inline ids changes, not on every recomposition.
    LaunchedEffect(inlineButtonIds) {
        onInlineButtonIdsChanged(inlineButtonIds)
    }
    // Reserves room for the toggle and trailing actions so the strip cannot shrink below them.
    // With no toggle and no trailing actions, no minimum is applied.
    val overflowMinWidth = windowControlInlineAreaMinWidth(
        buttonSize = buttonSize,
        showOverflowToggle = showOverflowToggle,
        trailingActionCount = trailingActions.size,
    )
    Row(
        modifier = modifier
            .fillMaxHeight()
            .then(
                if (overflowMinWidth > 0.dp) {
                    Modifier.widthIn(min = overflowMinWidth)
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(ControlButtonSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showOverflowToggle) {
            val showMoreText = stringResource(showMoreContentDescription)
            WindowControlTooltipBox(
                text = showMoreText,
                tip = if (enableConfigureLongPress) {
                    // The long-touch tip is shown only when the long press actually triggers
                    // onConfigure.
                    longTouchTipText(Res.string.tip_long_touch_rearrange_buttons)
                } else {
                    null
                },
            ) {
                WindowControlOverlayToggleButton(
                    expanded = expanded,
                    colors = colors,
                    contentDescription = showMoreText,
                    onClick = { onExpandedChange(!expanded) },
                    onLongClick = onConfigure.takeIf { enableConfigureLongPress },
                    onAnchorCenterXChanged = onMenuAnchorCenterXChanged,
                    windowLayoutCoordinates = windowLayoutCoordinates,
                    modifier = Modifier.width(buttonSize).windowControlButtonVerticalFling(handleVerticalFling),
                )
            }
        }
        // The weight(1f) Box gets only the width left after the overflow toggle and trailing
        // actions. Its measured size is the width the inline layout fills, so those fixed buttons
        // never count against it.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .onSizeChanged { availableSize = it },
            contentAlignment = buttonsAlignment,
        ) {
            Row(
                modifier = Modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(layoutSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                inlineButtons.forEach { button ->
                    WindowControlIconButton(
                        button = button,
                        modifier = Modifier.fillMaxHeight().windowControlButtonVerticalFling(handleVerticalFling),
                        colors = colors,
                        onClick = { onButtonClick(button.id) },
                        onLongClick = { onButtonLongClick(button.id) },
                        windowLayoutCoordinates = windowLayoutCoordinates,
                        onAnchorBoundsInWindowChanged = { bounds ->
                            onButtonBoundsInWindowChanged(button.id, bounds)
                        },
                    )
                }
            }
        }
        trailingActions.forEach { action ->
            WindowControlStripActionButton(
                icon = action.icon,
                contentDescription = action.label,
                colors = colors,
                width = buttonSize,
                height = windowControlsHeightDp(),
                onClick = action.onClick,
            )
        }
    }
}
