package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.feature.note.window.NoteWindowHost
import ua.fenvovan.mp.feature.note.window.NoteWindowHostActions
import ua.fenvovan.mp.feature.note.window.NoteWindowTypeMenuProps
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

// Builds the content of a notes window and wires its state and callbacks into the note window host.
@Composable
private fun notesWindowContent(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Notes,
    profilePrefs: ProfilePrefs,
    notesContentScale: Int,
    notesContentScalePreviewPercentage: MutableState<Int?>,
    maximizedWindowId: String?,
    shownWindowIndexById: Map<String, Int>,
    lastShownWindowIndex: Int,
    freeformMoveResize: FreeformMoveResizeChrome,
    state: WorkspaceScreenState,
    notesModuleLanguage: MutableState<String?>,
    sourceBible: WorkspaceWindowContent.Bible?,
    pushOverlay: (WorkspaceOverlay) -> Unit,
    onEvent: (WorkspaceUiEvent) -> Unit,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    pendingNotesSearchFocus: MutableState<Pair<String, Int>?>,
    pendingNotesEnterEditMode: MutableState<Pair<String, String?>?>,
    notesEditingEnabledByWindowId: MutableState<Map<String, Boolean>>,
) {
    // A pending append-selection request reaches only the window it names. Every other notes
    // window gets null, so only the target can run and clear it.
    val appendSelectionToNote = state.pendingAppendSelectionToNote
        ?.takeIf { it.targetWindowId == window.id }
    // A pending search focus is taken by this window when its id matches, and by any notes window
    // when its id is empty. The second value is the line to bring into view. With no pending focus
    // the line is null.
    val firstVisibleSearchLine = pendingNotesSearchFocus.value
        ?.takeIf { it.first == window.id || it.first.isEmpty() }
        ?.second
    // The edit-mode request is matched by window id alone. Its line may be null, and then this
    // value is null just as if nothing were pending.
    val emptyNoteLineToEdit = pendingNotesEnterEditMode.value
        ?.takeIf { it.first == window.id }
        ?.second
    // Each consumed callback clears its pending state, so a request runs once and is not
    // re-applied on the next recomposition. In the preview scale callback, null always stores
    // null, which clears the preview; any other percentage is stored as given. A window missing
    // from shownWindowIndexById falls back to index -1, which turns off both reorder entries.
    // Otherwise index 0 cannot move up, and lastShownWindowIndex cannot move down. For example,
    // with lastShownWindowIndex 2, index 1 can move either way and index 2 can only move up.
    // Overlay actions send WindowFocus before pushing the overlay, so the overlay opens with this
    // window focused. The control-button and notes-select overlays are covered by this; the notes
    // selector also receives this window's id and its current folder and note paths. The word
    // activation mode is built from the Bible window tap preferences, so notes windows react to
    // tapped words the same way.
    ua.fenvovan.mp.feature.note.window.NoteWindowHost(
        windowId = window.id,
        currentFolderPath = content.currentFolderPath,
        currentNotePath = content.currentNotePath,
        notesModuleLanguage = notesModuleLanguage.value,
        sourceBibleModuleAbbreviation = sourceBible?.moduleAbbreviation.orEmpty(),
        recognizeModuleAbbreviationsInReferences =
            profilePrefs.bible.remarkEditing.recognizeModuleAbbreviationsInReferences,
        capitalizeSentences = profilePrefs.bible.remarkEditing.capitalizeSentences,
        modifier = Modifier.fillMaxSize(),
        controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
        isMaximized = window.id == maximizedWindowId,
        contentScaleFontScale = notesContentScale,
        contentScalePreviewFontScale = notesContentScalePreviewPercentage.value,
        pinchChangesContentScale = profilePrefs.bible.interaction.pinchChangesContentScale,
        onContentScalePreviewFontScaleChange = { percentage ->
            notesContentScalePreviewPercentage.value =
                percentage ?: notesContentScalePreviewPercentage.value
                    ?.takeIf { percentage != null }
        },
        onContentScaleFontScaleChange = { percentage ->
            onEvent(WorkspaceUiEvent.SetNotesContentScale(percentage))
        },
        noteWindowControlButtonArrangement = noteWindowControlButtonArrangement,
        noteFormattingControlButtonArrangement = state
            .noteFormattingControlButtonArrangement,
        notesTemplateRelativePath =
            profilePrefs.note.notesTemplateRelativePath,
        profileNoteContent = profilePrefs.note,
        profileTtsContent = profilePrefs.tts,
        dailyReadingCountdownText = content.countdownInfo,
        dailyReadingCountdownEndTimeMillis = content.countdownEndTimeMs,
        windowTypeMenuProps = NoteWindowTypeMenuProps(
            windowTypeIcon = content.icon(),
            windowTypeLabel = content.contentDescription(),
            canMoveUpInWindowOrder = (shownWindowIndexById[window.id] ?: -1) > 0,
            canMoveDownInWindowOrder = (shownWindowIndexById[window.id] ?: -1).let { index ->
                index >= 0 && index < lastShownWindowIndex
            },
            controlPanelPlacement = profilePrefs.workspace.controlPanel.placement,
            onWindowArrangementModeClick = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
            },
            onSwitchBibleWindowWithPrevious = {
                onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id))
            },
            onSwitchBibleWindowWithNext = {
                onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id))
            },
            onWindowCloseClick = {
                onEvent(WorkspaceUiEvent.WindowClose(window.id))
            },
            onControlPanelPlacementClick = { placement ->
                onControlPanelPlacementChanged(onEvent, profilePrefs, placement)
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        appendSelectionToNote = appendSelectionToNote,
        onAppendSelectionToNoteConsumed = {
            onEvent(WorkspaceUiEvent.ClearPendingAppendSelectionToNote)
        },
        searchFocusLine = firstVisibleSearchLine,
        onSearchFocusConsumed = {
            clearPendingNotesSearchFocus(window, pendingNotesSearchFocus)
        },
        emptyNoteLineToEdit = emptyNoteLineToEdit,
        onEnterEditModeConsumed = {
            clearPendingNotesEnterEditMode(window, pendingNotesEnterEditMode)
        },
        actions = NoteWindowHostActions(
            onNotePathChange = { notePath ->
                onNotePathChanged(onEvent, window, notePath)
            },
            onNoteSearchSubmitted = { query, folderPath ->
                onNoteSearchSubmitted(onEvent, window, query, folderPath)
            },
            onNoteSearchTextChanged = { query ->
                onNoteSearchTextChanged(onEvent, window, query)
            },
            onWindowClose = { onEvent(WorkspaceUiEvent.WindowClose(window.id)) },
            onNoteFolderChanged = { folderPath ->
                onNoteFolderChanged(onEvent, folderPath)
            },
            onOverlayNoteWindowControls = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.NoteWindowControlButtons)
            },
            onOverlayNoteFormattingControls = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(WorkspaceOverlay.NoteFormattingControlButtons)
            },
            onOpenNotesSelect = {
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                pushOverlay(
                    WorkspaceOverlay.NotesSelect(
                        targetWindowId = window.id,
                        currentFolderPath = content.currentFolderPath,
                        currentNotePath = content.currentNotePath,
                    ),
                )
            },
            onNoteOpen = { folderPath ->
                onNoteOpen(onEvent, window, pushOverlay, content, folderPath)
            },
            onNoteProfileChanged = { updatedNoteContent ->
                onNoteProfileChanged(onEvent, profilePrefs, updatedNoteContent)
            },
            onNoteSelectionChanged = { selectedText, selectedCount ->
                onNoteSelectionChanged(onEvent, window, selectedText, selectedCount)
            },
            onNoteEditingEnabledChanged = { isEditing ->
                onNoteEditingEnabledChanged(window, notesEditingEnabledByWindowId, isEditing)
            },
            onRecognizedReferenceClicked = { reference ->
                onRecognizedReferenceClicked(onEvent, window, reference)
            },
            onModuleHtmlWordClick = { activation ->
                onModuleHtmlWordActivated(onEvent, window, activation)
            },
            moduleHtmlWordActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                tapAction = profilePrefs.bible.interaction.bibleWindowTapAction,
                lookupTappedAncillaryWindowWords =
                    profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
            ),
        ),
    )
}
