package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable

@Composable
private fun InterfaceDropdownMenuItemContent(
    modifier: Modifier,
    itemHeight: Dp,
    handleClick: Boolean,
    onLongClick: (() -> Unit)?,
    enabled: Boolean,
    onClick: () -> Unit,
    contentPadding: PaddingValues,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    text: @Composable () -> Unit
) {
    val slot = LocalInterfaceMenuCheckmarkSlot.current
    // One scaled small icon plus the row's spacedBy gap, so unindented text lines up with text
    // that follows an icon of that size.
    val slotWidth = scaledByInterface(UiDimensions.smallIconSize) + UiDimensions.spaceMd
    val interactionModifier = if (handleClick) {
        if (onLongClick != null) {
            // Only the short click checks enabled, inside its lambda; onLongClick is passed
            // unchanged.
            Modifier.nonFocusableCombinedClickable(
                onClick = { if (enabled) onClick() },
                onLongClick = onLongClick
            )
        } else {
            Modifier.clickable(enabled = enabled, onClick = onClick)
        }
    } else {
        // When handleClick is false, the row adds no click handling of its own.
        Modifier
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = itemHeight)
            .then(interactionModifier)
            .padding(contentPadding)
            // Without a leading icon, the content is indented by the checkmark slot width.
            .then(if (leadingIcon == null && slot != null) Modifier.checkmarkSlotIndent(slot, slotWidth) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            Box(contentAlignment = Alignment.Center) { leadingIcon() }
        }
        // Weight 1 gives the text all remaining width, which keeps the trailing icon at the end.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            text()
        }
        if (trailingIcon != null) {
            Box(contentAlignment = Alignment.Center) { trailingIcon() }
        }
    }
}

/**
 * Null by default, so rows outside a provider get no checkmark indent.
 */
private val LocalInterfaceMenuCheckmarkSlot: ProvidableCompositionLocal<InterfaceMenuCheckmarkSlot?> =
    compositionLocalOf { null }
