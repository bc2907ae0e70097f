/*
 * Renders one browse list entry from its index. It reads the row from items, builds click,
 * active-toggle and repeat-days handlers bound to that row, and passes them to BrowsePlanRow,
 * which sends each user action back through onEvent.
 */
package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class BrowseListItem(
    private val items: List<ReadingPlansBrowseRow>,
    private val onEvent: (ReadingPlansUiEvent) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here, before any handler is built.
        val row = items[index]
        // remember is keyed on onEvent and row, so the same handler instances are reused across
        // recompositions until either key changes.
        val onClick = remember(onEvent, row) { BrowsePlanClickHandler(onEvent, row) }
        val onActiveToggled = remember(onEvent, row) { BrowseActiveToggleHandler(onEvent, row) }
        val onRepeatDaysChanged = remember(onEvent, row) { BrowseRepeatDaysHandler(onEvent, row) }
        BrowsePlanRow(
            row = row,
            onClick = onClick,
            onActiveToggled = onActiveToggled,
            onRepeatDaysChanged = onRepeatDaysChanged,
        )
    }
}
