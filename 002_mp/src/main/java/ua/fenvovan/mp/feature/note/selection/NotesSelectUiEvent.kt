/*
 * Declares the closed set of user actions that the note selector screen can raise. Because the
 * interface is sealed, a `when` over these events can be exhaustive, so adding a case makes every
 * such `when` without an else branch fail to compile until it handles the new case. Data classes
 * carry the input an action needs, while data objects carry none and compare equal only to
 * themselves.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

sealed interface NotesSelectUiEvent {
    /** Opens the selector over the given note-profile folder. */
    data class Open(
        val folderRelativePath: String,
        val currentNoteRelativePath: String?,
        val noteProfile: NoteProfileContent,
    ) : NotesSelectUiEvent

    data class NoteProfileChanged(val noteProfile: NoteProfileContent) : NotesSelectUiEvent

    data class FilterTextChanged(val text: String) : NotesSelectUiEvent

    data class ShowNestedChanged(val showNested: Boolean) : NotesSelectUiEvent

    /**
     * The percentage travels as a Float, while Commit and Reset below carry no value of their own.
     */
    data class ListAreaPercentageChanged(val percentage: Float) : NotesSelectUiEvent

    data object CommitListAreaPercentage : NotesSelectUiEvent

    data object ResetListAreaPercentage : NotesSelectUiEvent

    data object NavigateUp : NotesSelectUiEvent

    /**
     * Items are identified by an Int index here, while move-dialog folders below are identified by
     * a relative path.
     */
    data class ItemClicked(val index: Int) : NotesSelectUiEvent

    data class ItemLongPressed(val index: Int) : NotesSelectUiEvent

    data object NavigateFirst : NotesSelectUiEvent

    data object NavigatePrevious : NotesSelectUiEvent

    data object NavigateNext : NotesSelectUiEvent

    data object NavigateLast : NotesSelectUiEvent

    data object StartCreateNote : NotesSelectUiEvent

    data object ConfirmOpen : NotesSelectUiEvent

    data object ExitSelection : NotesSelectUiEvent

    data object StartRenameSelected : NotesSelectUiEvent

    data object StartMoveSelected : NotesSelectUiEvent

    /**
     * Deletion is split into a request event and a separate confirm or dismiss event.
     */
    data object RequestDeleteSelected : NotesSelectUiEvent

    data object ConfirmDeleteSelected : NotesSelectUiEvent

    data object DismissDeleteConfirm : NotesSelectUiEvent

    /**
     * Carries the name text as a String, while ConfirmNamePrompt and DismissNamePrompt carry
     * nothing.
     */
    data class NameDraftChanged(val name: String) : NotesSelectUiEvent

    data object ConfirmNamePrompt : NotesSelectUiEvent

    data object DismissNamePrompt : NotesSelectUiEvent

    data class MoveFilterChanged(val text: String) : NotesSelectUiEvent

    data class MoveFolderClicked(val folderRelativePath: String) : NotesSelectUiEvent

    data object MoveNavigateUp : NotesSelectUiEvent

    data object ConfirmMove : NotesSelectUiEvent

    data object DismissMoveDialog : NotesSelectUiEvent

    data object DismissMoveConflict : NotesSelectUiEvent

    data object OverflowMenuExpanded : NotesSelectUiEvent

    data object OverflowMenuDismissed : NotesSelectUiEvent

    data object StartCreateFolder : NotesSelectUiEvent

    data object ToggleUseAsTemplate : NotesSelectUiEvent

    data object ShowTemplate : NotesSelectUiEvent

    data object Close : NotesSelectUiEvent
}
