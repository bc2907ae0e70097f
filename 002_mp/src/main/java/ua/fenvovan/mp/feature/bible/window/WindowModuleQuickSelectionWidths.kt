/*
 * Pairs two Compose Dp widths: the abbreviation column and the menu.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.unit.Dp

data class WindowModuleQuickSelectionWidths(
    val abbreviationColumnWidth: Dp,
    val menuWidth: Dp,
)
