/*
 * Immutable state for listing one folder's entries, with nullable fields for an optional prompt,
 * confirmation, action target or error.
 */
package ua.fenvovan.mp.feature.note.browser

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

/**
 * Defaults give an empty, still-loading state: isLoading starts true and every nullable field is
 * null.
 */
data class NoteListUiState(
    val folderRelativePath: String = "",
    val breadcrumbSegments: List<String> = emptyList(),
    val entries: List<FolderOrNoteEntry> = emptyList(),
    val isLoading: Boolean = true,
    val pendingAppendPlainText: String? = null,
    val namePrompt: NoteListNamePrompt? = null,
    val deleteConfirm: NoteListDeleteConfirm? = null,
    val entryActions: FolderOrNoteEntry? = null,
    val errorMessage: String? = null,
)
