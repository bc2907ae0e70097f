/*
 * Describes the folder picker dialog for notes search as an immutable snapshot, with display
 * labels derived from the counts and the current path.
 */
package ua.fenvovan.mp.feature.note.search

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry

/**
 * State of the folder selection dialog used by notes search.
 */
data class NotesSearchFolderSelectDialogState(
    val folderRelativePath: String = "",
    val folders: List<FolderOrNoteEntry.Folder> = emptyList(),
    val filterText: String = "",
    val selectedFolderRelativePath: String? = null,
    val matchingFoldersCount: Int = 0,
    val totalFoldersCount: Int = 0,
    val canNavigateUp: Boolean = false,
    val isLoading: Boolean = true,
) {
    /**
     * Shows the count alone when nothing is filtered out, and both counts otherwise, for example
     * "3 / 10".
     */
    val countLabel: String
        get() =
            if (matchingFoldersCount == totalFoldersCount) {
                matchingFoldersCount.toString()
            } else {
                "$matchingFoldersCount / $totalFoldersCount"
            }

    /**
     * An empty relative path, which is the default, shows as "/".
     */
    val folderPathLabel: String
        get() = "/$folderRelativePath"
}
