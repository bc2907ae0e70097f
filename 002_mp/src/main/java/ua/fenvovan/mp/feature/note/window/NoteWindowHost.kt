/*
 * Composes one notes window and keeps its two per-window view models in step with the host's
 * parameters. Effects keyed on the note path, the folder path, the profile and the pending
 * requests turn each change into editor and list events, and the commands both view models emit go
 * back out through actions. Whether the editor or the folder list fills the content depends only
 * on currentNotePath, while the title, sharing and sibling navigation wait until the editor
 * reports a loaded path. State remembered per windowId holds the folder's notes, the last Open
 * key, the countdown dialog step, the minutes left and the share dialog flag.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.note_share_as_file
import ua.fenvovan.mp.shared.generated.resources.note_share_as_text
import ua.fenvovan.mp.shared.generated.resources.note_share_title
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.NoteWindowFeatureDependencies
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotesSearchEngine
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.tts.TtsEngineDisplay
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.feature.note.browser.NoteListScreen
import ua.fenvovan.mp.feature.note.browser.NoteListUiCommand
import ua.fenvovan.mp.feature.note.browser.NoteListUiEvent
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownBanner
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownCancelConfirmDialog
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDialogKind
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownDurationDialog
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownMath
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownTypeDialog
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownUntilDialog
import ua.fenvovan.mp.feature.note.countdown.NotesCountdownWallClock
import ua.fenvovan.mp.feature.note.editor.NoteEditorScreen
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent
import ua.fenvovan.mp.feature.note.editor.toolbar.NoteFormattingToolbarBridge
import ua.fenvovan.mp.feature.note.editor.toolbar.NoteFormattingToolbarFromBridge

/**
 * One notes window: the open note in the editor, or the notes of the current folder when no note
 * is open, inside the window's control panel.
 */
