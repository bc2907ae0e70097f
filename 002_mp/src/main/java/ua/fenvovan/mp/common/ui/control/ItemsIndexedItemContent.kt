/*
 * Draws one row of the day/night color index menu: invoke casts the item at the index, marks it
 * chosen when it equals the clamped selection, and gives a select action that reports the index
 * and then closes the menu.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors

/** Row content for [LazyListScope.itemsIndexed] in the day/night color index menu. */
private class ItemsIndexedItemContent(
    private val items: List<Any>,
    private val indexLabelColumnWidth: androidx.compose.ui.unit.Dp,
    private val clampedSelected: Int?,
    private val menuColors: InterfaceStyleColors,
    private val onColorIndexSelected: (Int) -> Unit,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless every item is a ParsedDayNightColor, since the list is
        // typed Any.
        val pair = items[index] as ParsedDayNightColor
        // A null clampedSelected marks no row as chosen.
        DayNightColorIndexDropdownMenuRow(
            index = index,
            indexLabelColumnWidth = indexLabelColumnWidth,
            dayArgb = pair.dayArgb,
            nightArgb = pair.nightArgb,
            chosen = clampedSelected != null && index == clampedSelected,
            menuColors = menuColors,
            onSelect = remember(onColorIndexSelected, index, onDismissRequest) {
                { onColorIndexSelected(index); onDismissRequest() }
            },
        )
    }
}
