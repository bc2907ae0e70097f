/*
 * Manages Notes windows in the workspace state: reopening or creating them up to a cap, writing
 * folder, note and countdown changes into each window's Notes content, and queuing selected text
 * for a shown Notes window. Every edit goes through the store's shared MutableStateFlow or
 * store.updateWindow, and most are followed at once by persistWorkspaceNow so the saved workspace
 * keeps up. Opening first restores a maximized Bible layout, then shows the next closed Notes
 * window or creates a new one, and arranges the layout after either. A queued selection stays as a
 * pending request until onClearPendingAppendSelectionToNote removes it.
 */
package ua.fenvovan.mp.workspace.note

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.layout.WorkspaceLayoutController
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.ui.WorkspaceWindowFactory

class WorkspaceNoteWindowController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
) {
    /**
     * This is the store's own flow object, so updates made here are seen by the store and
     * everything else reading it.
     */
    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
    /**
     * Read from the workspace on each access rather than captured at construction.
     */
    private val layout: WorkspaceLayoutController get() = workspace.layout

    fun onOpenNotes() = openNoteWindow()

    fun onNotesFolderChanged(windowId: String, folderRelativePath: String) {
        updateNoteWindow(windowId) { it.copy(currentFolderPath = folderRelativePath) }
        persistence.persistWorkspaceNow()
    }

    fun onNotesNoteOpened(windowId: String, noteRelativePath: String, folderRelativePath: String) {
        // An unknown window id opens a Notes window and the path goes into the first Notes window found.
        val targetWindowId = resolveNotesWindowId(windowId) ?: return
        updateNoteWindow(targetWindowId) {
            it.copy(
                currentFolderPath = folderRelativePath,
                currentNotePath = noteRelativePath,
            )
        }
        persistence.persistWorkspaceNow()
    }

    private fun resolveNotesWindowId(windowId: String): String? {
        val state = stateFlow.value
        // Both the id and Notes content must match, so an id that names a window of another kind
        // also leads to opening a Notes window.
        val existing = state.windows.firstOrNull { it.id == windowId && it.content is WorkspaceWindowContent.Notes }
        if (existing != null) return existing.id
        openNoteWindow()
        return stateFlow.value.windows.firstOrNull { it.content is WorkspaceWindowContent.Notes }?.id
    }

    fun onNotesNoteClosed(windowId: String, folderRelativePath: String) {
        updateNoteWindow(windowId) {
            // The stored path is trimmed of spaces and slashes, so " /work/a/ " becomes "work/a";
            // a null or blank path falls back to "notes".
            val lastClosed = it.currentNotePath?.trim()?.trim('/')?.takeIf { path ->
                path.isNotEmpty()
            } ?: DEFAULT_NOTE_ROOT
            // A blank folder from the caller is replaced by the parent folder of the note just
            // closed, as NotePaths computes it.
            val effectiveFolder = if (folderRelativePath.isBlank()) {
                NotePaths.parentFolderRelativePath(lastClosed)
            } else {
                folderRelativePath
            }
            it.copy(currentFolderPath = effectiveFolder, currentNotePath = lastClosed)
        }
        persistence.persistWorkspaceNow()
    }

    fun onNotesCountdownChanged(windowId: String, countdownInfo: String?, countdownEndTimeMs: Long) {
        updateNoteWindow(windowId) {
            it.copy(
                countdownInfo = countdownInfo?.takeIf { info -> info.isNotBlank() },
                countdownEndTimeMs = countdownEndTimeMs.takeIf { endTime -> endTime > 0L } ?: 0L,
            )
        }
        persistence.persistWorkspaceNow()
    }

    fun onAppendSelectionToNote(
        plainText: String,
        htmlText: String = "",
        targetWindowId: String,
        insertAtCaret: Boolean = true,
        addAfterEmptyLine: Boolean = false,
    ) {
        // Requests are dropped silently when the text is blank or the target is not a shown Notes
        // window; htmlText may stay empty.
        if (plainText.isBlank() || targetWindowId.isBlank()) return
        val targetExists = stateFlow.value.windows.any {
            it.id == targetWindowId && it.shown && it.content is WorkspaceWindowContent.Notes
        }
        if (!targetExists) return
        // Only one request is held, so a new one replaces any earlier request not yet cleared; it
        // is not persisted here.
        stateFlow.update {
            it.copy(
                pendingAppendSelectionToNote = AddSelectionToNoteRequest(
                    plainText = plainText,
                    htmlText = htmlText,
                    targetWindowId = targetWindowId,
                    insertAtCaret = insertAtCaret,
                    addAfterEmptyLine = addAfterEmptyLine,
                ),
            )
        }
    }

    fun onClearPendingAppendSelectionToNote() {
        stateFlow.update { it.copy(pendingAppendSelectionToNote = null) }
    }

    private fun updateNoteWindow(windowId: String, transform: (WorkspaceWindowContent.Notes) -> WorkspaceWindowContent.Notes) {
        store.updateWindow(windowId) { window ->
            val content = window.content as? WorkspaceWindowContent.Notes ?: return@updateWindow window
            window.copy(content = transform(content))
        }
    }

    /** Reactivates a closed Notes window, or opens a new one when none is hidden and the limit isn't reached. */
    private fun openNoteWindow() {
        layout.restoreIfBibleMaximized()
        val state = stateFlow.value
        val reopening = WorkspaceWindowFactory.nextClosedWindow(state.windows) { it.content is WorkspaceWindowContent.Notes }
        if (reopening != null) {
            showHiddenNoteWindow(reopening.id)
            return
        }
        // All Notes windows are counted, so once four exist nothing new is created.
        if (state.windows.count { it.content is WorkspaceWindowContent.Notes } >= MAX_NOTE_WINDOWS) return
        createNoteWindow()
    }

    fun onAddNoteWindow() = openNoteWindow()

    private fun createNoteWindow(): String {
        val state = stateFlow.value
        // The shared counter is bumped first so the new window takes a z-index one above the last
        // one the store handed out.
        store.nextZIndex += 1f
        val id = WorkspaceWindowFactory.nextNoteWindowId(state.windows)
        val lastOpenNotePath = state.profileSession?.profile?.prefs?.note?.lastOpenNotePath
            ?.trim()?.trim('/')?.takeIf { path -> path.isNotEmpty() }
        val currentNotePath = lastOpenNotePath ?: DEFAULT_NOTE_ROOT
        val window = WorkspaceWindowFactory.createNoteWindow(
            id = id,
            currentFolderPath = NotePaths.parentFolderRelativePath(currentNotePath),
            currentNotePath = currentNotePath,
            bounds = layout.addedWindowBounds(WorkspaceFlowTiling.Kind.NOTES),
            zIndex = store.nextZIndex,
            shown = true,
        )
        stateFlow.update { it.copy(windows = it.windows + window) }
        // The window is added before arranging so the layout includes it, and saving comes last so
        // the stored bounds are the arranged ones.
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        return id
    }

    private fun showHiddenNoteWindow(windowId: String) {
        // The reshown window gets a fresh top z-index and is then focused after the layout is
        // rearranged.
        store.nextZIndex += 1f
        stateFlow.update { current ->
            current.copy(
                windows = WorkspaceWindowFactory.withClosedWindowShownAtEnd(current.windows, windowId, store.nextZIndex),
            )
        }
        layout.arrangeWindows()
        layout.onWindowFocus(windowId)
        persistence.persistWorkspaceNow()
    }

    private companion object {
        const val DEFAULT_NOTE_ROOT = "notes"
        const val MAX_NOTE_WINDOWS = 4
    }
}
