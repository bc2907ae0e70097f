/*
 * Groups the quick-selection input with its three callbacks; the mark column stays hidden unless
 * showMarkColumn is passed as true.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput

data class WindowModuleQuickSelectionUiProps(
    val input: WindowModuleQuickSelectionInput,
    val onModuleSelected: (String) -> Unit,
    val onDownloadMore: () -> Unit,
    val onOpenFullPicker: () -> Unit,
    val showMarkColumn: Boolean = false,
)
