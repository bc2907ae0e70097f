/*
 * Declares the outcomes a book-set selection flow can report: an applied selection, changed
 * profile preferences, or a dismissal.
 */
package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface BookSetSelectionUiCommand {
    /**
     * Bundles the selection with the custom book sets so a handler receives both together.
     */
    data class SelectionApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : BookSetSelectionUiCommand

    data class ProfilePrefsChanged(
        val content: ProfilePrefs,
    ) : BookSetSelectionUiCommand

    data object Dismiss : BookSetSelectionUiCommand
}
