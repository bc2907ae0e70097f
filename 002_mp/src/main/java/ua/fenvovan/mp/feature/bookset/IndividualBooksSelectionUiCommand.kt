/*
 * Outgoing results of the book selection: a bare dismissal, or a confirmation carrying either a
 * BookSetSelection or a plain list of book numbers.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetSelection

sealed interface IndividualBooksSelectionUiCommand {
    data object Dismiss : IndividualBooksSelectionUiCommand

    data class ConfirmSelection(
        val selection: BookSetSelection,
    ) : IndividualBooksSelectionUiCommand

    data class ConfirmBookNumbers(
        val bookNumbers: List<Int>,
    ) : IndividualBooksSelectionUiCommand
}
