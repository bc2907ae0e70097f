/*
 * Builds the rows of interface dropdown menus: checkable items with a leading checkmark, and the
 * shared row layout that every item is drawn with. While composed, a checkable item registers with
 * the checkmark slot provided through LocalInterfaceMenuCheckmarkSlot. Rows without a leading icon
 * read that slot and indent their content, so their text lines up with the text of checkable rows.
 * Outside a slot provider, items neither register nor indent. A separate helper adds a popup
 * shadow only for positive elevation.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.ProvidableCompositionLocal
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable

/**
 * Dropdown menu item with a leading checkmark.
 * When [checked] is false the checkmark is not painted but its space is kept.
 */
@Composable
fun InterfaceDropdownCheckableMenuItem(
    text: @Composable () -> Unit,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    chrome: InterfaceMenuChrome? = InterfaceMenuChrome.INTERFACE_PANEL,
    trailingIcon: (@Composable () -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    val checkmarkSlot = LocalInterfaceMenuCheckmarkSlot.current
    if (checkmarkSlot != null) {
        // Registration follows the item's time in composition and is keyed on the slot instance,
        // so a new slot gets an unregister from the old one and a register on the new one. Without
        // onDispose, the slot would go on reporting checkable items after they leave the menu.
        DisposableEffect(checkmarkSlot) {
            checkmarkSlot.registerCheckableItem()
            onDispose {
                checkmarkSlot.unregisterCheckableItem()
            }
        }
    }

    // A null chrome falls back to INTERFACE_PANEL, the same value as the default.
    InterfaceDropdownMenuItem(
        text = text,
        onClick = onClick,
        modifier = modifier.semantics {
            // The checked state is exposed to accessibility services three ways, as a spoken
            // description, a toggle state and selection, on the caller's modifier.
            stateDescription = if (checked) "On" else "Off"
            toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
            selected = checked
        },
        enabled = enabled,
        chrome = chrome ?: InterfaceMenuChrome.INTERFACE_PANEL,
        leadingIcon = {
            InterfaceMenuCheckmark(
                checked = checked,
                tint = LocalContentColor.current,
            )
        },
        trailingIcon = trailingIcon,
        onLongClick = onLongClick,
    )
}

/**
 * The Box always takes the full icon size and paints the icon only when checked, so checked and
 * unchecked rows keep the same leading width.
 */
@Composable
fun InterfaceMenuCheckmark(
    checked: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = UiDimensions.smallIconSize.scaledByInterface(),
    tint: Color = LocalContentColor.current,
) {
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                imageVector = FenvoVanIcons.checkBold,
                contentDescription = null,
                modifier = Modifier.size(size),
                tint = tint,
            )
        }
    }
}

/**
 * Null by default, so menus that provide no slot get neither registration nor indentation.
 */
internal val LocalInterfaceMenuCheckmarkSlot =
    compositionLocalOf<InterfaceMenuCheckmarkSlot?> { null }

// Shifts the content by the checkmark slot width while the slot is in use.
private fun Modifier.checkmarkSlotIndent(slot: InterfaceMenuCheckmarkSlot, slotWidth: Dp): Modifier =
    layout { measurable, constraints ->
        val indent = if (slot.hasCheckableItems) slotWidth.roundToPx() else 0
        // Measuring with the horizontal constraints offset by minus the indent leaves room for the
        // shift. For example, with a 28 px indent the content is measured against a max width 28
        // px smaller, then reports its width plus 28.
        val placeable = measurable.measure(constraints.offset(horizontal = -indent))
        layout(placeable.width + indent, placeable.height) {
            // placeRelative mirrors the offset in right-to-left layouts, so the indent stays on
            // the leading side.
            placeable.placeRelative(indent, 0)
        }
    }

@Composable
fun Modifier.interfacePopupElevation(elevation: Dp): Modifier {
    // Zero or negative elevation returns the modifier unchanged, so no shadow layer is added.
    return if (elevation > 0.dp) shadow(elevation, clip = false) else this
}

@Composable
internal fun InterfaceDropdownMenuItemContent(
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
    // Matches the width a leading checkmark takes: the scaled icon box plus the Row's spaceMd gap
    // before the text.
    val slotWidth = scaledByInterface(UiDimensions.smallIconSize) + UiDimensions.spaceMd
    val interactionModifier = if (handleClick) {
        if (onLongClick != null) {
            // On this path, enabled gates only the tap lambda, and the long-press callback is
            // passed through unchanged.
            Modifier.nonFocusableCombinedClickable(
                onClick = { if (enabled) onClick() },
                onLongClick = onLongClick
            )
        } else {
            Modifier.clickable(enabled = enabled, onClick = onClick)
        }
    } else {
        // With handleClick false, this row adds no click handling of its own.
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
        // The weighted text box takes all remaining width, which pushes the trailing icon to the
        // end of the row.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            text()
        }
        if (trailingIcon != null) {
            Box(contentAlignment = Alignment.Center) { trailingIcon() }
        }
    }
}
