/*
 * Immutable state for a dialog that lists folders under one relative path, with filter text, an
 * optional selected folder path, counts, a navigate-up flag and a loading flag that starts true.
 * The two labels are recomputed from these fields on every read, and the companion picks the
 * folder the dialog opens at from the selected paths.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

data class NotesSelectMoveDialogState(
    val folderRelativePath: String = "",
    val folders: List<FolderOrNoteEntry.Folder> = emptyList(),
    val filterText: String = "",
    val selectedFolderRelativePath: String? = null,
    val itemCount: Int = 0,
    val matchingFoldersCount: Int = 0,
    val totalFoldersCount: Int = 0,
    val canNavigateUp: Boolean = false,
    val isLoading: Boolean = true,
) {

    /**
     * Shows just the count when nothing is filtered out, so 4 of 4 gives "4" while 2 of 7 gives "2
     * / 7".
     */
    val countLabel: String
        get() = if (matchingFoldersCount == totalFoldersCount) {
            matchingFoldersCount.toString()
        } else {
            "$matchingFoldersCount / $totalFoldersCount"
        }

    /**
     * The empty relative path renders as "/".
     */
    val folderPathLabel: String
        get() = "/$folderRelativePath"

    companion object {
        /** The common parent folder of the selected paths, or the root when they differ. */
        fun startFolderRelativePath(selectedRelativePaths: Collection<String>): String {
            if (selectedRelativePaths.isEmpty()) return ""
            // Paths sharing one parent map to one distinct value; two different parents make
            // singleOrNull return null, which orEmpty turns into "".
            return selectedRelativePaths
                .map(NotePaths::parentFolderRelativePath)
                .distinct()
                .singleOrNull()
                .orEmpty()
        }
    }
}
