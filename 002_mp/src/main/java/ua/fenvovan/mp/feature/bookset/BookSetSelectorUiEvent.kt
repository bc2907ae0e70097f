/*
 * Inputs the book-set selector accepts: opening it with starting data, clicking a cell, or
 * requesting dismissal.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

sealed interface BookSetSelectorUiEvent {
    /**
     * Carries values matching BookSetSelectorState's selection, customBookSets and
     * booksOrderFallback fields.
     */
    data class Open(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
        val booksOrderFallback: BibleBooksOrderFallback,
    ) : BookSetSelectorUiEvent
    data class CellClicked(val cell: BookSetSelectorCell) : BookSetSelectorUiEvent
    data object RequestDismiss : BookSetSelectorUiEvent
}
