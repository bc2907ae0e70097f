/*
 * Holds the whole UI state of the subheadings dialog as one immutable value that the view-model
 * replaces through copy. allItems is the last loaded list, and items is the part of it left after
 * filtering.
 */
package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * filterText follows every keystroke, while debouncedFilterText and items lag until the debounce
 * fires. scrollToBookNumber stays set until the UI reports it consumed.
 */
data class SubheadingsState(
    val request: SubheadingsRequest? = null,
    val loading: Boolean = false,
    val allItems: List<SubheadingItem> = emptyList(),
    val items: List<SubheadingItem> = emptyList(),
    val filterText: String = "",
    val debouncedFilterText: String = "",
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val showSettings: Boolean = false,
    val matchingLanguageOnly: Boolean = true,
    val builtinReplacingOthers: Boolean = true,
    val showSubheadings: Boolean = true,
    val modulesForSelection: List<InstalledModule> = emptyList(),
    val modulesForSelectionLoading: Boolean = false,
    val expandedBookNumbers: Set<Int> = emptySet(),
    val scrollToBookNumber: Int? = null,
)
