/*
 * Renders one search result row per lazy-list index, deriving selection and dimming flags and
 * reporting clicks with that index.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SearchResultItemContent(
    private val items: List<BibleSearchDisplayedVerse>,
    private val selectedIndexes: Set<Int>,
    private val copyingOnClick: Boolean?,
    private val currentModuleAbbreviation: String,
    private val onResultClick: (Int, Boolean?, Boolean) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // A null mode turns selection off, even for indexes in selectedIndexes.
        val mode = copyingOnClick
        // A row is dimmed only when mode is false and both abbreviations are non-blank and differ;
        // a double tap sends the inverted mode, and a long press sends false with a true flag.
        ResultRow(
            verse = items[index],
            selected = index in selectedIndexes && mode != null,
            selectionMode = mode != null,
            dimOtherModules = mode == false && currentModuleAbbreviation.isNotBlank() &&
                items[index].moduleAbbreviation.isNotBlank() &&
                items[index].moduleAbbreviation != currentModuleAbbreviation,
            onClick = { onResultClick(index, mode, false) },
            onDoubleTapGo = { onResultClick(index, mode?.not(), false) },
            onLongPress = { onResultClick(index, false, true) },
        )
    }
}
