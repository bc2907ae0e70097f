/*
 * Holds the immutable screen state for reviewing remarks: loaded items, raw and debounced filter
 * text, expanded books, selected keys, dialog and menu flags, and book-set choices. Selection mode
 * is derived from the selected keys, not stored.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * The defaults describe the state before the first load: loading, nothing selected, every dialog
 * hidden.
 */
data class RemarksReviewState(
    val selectedModuleAbbreviation: String = "",
    val loading: Boolean = true,
    val allItems: List<RemarksReviewItem> = emptyList(),
    val filterText: String = "",
    val debouncedFilterText: String = "",
    val expandedBookNumbers: Set<Int> = emptySet(),
    val expansionInitializedForLoad: Boolean = false,
    val selectedKeys: Set<String> = emptySet(),
    val showDeleteConfirm: Boolean = false,
    val showReportFormatDialog: Boolean = false,
    val showExportConfirmDialog: Boolean = false,
    val showExportDialog: Boolean = false,
    val overflowMenuExpanded: Boolean = false,
    val sessionBookSetOverride: BookSetSelection? = null,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val showModuleSelection: Boolean = false,
) {
    /**
     * Clearing selectedKeys turns selection mode off.
     */
    val selectionMode: Boolean get() = selectedKeys.isNotEmpty()
}
