/*
 * Inputs to the book selection: Open seeds the whole screen, while the others toggle single books
 * or ranges, select or clear everything, confirm, or ask to close.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.CustomBookSet

sealed interface IndividualBooksSelectionUiEvent {
    /**
     * The last two fields default to an empty list and false, so callers without custom sets or
     * raw-number needs can leave them out.
     */
    data class Open(
        val books: List<BookSetBookInfo>,
        val initiallySelectedBookNumbers: Set<Int>,
        val currentBookNumber: Int?,
        val customBookSets: List<CustomBookSet> = emptyList(),
        val returnRawBookNumbers: Boolean = false,
    ) : IndividualBooksSelectionUiEvent
    data class ToggleBook(val bookNumber: Int) : IndividualBooksSelectionUiEvent
    data class ToggleRangeFrom(val bookNumber: Int) : IndividualBooksSelectionUiEvent
    data object SelectAll : IndividualBooksSelectionUiEvent
    data object ClearSelection : IndividualBooksSelectionUiEvent
    data object Confirm : IndividualBooksSelectionUiEvent
    data object RequestDismiss : IndividualBooksSelectionUiEvent
}
