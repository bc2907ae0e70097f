/*
 * Draws one row of a lazy list of underline types as a dropdown menu row, passing its position,
 * label column width and menu colors. Clicking the row runs a BibleUnderlineTypeMenuItemClick,
 * which closes the menu through the shared expanded state and then reports the row's index.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

private class BibleUnderlineTypeItemContent(
    private val items: List<Any>,
    private val indexLabelColumnWidth: Dp,
    private val clampedIndex: Int,
    private val menuColors: InterfaceStyleColors,
    private val onTypeIndexSelected: (Int) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
    ) {
        val typeIndex = items[index] as Int
        // Only the row whose position equals clampedIndex is highlighted; with clampedIndex 2, the
        // third row is marked.
        val selected = index == clampedIndex
        val onClick =
            remember(onTypeIndexSelected, index) {
                BibleUnderlineTypeMenuItemClick(onTypeIndexSelected, index, expanded)
            }
        MarkupTypeDropdownMenuRow(
            index,
            indexLabelColumnWidth,
            selected,
            menuColors,
            onClick,
        )
    }
}
