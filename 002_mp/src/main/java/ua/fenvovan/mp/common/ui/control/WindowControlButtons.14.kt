package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons

@Composable
private fun WindowControlButtonFace(
    button: WindowControlButtonDescriptor,
    contentDescription: String,
    iconModifier: Modifier,
    tint: Color,
) {
    val textLabel = button.textLabel
    // A text label takes precedence over the icon, so highlighting applies only to icon buttons.
    if (textLabel != null)
        Text(
            text = textLabel,
            color = tint,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    else
        WindowControlButtonIcon(button, contentDescription, iconModifier, tint, button.highlighted)
}

@Composable
/**
 * Composes a button's vector icon. When [highlighted] is true, the icon is replaced by the variant
 * returned from FenvoVanIcons.activeVariant.
 */
private fun WindowControlButtonIcon(
    button: WindowControlButtonDescriptor,
    contentDescription: String,
    modifier: Modifier,
    tint: Color,
    highlighted: Boolean = false,
) {
    Icon(
        imageVector =
            if (highlighted) {
                FenvoVanIcons.activeVariant(button.imageVector)
            } else {
                button.imageVector
            },
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

private fun Modifier.windowControlButtonClickable(
    enabled: Boolean,
    disabledInteractionSource: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier =
    if (enabled) {
        nonFocusableClickable(onClick = onClick)
    } else {
        // A disabled button keeps an empty click handler and no indication, so a tap shows no
        // press feedback. Semantics still mark it as disabled.
        nonFocusableClickable(
            interactionSource = disabledInteractionSource,
            indication = null,
            onClick = {},
        ).semantics { disabled() }
    }

fun windowControlInlineAreaMinWidth(
    controlButtonWidth: Dp,
    showOverflowToggle: Boolean = true,
    trailingActionCount: Int = 0,
): Dp {
    // The overflow toggle takes one slot and a negative trailing count is treated as zero. For
    // example, the toggle plus 2 actions gives 3 slots, so the width is 3 button widths plus 2
    // spacings.
    val slotCount = (if (showOverflowToggle) 1 else 0) + trailingActionCount.coerceAtLeast(0)
    if (slotCount <= 0) return 0.dp
    return controlButtonWidth * slotCount +
        ControlButtonSpacing * (slotCount - 1).coerceAtLeast(0)
}

private fun updateDraftArrangement(
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    draftArrangementState: MutableState<WindowControlButtonArrangement>,
    nextArrangement: WindowControlButtonArrangement,
) {
    var draftArrangement by draftArrangementState
    // The draft is normalized before it is stored, so the listener receives exactly the stored
    // value.
    draftArrangement =
        nextArrangement.normalizedForWindowControlButtons(
            defaultItemIds = defaultItemIds,
            defaultSelectedItemIds = defaultSelectedItemIds,
        )
    onArrangementChanged(draftArrangement)
}

private fun DisposableEffectScope.tooltipBoxDisposableEffect(tooltipToken: Any?): DisposableEffectResult =
    onDispose {
        // When the tooltip leaves composition, its registry entry for this token is cleared.
        TooltipPortalRegistry.clear(tooltipToken)
    }

@Composable
private fun tooltipBoxContent(tipText: String) {
    WindowControlTooltip(tipText)
}

@Composable
private fun tooltipText(text: String) {
    Text(
        text = text,
        modifier =
            Modifier.padding(
                horizontal = TooltipHorizontalPadding,
                vertical = TooltipVerticalPadding,
            ),
        // Tooltip text uses the theme's small body style.
        style = MaterialTheme.typography.bodySmall,
    )
}

// Default no-op callbacks for the inline button area.
private fun inlineAreaTextIgnored(it: String) {
}

private fun inlineAreaIntIgnored(it: Int) {
}

private fun inlineAreaRectIgnored(
    buttonId: String,
    bounds: Rect,
) {
}

private fun reportOverflowToggleBounds(
    windowLayoutCoordinates: LayoutCoordinates?,
    onMenuAnchorCenterXChanged: (Int) -> Unit,
    onButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    coordinates: LayoutCoordinates,
) {
    // Without window coordinates nothing is reported, so neither callback fires and earlier values
    // stand.
    val anchorWindowLayoutCoordinates =
        windowLayoutCoordinates
            ?: return
    val topLeft = anchorWindowLayoutCoordinates.localPositionOf(coordinates, Offset.Zero)
    // The menu anchor is the toggle's horizontal center in window coordinates, rounded to the
    // nearest pixel. For example, a left edge of 100 and a width of 49 gives 124.5, which rounds
    // to 125.
    onMenuAnchorCenterXChanged((topLeft.x + coordinates.size.width / 2f).roundToInt())
    onButtonBoundsInWindowChanged(
        "__overflow_toggle__",
        Rect(
            left = topLeft.x,
            top = topLeft.y,
            right = topLeft.x + coordinates.size.width,
            bottom = topLeft.y + coordinates.size.height,
        ),
    )
}
