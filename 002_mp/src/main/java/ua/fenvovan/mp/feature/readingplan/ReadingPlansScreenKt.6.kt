package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions

// Schedule list content: one keyed item per schedule day.
private fun LazyListScope.scheduleStepItems(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // Lazy list keys must be unique across items; a duplicate scheduleStepKey result makes Compose
    // throw at runtime.
    itemsIndexed(
        items = state.scheduleDays,
        key = { index, row -> scheduleStepKey(index, row) },
    ) { _, row ->
        ScheduleDayRow(row = row, state = state, onEvent = onEvent)
    }
}

// Day-level tri-state checkbox; the whole cell is the click target.
@Composable
private fun scheduleDayRowCheckbox(
    onDayCheckClick: () -> Unit,
    dayToggleState: ToggleableState,
) {
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(min = UiDimensions.iconButtonSize)
            .nonFocusableClickable(onClick = onDayCheckClick),
        contentAlignment = Alignment.Center,
    ) {
        // With onClick null the checkbox handles no input itself, so the enclosing Box is the only
        // click handler and one tap fires onDayCheckClick exactly once.
        TriStateCheckbox(
            state = dayToggleState,
            onClick = null,
        )
    }
}

// Day row dropdown menu entries; each entry closes the menu before running its action.
@Composable
private fun ColumnScope.scheduleDayRowMenu(
    showRemoveMark: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onRemoveMark: () -> Unit,
    row: ReadingPlansScheduleDayRow,
    onMakeToday: () -> Unit,
) {
    if (showRemoveMark) {
        // Keyed on both callbacks, so the wrapper is rebuilt only when either one changes.
        val onRemoveMarkClick = remember(onMenuExpandedChange, onRemoveMark) {
            {
                onMenuExpandedChange(false)
                onRemoveMark()
            }
        }
        InterfaceDropdownMenuItem({ Text("Remove mark") }, onRemoveMarkClick)
    }
    // The "Make today" entry is shown only for rows whose planDayIndex is above zero.
    if (row.day.planDayIndex > 0) {
        val onMakeTodayClick = remember(onMenuExpandedChange, onMakeToday) {
            {
                onMenuExpandedChange(false)
                onMakeToday()
            }
        }
        InterfaceDropdownMenuItem({ Text("Make today") }, onMakeTodayClick)
    }
}

private fun onItemCheckedChange(
    onItemCompletedChange: (Int, Boolean) -> Unit,
    itemRow: ReadingPlansScheduleItemRow,
    checked: Boolean,
) {
    // Completion is reported by the item's id, not by its position in the row.
    onItemCompletedChange(itemRow.item.itemId(), checked)
}
