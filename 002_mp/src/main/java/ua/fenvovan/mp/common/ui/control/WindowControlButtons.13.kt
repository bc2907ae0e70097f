package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action

@Composable
private fun WindowControlIconButton(
    button: WindowControlButtonDescriptor,
    modifier: Modifier = Modifier,
    colors: InterfaceStyleColors? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onBoundsInWindowChanged: ((Rect) -> Unit)? = null,
) {
    val resolvedColors = colors ?: interfaceStyleColors()
    val controlButtonWidth = windowControlButtonWidthDp()
    val disabledInteractionSource = remember { MutableInteractionSource() }
    val title = stringResource(button.title)
    // An explicit longPressText overrides the one built from the descriptor.
    val tipLongPressText = longPressText ?: button.longPressTitle?.let { longPressTitle ->
        stringResource(Res.string.tip_long_touch_action, stringResource(longPressTitle))
    }
    val iconTint = windowControlButtonContentColor(
        colors = resolvedColors,
        highlighted = button.highlighted,
        enabled = button.enabled,
    )
    val tipOnLongTouch = LocalTipOnLongTouch.current
    val buttonModifier = when {
        // This path also takes disabled buttons when tips on long touch are on, so the long-press
        // tip works even when the button can't be clicked.
        tipOnLongTouch || (onLongClick != null && button.enabled) -> {
            // With tips on long touch, the long press maps to a remembered no-op so the gesture is
            // still consumed and the tip can show, without running onLongClick.
            val regularLongClick: (() -> Unit)? = if (tipOnLongTouch) remember { {} } else onLongClick
            // Enabled is checked here because this path may be taken while the button is disabled.
            val windowClick: () -> Unit = remember(button, onClick) {
                { if (button.enabled) onClick() }
            }
            Modifier.nonFocusableCombinedClickable(
                onClickLabel = null,
                onLongClickLabel = tipLongPressText,
                onLongClick = regularLongClick,
                onClick = windowClick,
            )
        }

        else -> Modifier.windowControlButtonClickable(
            enabled = button.enabled,
            disabledInteractionSource = disabledInteractionSource,
            onClick = onClick,
        )
    }
    val layoutModifier = if (onBoundsInWindowChanged != null) {
        Modifier.onGloballyPositioned(
            remember(windowLayoutCoordinates, onBoundsInWindowChanged) {
                { coordinates: LayoutCoordinates ->
                    onBoundsInWindowChanged(
                        windowLayoutCoordinates?.localBoundingBoxOf(coordinates) ?: coordinates.boundsInWindow()
                    )
                }
            },
        )
    } else {
        Modifier
    }
    val isTextButton = button.textLabel?.isNotEmpty() == true
    // The cap is counted in standard button widths, e.g. 2 with a 48.dp button width gives 96.dp.
    val maxWidthDp = button.textLabelMaxStandardButtonWidths?.let { standardWidths ->
        controlButtonWidth * standardWidths
    }
    // The clip comes before the click modifier so the press indication stays inside the rounded
    // corners.
    val buttonSurfaceModifier = Modifier
        .then(
            if (isTextButton) {
                Modifier
                    .widthIn(min = controlButtonWidth)
                    .then(if (maxWidthDp != null) Modifier.width(maxWidthDp) else Modifier.wrapContentWidth())
                    .heightIn(min = controlButtonWidth)
                    .padding(horizontal = WindowControlTextButtonHorizontalPadding)
            } else {
                Modifier.width(controlButtonWidth)
            },
        )
        .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
        .then(buttonModifier)
        .then(layoutModifier)
    DisposableEffect(button.id) {
        if (platformUsesIconButtonTips) {
            tipDisposable?.remove()
        }
        onDispose {
            if (platformUsesIconButtonTips) {
                tipDisposable?.remove()
            }
        }
    }
    // The tooltip prefers the tip title, then the text label, then the plain title.
    val text = button.tipTitle?.let { stringResource(it) }
        ?: button.textLabel
        ?: title
    WindowControlTooltipBox(
        text = text,
        longPressText = tipLongPressText,
    ) {
        button.content(
            modifier,
            buttonSurfaceModifier,
            isTextButton,
            title,
            iconTint,
        )
    }
}
