/*
 * Declares the closed set of events a note browser list can receive, covering binding, navigation,
 * entry actions and name or delete dialogs; because the interface is sealed, a when over it can be
 * exhaustive without an else branch.
 */
package ua.fenvovan.mp.feature.note.browser

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePath

sealed interface NoteListUiEvent {
    data class Bind(val folderRelativePath: String) : NoteListUiEvent
    data object Refresh : NoteListUiEvent

    data class FolderClicked(val relativePath: String) : NoteListUiEvent
    /**
     * Notes are identified by a NotePath, while folder events carry plain relative path strings.
     */
    data class NoteClicked(val path: NotePath) : NoteListUiEvent
    data object NavigateUp : NoteListUiEvent
    data class BreadcrumbClicked(val folderRelativePath: String) : NoteListUiEvent

    data object StartCreateNote : NoteListUiEvent
    data object StartCreateFolder : NoteListUiEvent
    data class EntryLongPressed(val entry: FolderOrNoteEntry) : NoteListUiEvent
    data object DismissEntryActions : NoteListUiEvent
    /**
     * These two carry no entry of their own, unlike EntryLongPressed.
     */
    data object StartRenameFromActions : NoteListUiEvent
    data object StartDeleteFromActions : NoteListUiEvent

    data class NameDraftChanged(val name: String) : NoteListUiEvent
    data object ConfirmNamePrompt : NoteListUiEvent
    data object DismissNamePrompt : NoteListUiEvent
    data object ConfirmDelete : NoteListUiEvent
    data object DismissDeleteConfirm : NoteListUiEvent

    data class SetPendingAppend(val plainText: String?) : NoteListUiEvent
}
