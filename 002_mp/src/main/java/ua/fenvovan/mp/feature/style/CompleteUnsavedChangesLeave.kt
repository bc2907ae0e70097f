package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

// Saves or discards the edits, closes the unsaved changes prompt and leaves the edit screen.
internal fun AppearanceStyleViewModel.completeUnsavedChangesLeaveBlock(
    saveChanges: Boolean
): suspend CoroutineScope.() -> Unit = {
    if (saveChanges) {
        persistCurrentEdits()
    } else {
        // Discarding drops only the draft; the prompt closes in the next update.
        updateState { it.copy(editState = null) }
    }
    updateState {
        it.copy(
            showUnsavedChangesDialog = false,
            unsavedChangesAction = null
        )
    }
    leaveEditScreen()
}
