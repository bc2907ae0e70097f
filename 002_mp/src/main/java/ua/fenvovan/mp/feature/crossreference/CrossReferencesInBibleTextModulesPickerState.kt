/*
 * Immutable state for the modules picker: the installed module list, a loading flag that starts
 * true, and draft book sets keyed by module abbreviation. bookSetFor reads those drafts and falls
 * back to the entire Bible when an abbreviation has none.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

data class CrossReferencesInBibleTextModulesPickerState(
    val modules: List<InstalledModule> = emptyList(),
    val loading: Boolean = true,
    val initiallyExcludedAbbreviations: Set<String> = emptySet(),
    val draftBookSets: Map<String, BookSetSelection> = emptyMap(),
    val autoShowingWithSameAbbreviation: Boolean = true,
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val currentBookNumber: Int? = null,
    val bookSetFlow: BookSetFlow? = null,
) {
    /** Draft book set for [abbreviation], or the entire Bible if there is none. */
    fun bookSetFor(abbreviation: String): BookSetSelection =
        draftBookSets[abbreviation] ?: BookSetSelection.entireBible

    /**
     * Pairs a module abbreviation with the starting point of a book-set selection flow;
     * bookSetFlow stays null when no flow is set.
     */
    data class BookSetFlow(
        val abbreviation: String,
        val start: BookSetSelectionFlowStart,
    )
}
