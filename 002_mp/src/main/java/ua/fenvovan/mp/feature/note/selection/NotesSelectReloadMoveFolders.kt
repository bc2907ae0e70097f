/*
 * Refreshes the folder list of the open Move dialog. It lists only the direct subfolders of the
 * dialog's folder, filtered by the dialog's text, then copies the folders and counts into the
 * dialog state. If listing throws, the dialog is closed and an error message is stored.
 */
package ua.fenvovan.mp.feature.note.selection

/** Lists the folders shown in the open Move dialog and refreshes its folder list and counts. */
private class NotesSelectReloadMoveFolders(
    private val dialog: NotesSelectMoveDialogState,
    private val model: NotesSelectViewModel,
) {
    suspend fun run() {
        val result = runCatching {
            NotesSelectEnumeration.listFolders(
                folderRelativePath = dialog.folderRelativePath,
                showNested = false,
                filterText = dialog.filterText,
                listEntries = model.repository::listEntries,
            )
        }

        result
            .onSuccess { folderResult ->
                model.updateState { it.updateFromFolders(folderResult) }
            }
            .onFailure { error -> model.updateState { it.failedState(error) } }
    }

    private fun NotesSelectUiState.updateFromFolders(result: NotesSelectFolderListResult): NotesSelectUiState {
        // If the dialog was closed while listing ran, the result is dropped and the state is
        // returned unchanged.
        val current = moveDialog ?: return this
        // Reads the folder from the dialog in the current state rather than the snapshot passed
        // in, so canNavigateUp is false only at its root.
        return copy(
            moveDialog = current.copy(
                folders = result.folders,
                matchingFoldersCount = result.matchingFoldersCount,
                totalFoldersCount = result.totalFoldersCount,
                canNavigateUp = current.folderRelativePath.isNotEmpty(),
                isLoading = false,
            ),
        )
    }

    // A failed folder listing closes the Move dialog and reports the error.
    private fun NotesSelectUiState.failedState(error: Throwable): NotesSelectUiState =
        copy(moveDialog = null, errorMessage = error.message ?: "Failed to load folders")
}
