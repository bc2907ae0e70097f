package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

private fun forwardOverlay(
    pushOverlay: (WorkspaceOverlay) -> Unit,
    overlay: WorkspaceOverlay,
) {
    pushOverlay(overlay)
}

private fun isDictionaryBalloonFavorite(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest,
): Boolean {
    // Reads the current state value. A topic counts as a favorite only for the same module
    // abbreviation, so one topic name in two modules is tracked separately.
    val favorites = favoriteDictionaryTopics.value
    return favorites.isFavorite(balloonRequest.moduleAbbreviation, balloonRequest.topic)
}

private fun openDictionaryBalloon(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
    balloonRequest: DictionaryArticleBalloonRequest,
) {
    val topic = balloonRequest.topic
    // A topic that is empty or only whitespace launches no loader.
    if (topic.isBlank()) {
        return
    }
    // The loader runs in the caller's scope, so it is cancelled when that scope is cancelled.
    scope.launch {
        DictionaryArticleBalloonLoader(
            dependencies = dependencies,
            request = balloonRequest,
        ).load()
    }
}

private fun updateControlPanelPlacement(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    placement: ControlPanelPlacement,
) {
    // Only controlPanel.placement changes. Every other field is copied from the profilePrefs
    // passed in.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(
                workspace = profilePrefs.workspace.copy(
                    controlPanel = profilePrefs.workspace.controlPanel.copy(
                        placement = placement,
                    ),
                ),
            ),
        ),
    )
}

private fun notesFolderChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    folderPath: String,
) {
    onEvent(WorkspaceUiEvent.NotesFolderChanged(window.id, folderPath))
}

private fun notesNoteOpened(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    notePath: String,
    folderPath: String,
) {
    onEvent(
        WorkspaceUiEvent.NotesNoteOpened(
            windowId = window.id,
            currentNotePath = notePath,
            folderPath = folderPath,
        ),
    )
}

private fun notesNoteClosed(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    folderPath: String,
) {
    onEvent(
        WorkspaceUiEvent.NotesNoteClosed(
            windowId = window.id,
            folderPath = folderPath,
        ),
    )
}

private fun windowMaximize(
    onEvent: (WorkspaceUiEvent) -> Unit,
    windowId: String,
) {
    onEvent(WorkspaceUiEvent.WindowMaximize(windowId))
}

private fun openNotesSearch(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    content: WorkspaceWindowContent,
    initialQuery: String,
) {
    // Focus is sent before the overlay is pushed, so the search opens on the window that just
    // became focused.
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(
        WorkspaceOverlay.NotesSearch(
            windowId = window.id,
            initialQuery = initialQuery,
            scopeFolderPath = (content as WorkspaceWindowContent.Notes).currentFolderPath,
        ),
    )
}

private fun notesProfileChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    profilePrefs: ProfilePrefs,
    noteProfile: NoteProfileContent,
) {
    // Only noteProfile is replaced. The rest of the profile is kept as passed.
    onEvent(
        WorkspaceUiEvent.ProfilePrefsChanged(
            profilePrefs.copy(noteProfile = noteProfile),
        ),
    )
}

private fun notesCountdownChanged(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    info: String,
    endTimeMs: Long,
) {
    onEvent(
        WorkspaceUiEvent.NotesCountdownChanged(
            windowId = window.id,
            countdownInfo = info,
            countdownEndTimeMs = endTimeMs,
        ),
    )
}

/**
 * The map holds only true entries. Turning editing off removes the key instead of storing false,
 * so a missing window id means editing is off.
 */
private fun setNotesEditing(
    window: WorkspaceWindow,
    notesEditingEnabledByWindowIdDelegate: MutableState<Map<String, Boolean>>,
    available: Boolean,
) {
    setNotesEditingEnabledByWindowId(
        notesEditingEnabledByWindowIdDelegate,
        if (available) {
                getNotesEditingEnabledByWindowId(notesEditingEnabledByWindowIdDelegate) + (window.id to true)
            } else {
                getNotesEditingEnabledByWindowId(notesEditingEnabledByWindowIdDelegate) - window.id
            },
    )
}

private fun remarkReferenceActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    reference: RecognizedReference,
) {
    onEvent(WorkspaceUiEvent.RemarkReferenceActivated(window.id, reference))
}

private fun moduleHtmlWordActivated(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    activation: ModuleHtmlWordActivation,
) {
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            word = activation.word,
            left = activation.left,
            top = activation.top,
            width = activation.width,
            height = activation.height,
            windowId = window.id,
        ),
    )
}

/**
 * A null percentage clears the preview. Only notesContentScaleCommitted sends an event, so a
 * preview alone never changes the stored scale.
 */
private fun notesContentScaleChanged(
    notesContentScalePreviewPercentageDelegate: MutableState<Int?>,
    percentage: Int?,
) {
    setNotesContentScalePreviewPercentage(notesContentScalePreviewPercentageDelegate, percentage)
}

private fun notesContentScaleCommitted(
    onEvent: (WorkspaceUiEvent) -> Unit,
    percentage: Int,
) {
    onEvent(WorkspaceUiEvent.WorkspaceNotesContentScaleCommitted(percentage))
}

// The pending focus is dropped when it targets this window or targets no window at all.
private fun clearNotesSearchFocus(
    window: WorkspaceWindow,
    pendingNotesSearchFocusDelegate: MutableState<Pair<String, Int>?>,
) {
    if (getPendingNotesSearchFocus(pendingNotesSearchFocusDelegate)?.first == window.id) {
        setPendingNotesSearchFocus(pendingNotesSearchFocusDelegate, null)
    } else if (getPendingNotesSearchFocus(pendingNotesSearchFocusDelegate)?.first.isNullOrEmpty()) {
        setPendingNotesSearchFocus(pendingNotesSearchFocusDelegate, null)
    }
}

/**
 * Unlike the search-focus reset, a request with a null or empty window id is left pending here;
 * only a request for this exact window is cleared.
 */
private fun clearNotesEnterEditMode(
    window: WorkspaceWindow,
    pendingNotesEnterEditModeDelegate: MutableState<Pair<String, String>?>,
) {
    if (getPendingNotesEnterEditMode(pendingNotesEnterEditModeDelegate)?.first == window.id) {
        setPendingNotesEnterEditMode(pendingNotesEnterEditModeDelegate, null)
    }
}
