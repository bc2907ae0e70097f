/*
 * Screen state for showing the cross references of a verse. It is an immutable data class whose
 * fields all have defaults, so a blank instance can be built with no arguments and new states can
 * be made through copy.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * By default there is no request, progress is zero, all lists and the selection are empty, the
 * book set is the entire Bible, relevance sorting is on and no modules picker is shown.
 */
data class CrossReferencesForVerseState(
    val request: CrossReferencesForVerseRequest? = null,
    val loading: Boolean = false,
    val progress: Float = 0f,
    val sourceVerseTextSpans: List<BibleVerseListTextSpan> = emptyList(),
    val sourceVerseNumberStart: Int = 0,
    val sourceVerseNumberEnd: Int = 0,
    val allItems: List<CrossReferencesForVerseItem> = emptyList(),
    val items: List<CrossReferencesForVerseItem> = emptyList(),
    val selectedIndexes: Set<Int> = emptySet(),
    val copyingOnClick: Boolean? = null,
    val showShareSettings: Boolean = false,
    val filterText: String = "",
    val debouncedFilterText: String = "",
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    val sortedByRelevance: Boolean = true,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val modulesPicker: CrossReferencesModulesPicker = CrossReferencesModulesPicker.NONE,
    val modulesForSelection: List<InstalledModule> = emptyList(),
    val modulesForSelectionLoading: Boolean = false
) {
    /**
     * Computed from sourceVerseTextSpans on every read rather than stored, so it always matches
     * the spans and is left out of equals, hashCode and copy.
     */
    val sourceVerseText: String
        get() = BibleVerseListTextSpan.plainText(sourceVerseTextSpans)
}