@Composable
internal fun NoteWindowHost(
    dependencies: NoteWindowFeatureDependencies,
    windowId: String,
    currentFolderPath: String,
    currentNotePath: String?,
    notesModuleLanguage: String?,
    sourceBibleModuleAbbreviation: String,
    recognizeModuleAbbreviationsInReferences: Boolean,
    capitalizeSentences: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    isMaximized: Boolean,
    contentScaleFontScale: Int,
    contentScalePreviewFontScale: Int?,
    pinchChangesContentScale: Boolean,
    onContentScalePreviewFontScaleChange: (Int?) -> Unit,
    onContentScaleFontScaleChange: (Int) -> Unit,
    noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    noteFormattingControlButtonArrangement: NoteFormattingControlButtonArrangement,
    notesTemplateRelativePath: String?,
    profileNoteContent: NoteProfileContent,
    profileTtsContent: TtsProfileContent,
    dailyReadingCountdownText: String?,
    dailyReadingCountdownEndTimeMillis: Long,
    windowTypeMenuProps: NoteWindowTypeMenuProps?,
    appendSelectionToNote: AddSelectionToNoteRequest?,
    onAppendSelectionToNoteConsumed: () -> Unit,
    searchFocusLine: Int?,
    onSearchFocusConsumed: () -> Unit,
    emptyNoteLineToEdit: String?,
    onEnterEditModeConsumed: () -> Unit,
    actions: NoteWindowHostActions,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Both view models are remembered on dependencies and windowId, so recomposition reuses them
    // and a different window id gets its own pair; several effects and the disposal below are
    // keyed on these instances.
    val editorViewModel = remember(dependencies, windowId) { dependencies.editorViewModelForWindow(windowId) }
    val listViewModel = remember(dependencies, windowId) { dependencies.listViewModelForWindow(windowId) }
    val editorState by editorViewModel.state.collectAsState()
    val listState by listViewModel.state.collectAsState()
    // The note to re-enter edit mode in and the path the editor resolved, both set by its commands.
    val localEnterEditModeRelativePath = remember(windowId) { mutableStateOf("") }
    val resolvedPath = remember(windowId) { mutableStateOf<NotePath?>(null) }
    // The note and options of the last Open, so clearing a consumed request opens nothing again.
    val lastOpen = remember(windowId) { mutableStateOf<List<String?>>(emptyList()) }
    // Notes of the current folder, for first / previous / next / last.
    val folderNotes = remember(windowId) { mutableStateOf<List<NotePath>>(emptyList()) }
    // The daily reading countdown: its dialogs and the minutes left, refreshed every minute.
    val countdownDialog = remember(windowId) { mutableStateOf<NotesCountdownDialogKind?>(null) }
    // Set while the cancel confirmation is shown; its confirm and its dismiss both clear it again.
    val pendingCloseAfterCountdownConfirm = remember(windowId) { mutableStateOf(false) }
    // Null while no countdown runs and before the first refresh; the banner then shows 0.
    val countdownMinutesLeft = remember(windowId) { mutableStateOf<Long?>(null) }
    // An end time of 0 or below means no countdown, which is why cancelling reports an end time of
    // 0.
    val countdownActive = dailyReadingCountdownEndTimeMillis > 0L
    // The share button asks whether to share the note as text or as its file.
    val shareDialogVisible = remember(windowId) { mutableStateOf(false) }
    // The editor fills it; the window shows the toolbar while the editor asks for it.
    val formattingToolbarBridge = remember(windowId) { NoteFormattingToolbarBridge() }
    // Keyed on the end time, so a new or cleared countdown restarts the loop. countdownActive is
    // captured from the same composition, so within one run the loop either ticks every minute
    // until it is cancelled or never runs.
    LaunchedEffect(dailyReadingCountdownEndTimeMillis) {
        while (countdownActive) {
            countdownMinutesLeft.value =
                NotesCountdownMath.minutesLeft(dailyReadingCountdownEndTimeMillis, System.currentTimeMillis())
            delay(COUNTDOWN_REFRESH_MILLIS)
        }
        // Reached only when the effect starts with no countdown, because the loop condition cannot
        // change inside one run; an end time of 0, for example, clears the minutes at once.
        countdownMinutesLeft.value = null
    }

    // A pending edit-mode request and a pending search focus ride on the Open of the note.
    LaunchedEffect(currentNotePath, notesModuleLanguage, sourceBibleModuleAbbreviation, emptyNoteLineToEdit, searchFocusLine) {
        // A note named by a pending edit-mode request wins over the current note; with neither,
        // nothing is opened.
        val relativePath = emptyNoteLineToEdit ?: currentNotePath ?: return@LaunchedEffect
        val openKey = listOf(relativePath, notesModuleLanguage, sourceBibleModuleAbbreviation)
        // Only a plain reopen is deduplicated: a pending edit or search focus always sends Open,
        // even for the note already shown. When the host clears that request and the note,
        // language and module match the last Open, the rerun stops here.
        if (emptyNoteLineToEdit == null && searchFocusLine == null && lastOpen.value == openKey) return@LaunchedEffect
        lastOpen.value = openKey
        // A failed or throwing resolve still opens the note, using a path built straight from the
        // relative path.
        val path = runCatching { dependencies.noteRepository.resolveNotePath(relativePath) }.getOrNull()
            ?: NotePath(relativePath)
        editorViewModel.onEvent(
            NoteEditorUiEvent.Open(
                path = path,
                moduleLanguage = notesModuleLanguage ?: "en",
                moduleAbbreviation = sourceBibleModuleAbbreviation,
                recognizeModuleAbbreviations = recognizeModuleAbbreviationsInReferences,
                focusPlainTextOffset = searchFocusLine,
                enterEditMode = emptyNoteLineToEdit != null,
                focusEditor = emptyNoteLineToEdit != null,
            ),
        )
        // The consumed callbacks come after Open is sent, so a request is cleared only once it has
        // travelled with an Open.
        if (emptyNoteLineToEdit != null) onEnterEditModeConsumed()
        if (searchFocusLine != null) onSearchFocusConsumed()
    }
    // Bind comes before the listing, so the list view model follows the new folder even if listing
    // fails; a failure leaves folderNotes empty, which turns sibling navigation off.
    LaunchedEffect(currentFolderPath) {
        listViewModel.onEvent(NoteListUiEvent.Bind(currentFolderPath))
        // Only note entries are kept, in the repository's order; subfolders take no part in first,
        // previous, next and last.
        folderNotes.value = runCatching { dependencies.noteRepository.listEntries(currentFolderPath) }
            .getOrDefault(emptyList())
            .filterIsInstance<FolderOrNoteEntry.NoteEntry>()
            .map { it.path }
    }
    // Every new TTS profile is pushed to the editor, including the first one when the window
    // enters composition.
    LaunchedEffect(profileTtsContent) {
        editorViewModel.onEvent(NoteEditorUiEvent.SyncTtsPreferences(profileTtsContent))
    }
    // Selected text goes to the open note, or waits in the list for the note that gets opened.
    LaunchedEffect(appendSelectionToNote, editorState.path, editorState.isLoading) {
        // The path and loading keys let a request that arrives while the note is still loading be
        // delivered once loading ends.
        val request = appendSelectionToNote ?: return@LaunchedEffect
        // With no note requested, the text is parked in the list view model instead of being
        // dropped.
        if (currentNotePath == null) {
            listViewModel.onEvent(NoteListUiEvent.SetPendingAppend(request.plainText))
        } else if (editorState.path != null && !editorState.isLoading) {
            // insertAtCaret chooses insertion at the caret; otherwise the text is appended, with
            // addAfterEmptyLine passed through.
            editorViewModel.onEvent(
                if (request.insertAtCaret) {
                    NoteEditorUiEvent.InsertTextAtCaret(request.plainText)
                } else {
                    NoteEditorUiEvent.AppendText(request.plainText, request.addAfterEmptyLine)
                },
            )
        } else {
            // While the requested note is still loading, the request stays unconsumed; the later
            // change of path or loading flag reruns this effect and delivers it.
            return@LaunchedEffect
        }
        // Reached only after the text went to the list or to the editor.
        onAppendSelectionToNoteConsumed()
    }
    // The collector gets the two local holders so editor commands can set them; collection lasts
    // as long as this view model instance.
    LaunchedEffect(editorViewModel) {
        editorViewModel.commands.collect(
            NoteEditorCommandCollector(editorViewModel, actions, localEnterEditModeRelativePath, resolvedPath),
        )
    }
    // List commands are only forwarded; the folder or note chosen comes back to this window
    // through its parameters.
    LaunchedEffect(listViewModel) {
        listViewModel.commands.collect { command ->
            when (command) {
                is NoteListUiCommand.OpenFolder -> actions.onFolderChanged(command.folderRelativePath)
                is NoteListUiCommand.OpenNote ->
                    actions.onNoteOpened(command.path.normalizedRelativePath, command.folderRelativePath)
            }
        }
    }
    // Editing counts as available only with a loaded note that is not read-only, and it is
    // reported again whenever either changes.
    LaunchedEffect(editorState.isReadOnly, editorState.path) {
        actions.onEditingAvailabilityChanged(editorState.path != null && !editorState.isReadOnly)
    }
    // Runs when the window leaves composition or its editor view model changes; the two disposal
    // helpers run in this order.
    DisposableEffect(editorViewModel) {
        onDispose {
            EditorCloseOnDispose(editorViewModel).dispose()
            EditingAvailabilityOnDispose(actions).dispose()
        }
    }

    // Both paths are required, so between choosing a note and its load the title shows the folder
    // and sharing stays off.
    val hasOpenNote = currentNotePath != null && editorState.path != null
    // This is -1 when nothing is loaded or the loaded note is not among the listed notes. With
    // three notes and the second open (index 1), previous and next are both enabled; with the
    // third open, only previous is.
    val openIndex = folderNotes.value.indexOfFirst { it.normalizedRelativePath == editorState.path?.normalizedRelativePath }
    // An index outside the list does nothing, so previous on the first note (index -1), or first
    // and last in an empty folder, are harmless. The open note is saved before the host is asked
    // to switch.
    fun openSibling(index: Int) {
        val path = folderNotes.value.getOrNull(index) ?: return
        editorViewModel.onEvent(NoteEditorUiEvent.SaveNow)
        actions.onNoteOpened(path.normalizedRelativePath, path.parentFolderRelativePath)
    }
    // The title is the loaded note's title, or otherwise the folder path.
    NoteWindowScreen(
        title = if (hasOpenNote) editorState.title else currentFolderPath,
        hasOpenNote = hasOpenNote,
        isBrowsingNotes = currentNotePath == null,
        canNavigatePrevious = hasOpenNote && openIndex > 0,
        canNavigateNext = hasOpenNote && openIndex >= 0 && openIndex < folderNotes.value.lastIndex,
        isReadOnly = editorState.isReadOnly,
        controlPanelPlacement = controlPanelPlacement,
        controlButtonArrangement = noteWindowControlButtonArrangement,
        windowTypeMenuProps = windowTypeMenuProps,
        onControlButtonsConfigure = actions.onControlButtonsConfigure,
        onControlButtonClick = { id ->
            when (id) {
                "read_only" -> editorViewModel.onEvent(NoteEditorUiEvent.ToggleReadOnly)
                "open" -> actions.onOpenNotesSelect()
                "format" -> editorViewModel.onEvent(NoteEditorUiEvent.SetHtmlFormat(!editorState.isHtml, editorState.content))
                "maximize_window" -> actions.onMaximizeRequested(windowId)
                "first" -> openSibling(0)
                "previous" -> openSibling(openIndex - 1)
                "next" -> openSibling(openIndex + 1)
                "last" -> openSibling(folderNotes.value.lastIndex)
                "show_search" -> actions.onOpenNotesSearch("")
                "share" -> shareDialogVisible.value = true
                "tts" -> editorViewModel.onEvent(NoteEditorUiEvent.ToggleTts)
                "show_countdown" -> if (countdownActive) {
                    // Whether the running countdown needs a confirmation is decided inside
                    // requestHideCountdown.
                    requestHideCountdown(
                        countdownActive,
                        countdownMinutesLeft,
                        actions,
                        countdownDialog,
                        pendingCloseAfterCountdownConfirm,
                    )
                } else {
                    // With no countdown, the button starts the setup dialogs at the type choice.
                    countdownDialog.value = NotesCountdownDialogKind.TYPE
                }
                "spell_check" -> actions.onNoteProfileChanged(
                    profileNoteContent.copy(spellCheckingNotes = !profileNoteContent.spellCheckingNotes),
                )
            }
        },
        onTitleMenuAction = { action ->
            // Creating, renaming, moving and deleting happen in the notes selection.
            when (action) {
                // Every title-menu action leads to the same place: the notes selection.
                NotesTitleMenuAction.OPEN,
                NotesTitleMenuAction.CREATE,
                NotesTitleMenuAction.CREATE_FOLDER,
                NotesTitleMenuAction.RENAME,
                NotesTitleMenuAction.MOVE,
                NotesTitleMenuAction.DELETE,
                -> actions.onOpenNotesSelect()
            }
        },
        onCloseWindow = actions.onCloseWindow,
        modifier = modifier,
        isMaximized = isMaximized,
        isHtmlFormat = editorState.isHtml,
        canShare = hasOpenNote,
        spellCheckingEnabled = profileNoteContent.spellCheckingNotes,
        ttsSpeaking = editorState.ttsSpeaking,
        ttsAvailable = editorState.ttsAvailable,
        ttsLanguageSummary = editorState.ttsEffectiveLanguageTag,
        ttsEngineName = TtsEngineDisplay.engineLabel(
            editorState.ttsEngineVoiceSubmenu.selectedEngineId,
            editorState.ttsEngineVoiceSubmenu.engines,
            "",
        ),
        ttsVoiceName = TtsEngineDisplay.voiceLabel(
            editorState.ttsEngineVoiceSubmenu.selectedVoiceId,
            editorState.ttsEngineVoiceSubmenu.voices,
            "",
        ),
        ttsSubmenuData = editorState.ttsEngineVoiceSubmenu,
        onRestartTtsFromBeginning = { editorViewModel.onEvent(NoteEditorUiEvent.RestartTtsFromBeginning) },
        onPrepareTtsSubmenuData = { editorViewModel.onEvent(NoteEditorUiEvent.PrepareTtsEngineVoiceSubmenu) },
        onSelectTtsEngine = { editorViewModel.onEvent(NoteEditorUiEvent.SelectTtsEngine(it)) },
        onSelectTtsVoice = { editorViewModel.onEvent(NoteEditorUiEvent.SelectTtsVoice(it)) },
        formattingToolbar = if (formattingToolbarBridge.visible) {
            { NoteFormattingToolbarFromBridge(formattingToolbarBridge) }
        } else {
            // Null hides the formatting toolbar; it appears only while the editor has set the
            // bridge visible.
            null
        },
        countdownBanner = if (countdownActive) {
            {
                // Before the first refresh sets the minutes, the banner shows 0; closing follows
                // the same path as the control button.
                NotesCountdownBanner(
                    info = dailyReadingCountdownText.orEmpty(),
                    minutesLeft = countdownMinutesLeft.value ?: 0L,
                    onCloseClick = {
                        requestHideCountdown(
                            countdownActive,
                            countdownMinutesLeft,
                            actions,
                            countdownDialog,
                            pendingCloseAfterCountdownConfirm,
                        )
                    },
                )
            }
        } else {
            // Null hides the banner while no countdown runs.
            null
        },
    ) {
        // The content follows currentNotePath alone, so the editor shows even before its note
        // finishes loading.
        if (currentNotePath == null) {
            NoteListScreen(
                state = listState,
                onEvent = listViewModel::onEvent,
            )
        } else {
            // The content-scale preview is cleared before the final percentage is committed, so
            // the preview value does not outlive the pinch.
            NoteEditorScreen(
                state = editorState,
                onEvent = editorViewModel::onEvent,
                parseDispatcher = dependencies.dispatcherProvider.default,
                isMaximized = isMaximized,
                contentScalePercentage = contentScaleFontScale,
                contentScalePreviewPercentage = contentScalePreviewFontScale,
                pinchChangesContentScale = pinchChangesContentScale,
                onContentScalePreviewChanged = onContentScalePreviewFontScaleChange,
                onContentScaleCommitted = { percentage ->
                    onContentScalePreviewFontScaleChange(null)
                    onContentScaleFontScaleChange(percentage)
                },
                formattingControlArrangement = noteFormattingControlButtonArrangement,
                showSystemSelectionMenu = profileNoteContent.showSystemSelectionMenuInHtmlNotes,
                spellCheckingEnabled = profileNoteContent.spellCheckingNotes,
                capitalizeSentences = capitalizeSentences,
                onToggleSystemSelectionMenu = {
                    actions.onNoteProfileChanged(
                        profileNoteContent.copy(
                            showSystemSelectionMenuInHtmlNotes = !profileNoteContent.showSystemSelectionMenuInHtmlNotes,
                        ),
                    )
                },
                onFormattingButtonsConfigure = actions.onFormattingButtonsConfigure,
                controlPanelPlacement = controlPanelPlacement,
                formattingToolbarBridge = formattingToolbarBridge,
                recognizeBibleReferences = dependencies.recognizeBibleReferences,
                onBibleReferenceActivated = actions.onBibleReferenceActivated,
                wordActivationMode = actions.wordActivationMode,
                onWordActivated = actions.onWordActivated,
                ttsHighlightPlainTextRange = editorState.ttsHighlightPlainTextRange,
            )
        }
    }

    // The dialog steps run as follows: TYPE leads to UNTIL or DURATION, and each of those starts
    // the countdown. CONFIRM_CANCEL comes from requestHideCountdown. Every dismiss sets the step
    // to null, which shows nothing.
    when (countdownDialog.value) {
        NotesCountdownDialogKind.TYPE -> NotesCountdownTypeDialog(
            onUntil = { countdownDialog.value = NotesCountdownDialogKind.UNTIL },
            onDuration = { countdownDialog.value = NotesCountdownDialogKind.DURATION },
            onDismiss = { countdownDialog.value = null },
        )
        NotesCountdownDialogKind.UNTIL -> {
            // The initial time comes from the local clock now and the profile's remembered
            // countdown minutes.
            val (nowHour, nowMinute) = NotesCountdownWallClock.localHourMinute(System.currentTimeMillis())
            val (initialHour, initialMinute) = NotesCountdownMath.initialUntilHourMinute(
                nowHour,
                nowMinute,
                profileNoteContent.notesCountdownMinutes,
            )
            NotesCountdownUntilDialog(
                initialHour = initialHour,
                initialMinute = initialMinute,
                onStart = { hour, minute ->
                    val nowMs = System.currentTimeMillis()
                    var endMs = NotesCountdownWallClock.epochMsTodayAt(hour, minute, nowMs)
                    // A time already past today means the same time tomorrow.
                    if (endMs <= nowMs) endMs += MILLIS_PER_DAY
                    scope.launch {
                        // With 18:00 now and 07:30 picked, today's 07:30 has already passed. The
                        // end therefore moves to 07:30 tomorrow, and the minutes between now and
                        // then, thirteen and a half hours, are passed on.
                        noteWindowHostCountdownUntil(
                            hour,
                            minute,
                            NotesCountdownMath.durationMinutesBetween(nowMs, endMs),
                            actions,
                            profileNoteContent,
                            countdownDialog,
                        )
                    }
                },
                onDismiss = { countdownDialog.value = null },
            )
        }
        NotesCountdownDialogKind.DURATION -> {
            // The duration dialog opens on the remembered minutes, split into hours and minutes.
            val (initialHours, initialMinutes) =
                NotesCountdownMath.durationHoursAndMinutes(profileNoteContent.notesCountdownMinutes)
            NotesCountdownDurationDialog(
                initialHours = initialHours,
                initialMinutes = initialMinutes,
                onStart = { hours, minutes ->
                    scope.launch {
                        // Hours and minutes become one minute count; 1 h 30, for example, gives
                        // 90.
                        noteWindowHostCountdownDuration(hours * 60 + minutes, actions, profileNoteContent, countdownDialog)
                    }
                },
                onDismiss = { countdownDialog.value = null },
            )
        }
        // Confirming clears the local minutes and reports an empty text with end time 0, which
        // makes the countdown inactive on the next composition.
        NotesCountdownDialogKind.CONFIRM_CANCEL -> NotesCountdownCancelConfirmDialog(
            onConfirm = {
                countdownDialog.value = null
                pendingCloseAfterCountdownConfirm.value = false
                countdownMinutesLeft.value = null
                actions.onCountdownChanged("", 0L)
            },
            onDismiss = {
                countdownDialog.value = null
                pendingCloseAfterCountdownConfirm.value = false
            },
        )
        // Null shows no dialog.
        null -> Unit
    }
    val sharedNotePath = editorState.path
    // The dialog needs both the flag and a loaded note path; without a path it is not shown.
    if (shareDialogVisible.value && sharedNotePath != null) {
        // For the file share, the note's title is passed both as the subject and as the body.
        NoteShareDialog(
            onShareAsText = ShareNoteAsTextAction(scope, shareDialogVisible, editorViewModel, dependencies, editorState.title),
            onShareAsFile = ShareNoteAsFileAction(
                scope, shareDialogVisible, editorViewModel, sharedNotePath, dependencies, editorState.title, editorState.title,
            ),
            onDismiss = { shareDialogVisible.value = false },
        )
    }
}

// The two ways to share a note: its text, or its file.
@Composable
private fun NoteShareDialog(
    onShareAsText: () -> Unit,
    onShareAsFile: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Sharing as text sits in the confirm slot and sharing as a file in the dismiss slot. Both use
    // the same secondary button style, and tapping outside calls onDismiss.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SecondaryActionButton(onClick = onShareAsText) {
                Text(text = stringResource(Res.string.note_share_as_text))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onShareAsFile) {
                Text(text = stringResource(Res.string.note_share_as_file))
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StandardDialogTitle(
                    text = stringResource(Res.string.note_share_title),
                    modifier = Modifier.weight(1f),
                    false,
                )
                // The title row has its own close button, which dismisses just like a tap outside.
                TaskDialogCloseIconButton(onClick = onDismiss)
            }
        },
    )
}

/**
 * One minute, the granularity of the minutes shown as left.
 */
private const val COUNTDOWN_REFRESH_MILLIS = 60_000L

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, added to roll an until-time that has passed over to the
 * next day.
 */
private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L
