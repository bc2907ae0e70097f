/*
 * Holds everything a Strong-number usage view shows as one immutable data class: lexicon and
 * summary HTML, usage items, book set, module lists, loading flags and lexicon history. Changes
 * are made through copy, and equality compares every field.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * Every field has a default, so a no-argument call gives a start state: entire-Bible book set,
 * summary shown, nothing loading, and lexiconHistoryIndex -1 alongside an empty lexiconHistory.
 * The back and forward flags are stored apart from the history and index, and this class does not
 * derive one from the other.
 */
data class StrongNumberUsageState(
    val strongTopic: String = "",
    val bibleModuleAbbreviation: String = "",
    val lexiconModuleAbbreviation: String = "",
    val lexiconDocumentHtml: String = "",
    val summaryDocumentHtml: String = "",
    val showingSummary: Boolean = true,
    val copyingOnClick: Boolean? = false,
    val activeFilterItem: String? = null,
    val selectedIndexes: Set<Int> = emptySet(),
    val showTopicEditor: Boolean = false,
    val strongBibleModules: List<WindowQuickSelectModule> = emptyList(),
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val items: List<StrongNumberUsageItem> = emptyList(),
    val loading: Boolean = false,
    val lexiconLoading: Boolean = false,
    val showShareSettings: Boolean = false,
    val bookSetFlowStart: BookSetSelectionFlowStart? = null,
    val canNavigateLexiconBack: Boolean = false,
    val canNavigateLexiconForward: Boolean = false,
    val lexiconHistory: List<String> = emptyList(),
    val lexiconHistoryIndex: Int = -1,
    val lexiconModules: List<WindowQuickSelectModule> = emptyList(),
    val showLexiconModuleMenu: Boolean = false,
    val options: StrongNumberUsageOptions = StrongNumberUsageOptions()
)
