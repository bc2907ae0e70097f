/*
 * Builds the lazy-list item lambda that draws one usage row per index, reading the item from items
 * by position, so an index outside the list throws. Selection mode is on whenever
 * state.copyingOnClick is non-null, and a row shows as selected only while that mode is on. Clicks
 * are turned into ItemAction events passed to onEvent.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance

/**
 * A tap sends ItemAction with copyingOnClick as it is, and a long press sends its negation: true
 * gives true and false, false gives false and true, and null gives null for both.
 */
@Suppress("FunctionName")
internal fun StrongNumberUsageItemContent(
    items: List<StrongNumberUsageItem>,
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val item = items[index]
        val selectionMode = state.copyingOnClick != null
        UsageRow(
            item = item,
            bibleAppearance = rememberBibleVerseListAppearance(
                moduleAbbreviation = state.bibleModuleAbbreviation,
                bookNumber = item.bookNumber,
            ),
            selected = selectionMode && index in state.selectedIndexes,
            selectionActive = selectionMode,
            onClick = { onEvent(StrongNumberUsageUiEvent.ItemAction(index, state.copyingOnClick)) },
            onLongClick = {
                onEvent(
                    StrongNumberUsageUiEvent.ItemAction(
                        index = index,
                        selectionAction = state.copyingOnClick?.not(),
                    )
                )
            },
        )
    }
