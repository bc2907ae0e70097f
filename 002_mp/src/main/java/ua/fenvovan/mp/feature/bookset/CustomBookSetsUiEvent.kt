package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.CustomBookSet

/**
 * Sealed, so an exhaustive `when` over these events must name every case, and adding an event
 * breaks such a `when` until it is handled.
 */
sealed interface CustomBookSetsUiEvent {
    /**
     * The selection defaults to null, so a caller with no current custom set can omit it.
     */
    data class Open(
        val customBookSets: List<CustomBookSet>,
        val books: List<BookSetBookInfo>,
        /** Current custom-set selection (only a custom-set id), if any. */
        val selectedCustomSetId: String? = null,
    ) : CustomBookSetsUiEvent

    /** Menu mode: a single tap applies the set. */
    data class SelectForApply(val customSetId: String) : CustomBookSetsUiEvent

    /** Picking mode: a tap toggles the set's membership in the selection. */
    data class ToggleInSelection(val customSetId: String) : CustomBookSetsUiEvent

    /** Menu mode: switches the manager into picking mode, starting with this set. */
    data class EnterSelection(val customSetId: String) : CustomBookSetsUiEvent

    /** Menu mode: a double-tap on the set. */
    data class DoubleTapSet(val customSetId: String) : CustomBookSetsUiEvent

    /** Picking mode: confirms the selected sets. */
    data object ConfirmSelection : CustomBookSetsUiEvent

    /** Begins creating a new set. */
    data object StartCreate : CustomBookSetsUiEvent

    data object StartRename : CustomBookSetsUiEvent

    data class NameConfirmed(val name: String) : CustomBookSetsUiEvent

    data object CancelName : CustomBookSetsUiEvent

    data class BooksConfirmed(val bookNumbers: List<Int>) : CustomBookSetsUiEvent

    data object CancelPickBooks : CustomBookSetsUiEvent

    data object RequestDelete : CustomBookSetsUiEvent

    data object ConfirmDelete : CustomBookSetsUiEvent

    data object CancelDelete : CustomBookSetsUiEvent

    /** Leave picking mode. */
    data object ExitSelectionMode : CustomBookSetsUiEvent

    /**
     * The event only requests dismissal; it carries no data.
     */
    data object RequestDismiss : CustomBookSetsUiEvent
}
