/*
 * Defines the closed set of events for the notes search screen: opening, editing the query and
 * nested-folder flag, a folder picker, running, paging and cancelling searches, result-item
 * interactions, sharing, search history and closing. Being sealed, a when over these types can be
 * exhaustive without an else branch.
 */
package ua.fenvovan.mp.feature.note.search

import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

sealed interface NotesSearchUiEvent {
    /**
     * Every field has a default, so Open() alone starts with an empty query, an empty folder path
     * and NoteProfileContent.DEFAULT.
     */
    data class Open(
        val initialQuery: String = "",
        val folderRelativePath: String = "",
        val noteProfile: NoteProfileContent = NoteProfileContent.DEFAULT,
    ) : NotesSearchUiEvent
    data class QueryChanged(val query: String) : NotesSearchUiEvent
    data class ShowNestedChanged(val showNested: Boolean) : NotesSearchUiEvent
    data object OpenFolderSelect : NotesSearchUiEvent
    data object DismissFolderSelect : NotesSearchUiEvent
    data class FolderSelectFilterChanged(val text: String) : NotesSearchUiEvent
    data object FolderSelectNavigateUp : NotesSearchUiEvent
    data class FolderSelectFolderClicked(val folderRelativePath: String) : NotesSearchUiEvent
    data object ConfirmFolderSelect : NotesSearchUiEvent
    data object Search : NotesSearchUiEvent
    data object LoadMore : NotesSearchUiEvent
    data object CancelSearch : NotesSearchUiEvent
    data class ItemClicked(val index: Int) : NotesSearchUiEvent
    data class ItemLongClicked(val index: Int) : NotesSearchUiEvent
    data class ExcerptClicked(val index: Int, val occurrence: Int) : NotesSearchUiEvent
    data class ToggleExpanded(val index: Int) : NotesSearchUiEvent
    /**
     * mode is nullable, so this event carries three states: true, false or null.
     */
    data class CopyingOnClickChanged(val mode: Boolean?) : NotesSearchUiEvent
    data object CopyCheckboxLongClick : NotesSearchUiEvent
    data object ShareSelected : NotesSearchUiEvent
    data object OpenSearchHistory : NotesSearchUiEvent
    data object CloseSearchHistory : NotesSearchUiEvent
    data class HistoryItemSelected(val query: String) : NotesSearchUiEvent
    data object ClearSearchHistory : NotesSearchUiEvent
    data object Close : NotesSearchUiEvent
}
