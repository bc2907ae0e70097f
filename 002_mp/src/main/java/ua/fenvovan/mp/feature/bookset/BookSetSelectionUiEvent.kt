package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Sealed, so an exhaustive when over these events must handle every added subtype.
 */
sealed interface BookSetSelectionUiEvent {
    /**
     * currentBookNumber is nullable, so handlers must cope with no current book being given.
     */
    data class Open(
        val start: BookSetSelectionFlowStart,
        val profilePrefs: ProfilePrefs,
        val selection: BookSetSelection,
        val currentBookNumber: Int?,
        val books: List<BookSetBookInfo>,
    ) : BookSetSelectionUiEvent

    /** Open the per-individual-book picker. */
    data object NavigateToIndividual : BookSetSelectionUiEvent

    /** Open the per-custom-set picker. */
    data object NavigateToCustom : BookSetSelectionUiEvent

    /** Return from a per-individual-book / per-custom-set screen to the selector. */
    data object BackToSelector : BookSetSelectionUiEvent

    /**
     * Apply a selection that carries no custom-set changes.
     */
    data class ApplySelection(
        val selection: BookSetSelection,
    ) : BookSetSelectionUiEvent

    /**
     * Apply custom-set edits and the resulting selection as one UI event.
     */
    data class ApplyCustomSetsAndSelection(
        val customBookSets: List<CustomBookSet>,
        val selection: BookSetSelection,
    ) : BookSetSelectionUiEvent

    /**
     * Names the custom set only by its id string. None of the set's contents are carried.
     */
    data class DeleteCustomSet(
        val customSetId: String,
    ) : BookSetSelectionUiEvent

    /** Back from a sub-screen: to the selector, or all the way closed. */
    data class BackFromSubScreen(val returnToSelector: Boolean) : BookSetSelectionUiEvent

    /** Dismissal was requested. */
    data object RequestDismiss : BookSetSelectionUiEvent

    /** Whether the buttons background is shown has changed. */
    data class ShowButtonsBackgroundChanged(val showButtonsBackground: Boolean) : BookSetSelectionUiEvent
}
