/*
 * Draws a clickable icon button of a fixed size with rounded corners, wrapped in a tooltip box.
 * Its click handling is chosen from the enabled flag, an optional long-click handler, an optional
 * interaction source and the LocalTipOnLongTouch setting. The icon inside is tinted and scaled by
 * the interface scale.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceScaleMultiplier
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

@Composable
fun SquareIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = interfaceStyleColors().foreground,
    iconSize: Dp = UiDimensions.smallIconSize,
    buttonSize: Dp = scaledByInterface(UiDimensions.iconButtonSize),
    buttonWidth: Dp = buttonSize,
    onLongClick: (() -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
    tooltip: String? = contentDescription,
    longPressText: String? = null
) {
    // When disabled, the same tint is kept but faded with withDisabledAlpha, and enabled is also
    // passed to the click modifiers.
    val resolvedTint = if (enabled) tint else tint.withDisabledAlpha()
    val fallbackInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // The icon size is always multiplied here, while the button size is scaled only in its default
    // value. A caller who passes buttonSize therefore gets it unscaled. For example, a 16dp icon
    // with a multiplier of 1.25 becomes 20dp.
    val resolvedIconSize = iconSize * interfaceScaleMultiplier()
    val tipOnLongTouch = LocalTipOnLongTouch.current

    // The tooltip defaults to contentDescription, and a null tooltip is passed as an empty string.
    WindowControlTooltipBox(text = tooltip.orEmpty(), modifier = modifier, longPressText = longPressText) {
        // When tips are shown on long touch, a no-op long-click handler keeps the
        // long-press gesture attached to the button.
        Box(
            modifier = Modifier
                .size(buttonWidth, buttonSize)
                .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
                .tipOnLongTouchAccessibilityAction(tipOnLongTouch, longPressText, onLongClick)
                .then(
                    if (tipOnLongTouch || onLongClick != null) {
                        // When tipOnLongTouch is true, the caller's onLongClick is not attached to
                        // the gesture and reaches only tipOnLongTouchAccessibilityAction above.
                        Modifier.nonFocusableCombinedClickable(
                            interactionSource = interactionSource ?: fallbackInteractionSource,
                            indication = LocalIndication.current,
                            enabled = enabled,
                            onLongClickLabel = longPressText,
                            onLongClick = if (tipOnLongTouch) ({ }) else onLongClick,
                            onClick = onClick
                        )
                    } else {
                        // With no long-press handling, a caller-supplied source is used together
                        // with LocalIndication. Otherwise the overload that takes neither is used.
                        interactionSource?.let {
                            Modifier.nonFocusableClickable(
                                interactionSource = it,
                                indication = LocalIndication.current,
                                enabled = enabled,
                                onClick = onClick
                            )
                        } ?: Modifier.nonFocusableClickable(
                            enabled = enabled,
                            onClick = onClick
                        )
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The icon is centered in the box. The box stays square unless buttonWidth is given.
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = Modifier.size(resolvedIconSize),
                tint = resolvedTint
            )
        }
    }
}
