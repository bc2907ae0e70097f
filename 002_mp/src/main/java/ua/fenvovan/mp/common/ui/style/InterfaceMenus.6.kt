package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset

// Registers a checkable item in the menu's checkmark slot while it is composed,
// and exposes it to accessibility as a checkbox
@Composable
internal fun Modifier.checkableItemEffect(checkmarkSlot: InterfaceMenuCheckmarkSlot,
                                          checked: Boolean): Modifier
{
    // Keyed on the slot, so a new slot gets the count moved from the old one, and disposal keeps
    // the count matching the composed items.
    DisposableEffect(checkmarkSlot) {
        ++checkmarkSlot.checkableItemCount
        onDispose { --checkmarkSlot.checkableItemCount }
    }

    return semantics {
        role = Role.Checkbox
        toggleableState = ToggleableState(checked)
    }
}

@Composable
internal fun checkableItemCheckmark(checked: Boolean)
{
    InterfaceMenuCheckmark(checked = checked)
}

internal fun Modifier.checkmarkSlotIndent(slot: InterfaceMenuCheckmarkSlot,
                                          slotWidth: Dp) =
    layout { measurable, constraints ->
        val indent =
            if (slot.checkableItemCount > 0)
                // Leave room for the checkmark only while some checkable item is in the menu
                slotWidth.roundToPx()
            else
                0

        // Shrink the width by the indent so content plus indent still fits the incoming
        // constraints; the offset never goes below zero.
        val placeable = measurable.measure(constraints.offset(horizontal = -indent))

        layout(width = placeable.width + indent, height = placeable.height) {
            // placeRelative mirrors in right-to-left layouts, so the indent stays on the start
            // side.
            placeable.placeRelative(x = indent, y = 0)
        }
    }
