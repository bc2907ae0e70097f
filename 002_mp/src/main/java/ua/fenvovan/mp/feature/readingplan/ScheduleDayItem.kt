/*
 * Draws one day of a reading plan schedule inside a lazy list: the list item at an index becomes a
 * ScheduleDayRow, with flags taken from ReadingPlansState and callbacks that send
 * ReadingPlansEvent through onEvent.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One day row in the reading plan schedule list of `ScheduleStep`. */
internal class ScheduleDayItem(
    private val items: List<Any>,
    private val state: ReadingPlansState,
    private val onEvent: (ReadingPlansEvent) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a day row, so callers must pass only
        // day-row indices.
        val row = items[index] as ReadingPlansScheduleDayRow
        // The menu shows only when scheduleDayMenuIndex equals this index. The remember keys keep
        // each callback the same instance across recompositions until onEvent, index or row
        // changes.
        ScheduleDayRow(
            row,
            row.day.dateIso == state.todayIso,
            state.scheduleShowingProgress,
            state.scheduleDayMenuIndex == index,
            remember(onEvent, index) { onToggleMenu(onEvent, index) },
            remember(onEvent) { onDismissMenu(onEvent) },
            remember(onEvent, index) { onEditMenu(onEvent, index) },
            remember(row, onEvent, index) { onAction(row, onEvent, index) },
            remember(onEvent, index, row) { onMark(onEvent, index, row) },
            remember(onEvent, index) { onOpen(onEvent, index) },
            remember(onEvent, index) { onSkip(onEvent, index) },
        )
    }
}
