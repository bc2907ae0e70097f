package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope

// Optionally saves the edits, resets the editing state and asks the UI to close the screen.
internal fun AppearanceStyleViewModel.completeUnsavedChangesDismissBlock(
    saveChanges: Boolean
): suspend CoroutineScope.() -> Unit = {
    if (saveChanges) {
        // Saving must happen before the reset below, which sets editDraft to null.
        persistCurrentEdits()
    }
    clearStyleEditSyncApplyHold()
    updateState {
        // The state is cleared before Dismiss is sent, so editing ends first.
        it.copy(
            screen = AppearanceStyleScreenMode.SELECTION,
            editState = null,
            showUnsavedChangesDialog = false,
            unsavedChangesAction = null
        )
    }
    commandsChannel.send(AppearanceStyleUiCommand.Dismiss)
}
