/*
 * Binds the editor to the note named by an open event. If that note is already bound and has
 * finished loading, only the per-open options are refreshed. Otherwise the old session is
 * released, the state is reset to loading, a draft session is acquired for this window, and its
 * snapshots are collected into the view model.
 */
package ua.fenvovan.mp.feature.note.editor

import kotlinx.coroutines.launch

internal suspend fun NoteEditorViewModel.runOpen(event: NoteEditorUiEvent.Open) {
    val key = event.path.normalizedRelativePath
    // A matching key alone is not enough; a session must also still be bound.
    val samePath = boundPathKey == key &&
        boundSession != null
    // The same note is already bound and loaded: only refresh the per-open options.
    if (samePath && stateFlow.value.isLoading.not()) {
        updateState {
            it.copy(
                isReadOnly = if (event.enterEditMode) false else it.isReadOnly,
                moduleLanguage = event.moduleLanguage,
                moduleAbbreviation = event.moduleAbbreviation,
                recognizeModuleAbbreviations = event.recognizeModuleAbbreviations,
                pendingCaretOffset = event.focusPlainTextOffset ?: it.pendingCaretOffset,
                pendingFocusEditor = it.pendingFocusEditor || event.focusEditor,
            )
        }
        // Reads the state just updated, so an enterEditMode event that cleared read-only lets the
        // pending text through.
        event.pendingAppendPlainText?.takeIf { stateFlow.value.isReadOnly.not() }?.let { boundSession?.appendText(it, false) }
        return
    }
    // The old session is dropped and the TTS is told the document changed before any new session
    // is bound.
    releaseBoundSession()
    ancillaryTts.onDocumentInvalidated()
    editingTitleLocally = false
    updateState {
        NoteEditorUiState(
            path = event.path,
            title = event.path.title,
            isHtml = event.path.isHtml,
            isLoading = true,
            isReadOnly = event.enterEditMode.not(),
            moduleLanguage = event.moduleLanguage,
            moduleAbbreviation = event.moduleAbbreviation,
            recognizeModuleAbbreviations = event.recognizeModuleAbbreviations,
            pendingCaretOffset = event.focusPlainTextOffset,
            pendingFocusEditor = event.focusEditor,
            ttsAvailable = ttsSession.available,
        )
    }
    val session = draftRegistry.acquire(event.path, windowId).also { boundSession = it }
    boundPathKey = session.pathKey
    // Cancels the previous collector so only the new session's snapshots update the state.
    sessionCollectJob?.cancel()
    sessionCollectJob = scope.launch { session.state.collect(NoteDraftSnapshotCollector(this@runOpen)) }
    // Read-only here equals not enterEditMode, so text is appended only when the event asked for
    // edit mode.
    event.pendingAppendPlainText?.takeIf { stateFlow.value.isReadOnly.not() }?.let { session.appendText(it, false) }
}
