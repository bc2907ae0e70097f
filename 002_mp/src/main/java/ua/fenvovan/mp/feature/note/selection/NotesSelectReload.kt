/*
 * Runs one reload of the note list. It enumerates the entries under the folder through the view
 * model's repository and picks which note stays current. It then writes the items, counts and
 * trimmed selection into the shared UI state and loads that note's preview. If enumeration throws,
 * it clears the loading flag and stores an error message instead. run must be called from a
 * coroutine.
 */
package ua.fenvovan.mp.feature.note.selection

/** One reload pass: enumerate notes/folders and push the result into state, or the failure. */
private class NotesSelectReload(
    private val folder: String,
    private val showNested: Boolean,
    private val filter: String,
    private val model: NotesSelectViewModel,
    private val requestedPathToShow: String,
    private val clearSelection: Boolean,
) {
    suspend fun run() {
        // runCatching turns an exception from enumeration into a failure result, so either branch
        // below ends loading.
        val result = runCatching {
            NotesSelectEnumeration.enumerate(folder, showNested, filter, model.repository::listEntries)
        }

        result
            .onSuccess { enumerationResult ->
                val current = model.resolveCurrentAfterReload(
                    requestedPathToShow,
                    enumerationResult.items,
                    model.stateFlow.value.currentNoteRelativePath,
                )
                // State is written before loadPreview starts, so the preview request matches the
                // list that now holds current.
                model.updateState { it.updateFromResult(enumerationResult, folder, clearSelection, current) }
                model.loadPreview(current)
            }
            .onFailure { error -> model.updateState { it.failedState(error) } }
    }

    private fun NotesSelectUiState.updateFromResult(
        result: NotesSelectEnumerationResult,
        folder: String,
        clearSelection: Boolean,
        current: String?,
    ): NotesSelectUiState =
        with(model) {
            // Without clearSelection, selected paths missing from the new items are dropped:
            // selection {a, b} with items holding only a keeps {a}. canNavigateUp is false only at
            // the root, where folder is empty.
            copy(
                items = result.items,
                matchingNotesCount = result.matchingNotesCount,
                totalNotesCount = result.totalNotesCount,
                currentNoteRelativePath = current,
                selectedRelativePaths =
                    if (clearSelection) emptySet()
                    else selectedRelativePaths.filterTo(mutableSetOf()) { path ->
                        result.items.any { it.entry.relativePath == path }
                    },
                isCurrentTemplate = NotesSelectViewModel.isCurrentTemplate(current, templateRelativePath),
                canNavigateUp = folder.isNotEmpty(),
                isLoading = false,
                errorMessage = null,
            ).withNavigationFlags()
        }

    /**
     * Uses a fixed message when the exception carries none.
     */
    private fun NotesSelectUiState.failedState(error: Throwable): NotesSelectUiState =
        copy(isLoading = false, errorMessage = error.message ?: "Failed to load notes")
}
