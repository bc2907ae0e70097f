/*
 * Immutable state of the notes search screen: query, folder scope, search progress, paged hits,
 * expanded and selected hits by list index, history and an optional folder dialog.
 */
package ua.fenvovan.mp.feature.note.search

import ua.fenvovan.mp.domain.note.NoteSearchHit

data class NotesSearchUiState(
    val queryText: String = "",
    val folderRelativePath: String = "",
    val showNested: Boolean = false,
    val searchInProgress: Boolean = false,
    val hasSearched: Boolean = false,
    val hits: List<NoteSearchHit> = emptyList(),
    val canLoadMore: Boolean = false,
    val expandedIndexes: Set<Int> = emptySet(),
    val selectedIndexes: Set<Int> = emptySet(),
    val copyingOnClick: Boolean? = false,
    val searchHistory: List<String> = emptyList(),
    val showSearchHistory: Boolean = false,
    val folderSelectDialog: NotesSearchFolderSelectDialogState? = null,
) {
    /**
     * Adds a leading slash, so an empty relative path (the root) shows as "/".
     */
    val folderPathLabel: String
        get() = "/${folderRelativePath}"
}
