/*
 * Sealed variants let handlers match exhaustively: a commit carries the refreshed set list with
 * its selection, while selection alone, deletion by id and dismissal are separate cases.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

/** One-shot commands for the custom book sets UI. */
sealed interface CustomBookSetsUiCommand {
    data class CustomSetCommitted(
        val customBookSets: List<CustomBookSet>,
        val selection: BookSetSelection,
    ) : CustomBookSetsUiCommand

    data class CustomSetSelected(
        val selection: BookSetSelection,
    ) : CustomBookSetsUiCommand

    data class CustomSetDeleted(val customSetId: String) : CustomBookSetsUiCommand
    /**
     * Carries no data, so one shared object serves every dismissal.
     */
    data object Dismiss : CustomBookSetsUiCommand
}
