/*
 * Declares, as one sealed type, every event the reading-places feature accepts, so a Kotlin when
 * expression over an event must handle each case. Open supplies the starting context. Later events
 * adjust list filtering and sorting, act on items by string id, run a confirm-or-dismiss deletion
 * step, and edit one entry's fields.
 */
package ua.fenvovan.mp.feature.readingplace

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.readingplace.ReadingPlaceSortingType

sealed interface ReadingPlacesUiEvent {

    data class Open(
        val profilePrefs: ProfilePrefs,
        val moduleAbbreviation: String,
        val currentBookNumber: Int? = null,
        val oldTestamentSeedName: String,
        val newTestamentSeedName: String,
        val ntEpistlesSeedName: String,
    ) : ReadingPlacesUiEvent

    /**
     * Carries a whole replacement ProfilePrefs rather than a single changed field.
     */
    data class ProfilePrefsChanged(val content: ProfilePrefs) : ReadingPlacesUiEvent

    data object Close : ReadingPlacesUiEvent
    data class FilterTextChanged(val text: String) : ReadingPlacesUiEvent
    data class SortingSelected(val sorting: ReadingPlaceSortingType) : ReadingPlacesUiEvent

    data object AddClicked : ReadingPlacesUiEvent
    data class EditClicked(val id: String) : ReadingPlacesUiEvent
    data class SelectForApply(val id: String) : ReadingPlacesUiEvent
    data class ToggleItemSelection(val id: String) : ReadingPlacesUiEvent
    data class EnterSelection(val id: String) : ReadingPlacesUiEvent
    data class DoubleTapItem(val id: String) : ReadingPlacesUiEvent
    data object ConfirmSelection : ReadingPlacesUiEvent
    data object ExitSelection : ReadingPlacesUiEvent
    data object DeleteSelectedClicked : ReadingPlacesUiEvent
    data object ConfirmDeleteSelected : ReadingPlacesUiEvent
    data object DismissDeleteConfirm : ReadingPlacesUiEvent

    data class EditorNameChanged(val name: String) : ReadingPlacesUiEvent
    data class EditorColorIndexSelected(val colorIndex: Int) : ReadingPlacesUiEvent
    data object EditorOpenBookSetSelector : ReadingPlacesUiEvent
    data object EditorOpenIndividualBooks : ReadingPlacesUiEvent
    data object EditorCloseBookSetFlow : ReadingPlacesUiEvent
    /**
     * The chosen selection travels together with the list of custom book sets it may refer to.
     */
    data class EditorBookSetApplied(
        val selection: BookSetSelection,
        val customBookSets: List<CustomBookSet>,
    ) : ReadingPlacesUiEvent

    data object EditorClearTarget : ReadingPlacesUiEvent
    data object EditorSave : ReadingPlacesUiEvent
    data object EditorCancel : ReadingPlacesUiEvent
}
