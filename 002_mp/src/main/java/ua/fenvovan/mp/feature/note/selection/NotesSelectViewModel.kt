/*
 * Drives a note-picker screen. It takes UI events through onEvent, keeps one immutable
 * NotesSelectUiState in a MutableStateFlow, and sends one-shot commands (open a note, dismiss,
 * save the profile) through a buffered channel. Typical flow: an event changes state on the main
 * scope, then reload lists the folder on the io dispatcher and switches back to main to set items
 * and navigation flags, and loadPreview reads the current note. Each Job field holds the latest
 * task of its kind, and a new one cancels the old. The noteProfile copy is mirrored into state,
 * and user-made profile changes are sent out through emitProfile.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.ui.text.AnnotatedString
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent

/**
 * The default scope uses a SupervisorJob on the main dispatcher, so a failing child coroutine does
 * not cancel its siblings. nowIsoDate keeps the part of the UTC ISO-8601 instant string before
 * 'T', which is the calendar date. nowMillis feeds double-tap timing. Both clocks can be passed in
 * by the caller.
 */
@Suppress("TooManyFunctions")
class NotesSelectViewModel(
    internal val repository: NoteRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.main),
    private val nowIsoDate: () -> String = {
        Clock.System.now().toString().substringBefore('T')
    },
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {

    // All writes go through updateState; the UI sees only the read-only state view below.
    internal val stateFlow = MutableStateFlow(NotesSelectUiState())
    val state: StateFlow<NotesSelectUiState> = stateFlow.asStateFlow()

    // Buffered, and written only with trySend, so senders never suspend. receiveAsFlow hands each
    // command to a single collector, not to all of them.
    internal val commandsChannel = Channel<NotesSelectUiCommand>(Channel.BUFFERED)
    val commands: Flow<NotesSelectUiCommand> = commandsChannel.receiveAsFlow()

    // This is the working copy of the profile. Setting changes are applied here first and then
    // pushed out with emitProfile.
    internal var noteProfile = NoteProfileContent.DEFAULT
    // Holds the folder-listing task; a new reload cancels it, so a slow earlier listing cannot
    // overwrite a newer one.
    private var loadJob: Job? = null
    // Holds the debounce timer for the main filter; cancelled on every keystroke.
    private var filterJob: Job? = null
    // Holds the preview read; cancelled whenever another note becomes current.
    private var previewJob: Job? = null
    private var moveLoadJob: Job? = null
    private var moveFilterJob: Job? = null
    // Holds the "name already exists" check for the open name prompt.
    private var nameCheckJob: Job? = null
    // Holds the last tap's list index and time, used to detect a double tap on the same row.
    private var lastTap: TapInfo? = null

    // Expected to be called on the main thread, because several branches read and replace Job
    // fields without synchronisation.
    fun onEvent(event: NotesSelectUiEvent) {
        when (event) {
            is NotesSelectUiEvent.Open -> open(event)
            is NotesSelectUiEvent.NoteProfileChanged -> {
                // Read before noteProfile is overwritten, so a folder reload happens only when the
                // nested-notes flag really changes.
                val previousShowNested = noteProfile.showNestedNotesWhenSelecting
                noteProfile = event.noteProfile
                updateState {
                    it.copy(
                        showNested = event.noteProfile.showNestedNotesWhenSelecting,
                        listAreaPercentage = event.noteProfile.notesSelectListAreaPercentage,
                        templateRelativePath = event.noteProfile.notesTemplateRelativePath,
                        isCurrentTemplate = isCurrentTemplate(
                            currentNoteRelativePath = it.currentNoteRelativePath,
                            templateRelativePath = event.noteProfile.notesTemplateRelativePath,
                        ),
                    )
                }
                // A change in nesting changes which items are listed, so selection indices would
                // no longer match; the selection is therefore cleared.
                if (previousShowNested != event.noteProfile.showNestedNotesWhenSelecting) {
                    reload(clearSelection = true)
                }
                // The template path may have changed, so whether it can be shown is checked again.
                refreshCanShowTemplate()
            }

            is NotesSelectUiEvent.FilterTextChanged -> {
                // The filter text is written to state at once, but listing waits. Each keystroke
                // cancels the pending job, so typing "abc" quickly gives one reload 700 ms after
                // the "c". reload reads filterText from state when it runs.
                updateState { it.copy(filterText = event.text) }
                filterJob?.cancel()
                filterJob = scope.launch {
                    delay(FILTER_DEBOUNCE_MS)
                    reload()
                }
            }

            is NotesSelectUiEvent.ShowNestedChanged -> {
                // This is a user change, unlike NoteProfileChanged, so the new profile is also
                // emitted.
                noteProfile = noteProfile.copy(showNestedNotesWhenSelecting = event.showNested)
                updateState { it.copy(showNested = event.showNested) }
                emitProfile()
                reload(clearSelection = true)
            }

            is NotesSelectUiEvent.ListAreaPercentageChanged -> {
                // Dragging updates only the UI value, clamped to 15..80 (for example 90 → 80). The
                // profile is not touched until CommitListAreaPercentage.
                val percentage = event.percentage.coerceIn(15f, 80f)
                updateState {
                    it.copy(listAreaPercentage = percentage)
                }
            }

            NotesSelectUiEvent.CommitListAreaPercentage -> {
                // Clamped again because the state value could come from a profile that was not
                // clamped.
                val percentage = stateFlow.value.listAreaPercentage.coerceIn(15f, 80f)
                noteProfile = noteProfile.copy(notesSelectListAreaPercentage = percentage)
                updateState { it.copy(listAreaPercentage = percentage) }
                emitProfile()
            }

            // Resetting writes 50 straight to the profile and emits it, without waiting for a
            // commit.
            NotesSelectUiEvent.ResetListAreaPercentage -> {
                noteProfile = noteProfile.copy(
                    notesSelectListAreaPercentage = 50f,
                )
                updateState {
                    it.copy(listAreaPercentage = 50f)
                }
                emitProfile()
            }

            NotesSelectUiEvent.NavigateUp -> navigateUp()
            is NotesSelectUiEvent.ItemClicked -> onItemClicked(event.index)
            is NotesSelectUiEvent.ItemLongPressed -> onItemLongPressed(event.index)
            NotesSelectUiEvent.NavigateFirst -> navigateNotes(NavigateTarget.FIRST)
            NotesSelectUiEvent.NavigatePrevious -> navigateNotes(NavigateTarget.PREVIOUS)
            NotesSelectUiEvent.NavigateNext -> navigateNotes(NavigateTarget.NEXT)
            NotesSelectUiEvent.NavigateLast -> navigateNotes(NavigateTarget.LAST)

            NotesSelectUiEvent.StartCreateNote -> startCreateNote()
            NotesSelectUiEvent.ConfirmOpen -> confirmOpen()

            NotesSelectUiEvent.ExitSelection -> clearSelection()
            NotesSelectUiEvent.StartRenameSelected -> startRenameSelected()
            NotesSelectUiEvent.StartMoveSelected -> startMoveSelected()
            NotesSelectUiEvent.RequestDeleteSelected -> requestDeleteSelected()
            NotesSelectUiEvent.ConfirmDeleteSelected -> confirmDeleteSelected()
            NotesSelectUiEvent.DismissDeleteConfirm ->
                updateState { it.copy(deleteConfirm = null) }

            is NotesSelectUiEvent.NameDraftChanged -> {
                // Ignored when no name prompt is open.
                updateState { state ->
                    val prompt = state.namePrompt ?: return@updateState state
                    state.copy(namePrompt = prompt.withDraft(event.name))
                }
                // Every edit starts a new existence check for the draft name.
                refreshNameTaken()
            }

            NotesSelectUiEvent.ConfirmNamePrompt -> confirmNamePrompt()
            NotesSelectUiEvent.DismissNamePrompt -> {
                // Cancels the pending existence check along with closing the prompt.
                nameCheckJob?.cancel()
                updateState { it.copy(namePrompt = null) }
            }

            is NotesSelectUiEvent.MoveFilterChanged -> {
                // Same debounce as the main filter, but it reloads the move dialog's folder list
                // and does nothing if the dialog is closed.
                updateState { state ->
                    val dialog = state.moveDialog ?: return@updateState state
                    state.copy(moveDialog = dialog.copy(filterText = event.text))
                }
                moveFilterJob?.cancel()
                moveFilterJob = scope.launch {
                    delay(FILTER_DEBOUNCE_MS)
                    reloadMoveFolders()
                }
            }

            is NotesSelectUiEvent.MoveFolderClicked ->
                onMoveFolderClicked(event.folderRelativePath)

            NotesSelectUiEvent.MoveNavigateUp -> navigateMoveUp()
            NotesSelectUiEvent.ConfirmMove -> confirmMove()
            // Both move-dialog jobs are cancelled so a late result has no dialog to update.
            NotesSelectUiEvent.DismissMoveDialog -> {
                moveLoadJob?.cancel()
                moveFilterJob?.cancel()
                updateState { it.copy(moveDialog = null) }
            }

            NotesSelectUiEvent.DismissMoveConflict ->
                updateState { it.copy(moveConflictPaths = emptyList()) }

            // Opening the menu checks the template again, so its "show template" entry reflects
            // the current note files.
            NotesSelectUiEvent.OverflowMenuExpanded -> {
                updateState { it.copy(overflowMenuExpanded = true) }
                refreshCanShowTemplate()
            }

            NotesSelectUiEvent.OverflowMenuDismissed ->
                updateState { it.copy(overflowMenuExpanded = false) }

            // updateState returns Unit; also runs refreshNameTaken after the prompt is in state,
            // since the check reads the prompt from there.
            NotesSelectUiEvent.StartCreateFolder ->
                updateState {
                    it.copy(
                        overflowMenuExpanded = false,
                        namePrompt = NotesSelectNamePrompt.CreateFolder(),
                    )
                }.also { refreshNameTaken() }

            NotesSelectUiEvent.ToggleUseAsTemplate -> toggleTemplate()
            NotesSelectUiEvent.ShowTemplate -> showTemplate()
            // Dismissal goes through the command channel, like other navigation.
            NotesSelectUiEvent.Close ->
                commandsChannel.trySend(NotesSelectUiCommand.Dismiss)
        }
    }

    // Replaces the whole state, so filter, selection, dialogs and errors from an earlier session
    // are dropped. A blank current path after normalising counts as no current note.
    private fun open(event: NotesSelectUiEvent.Open) {
        noteProfile = event.noteProfile
        val folder = NotePaths.normalizeRelative(event.folderRelativePath)
        val current = event.currentNoteRelativePath
            ?.let(NotePaths::normalizeRelative)
            ?.takeIf { it.isNotEmpty() }
        updateState {
            NotesSelectUiState(
                folderRelativePath = folder,
                showNested = event.noteProfile.showNestedNotesWhenSelecting,
                listAreaPercentage = event.noteProfile.notesSelectListAreaPercentage,
                currentNoteRelativePath = current,
                templateRelativePath = event.noteProfile.notesTemplateRelativePath,
                isCurrentTemplate = isCurrentTemplate(current, event.noteProfile.notesTemplateRelativePath),
                isLoading = true,
            )
        }
        // Passing the current path lets reload keep it selected and preview it once the folder is
        // listed.
        reload(requestedPathToShow = current)
        refreshCanShowTemplate()
    }

    // Folder, filter and nesting are read from state now, not when the job runs. The previous load
    // is cancelled, so only the latest call's result reaches state.
    internal fun reload(requestedPathToShow: String? = null, clearSelection: Boolean = false) {
        val folder = stateFlow.value.folderRelativePath
        val filterText = stateFlow.value.filterText
        val showNested = stateFlow.value.showNested
        loadJob?.cancel()
        loadJob = scope.launch(dispatcherProvider.io) {
            runCatching {
                NotesSelectEnumeration.enumerate(folder, showNested, filterText, repository::listEntries)
            }.onSuccess { result ->
                val items = result.items
                // Switches back to main before touching state and loadPreview, which replaces
                // previewJob.
                withContext(dispatcherProvider.main) {
                    // A requested path wins over the previous current note; see
                    // resolveCurrentAfterReload.
                    val current = resolveCurrentAfterReload(
                        requestedPathToShow,
                        items,
                        stateFlow.value.currentNoteRelativePath,
                    )
                    updateState { state ->
                        state.copy(
                            items = items,
                            matchingNotesCount = result.matchingNotesCount,
                            totalNotesCount = result.totalNotesCount,
                            currentNoteRelativePath = current,
                            selectedRelativePaths = if (clearSelection) emptySet() else state.selectedRelativePaths,
                            isCurrentTemplate = isCurrentTemplate(current, state.templateRelativePath),
                            isLoading = false,
                        ).withNavigationFlags()
                    }
                    // Also clears the preview when the current note disappeared from the list.
                    loadPreview(current)
                }
            }.onFailure { e ->
                withContext(dispatcherProvider.main) {
                    // The listed items stay as they were; only the spinner stops and the error is
                    // shown.
                    updateState { it.copy(isLoading = false, errorMessage = e.message ?: "Cannot load notes") }
                }
            }
        }
    }

    // Keeps the requested (or previous) note current only while it is still listed as a note.
    internal fun resolveCurrentAfterReload(
        requestedPathToShow: String?,
        items: List<NotesSelectListItem>,
        previousCurrent: String?,
    ): String? {
        // A requested path replaces the previous one outright: if "a/x" is requested but not
        // listed, the result is null, even if the previous current note is still listed. With no
        // requested or previous path the result is null.
        val preferred = requestedPathToShow ?: previousCurrent ?: return null
        return preferred.takeIf { path ->
            items.any { it.entry is FolderOrNoteEntry.NoteEntry && it.entry.relativePath == path }
        }
    }

    // The previous read is cancelled, so stepping quickly through notes fills the preview only for
    // the last one.
    internal fun loadPreview(currentRelativePath: String?) {
        previewJob?.cancel()
        // With no current note, the preview is emptied and opening is disabled.
        if (currentRelativePath.isNullOrBlank()) {
            updateState {
                it.copy(
                    previewPathLabel = "",
                    previewContent = "",
                    previewIsHtml = false,
                    previewText = AnnotatedString(""),
                    canOpen = false,
                ).withNavigationFlags()
            }
            return
        }
        previewJob = scope.launch {
            runCatching {
                // An unresolvable path throws here, which leads to the failure branch.
                val path = requireNotNull(repository.resolveNotePath(currentRelativePath))
                // A note that reads as null is previewed as empty text, not as a failure.
                val content = repository.readNote(path)?.content ?: ""
                // Building the styled preview runs on the default dispatcher, keeping that work
                // off main.
                val text = withContext(dispatcherProvider.default) {
                    previewText(content, path)
                }
                // All three values are bundled so the state update happens in one step after every
                // read has succeeded.
                Triple(path, content, text)
            }.onSuccess { (path, content, text) ->
                updateState {
                    it.copy(
                        previewPathLabel = path.normalizedRelativePath,
                        previewContent = content,
                        previewIsHtml = path.isHtml,
                        previewText = text,
                        canOpen = true,
                        isCurrentTemplate = isCurrentTemplate(
                            path.normalizedRelativePath,
                            it.templateRelativePath,
                        ),
                    ).withNavigationFlags()
                }
            }.onFailure {
                // Keeps the requested path as the label so the user sees which note failed, but
                // disables opening it.
                updateState {
                    it.copy(
                        previewPathLabel = currentRelativePath,
                        previewContent = "",
                        previewIsHtml = false,
                        previewText = AnnotatedString(""),
                        canOpen = false,
                    ).withNavigationFlags()
                }
            }
        }
    }

    // The tap is recorded before the selection-mode branch, so taps in selection mode also count
    // toward the double-tap window.
    private fun onItemClicked(index: Int) {
        val state = stateFlow.value
        val item = state.items.getOrNull(index) ?: return
        val now = nowMillis()
        val lastTap = lastTap
        // Both taps must be on the same index within 300 ms. A tap on row 3 at 1000 ms, then on
        // row 3 at 1250 ms, is a double tap; at 1400 ms it is not. lastTap moves on every tap, so
        // a third quick tap also counts as a double tap.
        val doubleTap = lastTap != null &&
            lastTap.index == index &&
            now - lastTap.timeMs <= DOUBLE_TAP_TIMEOUT_MS
        this.lastTap = TapInfo(index, now)

        // In selection mode a tap only toggles membership and never navigates or opens.
        if (state.selectionMode) {
            toggleSelection(item.entry.relativePath)
            return
        }
        when (val entry = item.entry) {
            is FolderOrNoteEntry.Folder -> {
                // Enters the folder; reload is not asked to clear the selection.
                updateState { it.copy(folderRelativePath = entry.relativePath, isLoading = true) }
                reload()
            }

            is FolderOrNoteEntry.NoteEntry -> {
                // The first tap of the pair has already made this note current and started its
                // preview.
                if (doubleTap) {
                    // A note that cannot be resolved is skipped without an error message.
                    scope.launch {
                        runCatching { requireNotNull(repository.resolveNotePath(entry.relativePath)) }
                            .onSuccess { opened ->
                                commandsChannel.trySend(
                                    NotesSelectUiCommand.OpenNote(
                                        path = opened,
                                        folderRelativePath = opened.parentFolderRelativePath,
                                    ),
                                )
                            }
                    }
                } else {
                    // The flags are recomputed first, then isCurrentTemplate is set for the new
                    // current note.
                    updateState {
                        it.copy(
                            currentNoteRelativePath = entry.relativePath,
                        ).withNavigationFlags().copy(
                            isCurrentTemplate = isCurrentTemplate(
                                entry.relativePath,
                                it.templateRelativePath,
                            ),
                        )
                    }
                    loadPreview(entry.relativePath)
                }
            }
        }
    }

    // An empty selection starts with the pressed item. Otherwise, with selected indices {2,3}:
    // pressing 6 adds 4,5,6; pressing 0 adds 0,1; pressing 3 removes it. With {1,4}, pressing 2
    // adds 2.
    private fun onItemLongPressed(index: Int) {
        val state = stateFlow.value
        val item = state.items.getOrNull(index) ?: return
        val selected = state.selectedRelativePaths.toMutableSet()
        if (selected.isEmpty()) {
            selected.add(item.entry.relativePath)
        } else {
            // Extend the selection up to the pressed item, or toggle it when inside the selected range.
            val selectedIndices = state.items.mapIndexedNotNull { itemIndex, listItem ->
                itemIndex.takeIf { listItem.entry.relativePath in selected }
            }
            // Selected paths may not be in the current list (for example after filtering). Then
            // both bounds fall back to index, and the press only toggles that item.
            val minSelected = selectedIndices.minOrNull() ?: index
            val maxSelected = selectedIndices.maxOrNull() ?: index
            when {
                index < minSelected -> for (i in index until minSelected) {
                    selected.add(state.items[i].entry.relativePath)
                }

                index > maxSelected -> for (i in (maxSelected + 1)..index) {
                    selected.add(state.items[i].entry.relativePath)
                }

                item.entry.relativePath in selected -> selected.remove(item.entry.relativePath)
                else -> selected.add(item.entry.relativePath)
            }
        }
        updateState { it.copy(selectedRelativePaths = selected) }
    }

    private fun toggleSelection(relativePath: String) {
        updateState { state ->
            val next = state.selectedRelativePaths.toMutableSet()
            // Set.add returns false when the path is already present, so that case removes it
            // instead.
            if (!next.add(relativePath)) next.remove(relativePath)
            state.copy(selectedRelativePaths = next)
        }
    }

    private fun clearSelection() {
        updateState { it.copy(selectedRelativePaths = emptySet()) }
    }

    // At the root (empty path) there is no parent, so nothing happens.
    private fun navigateUp() {
        val folder = stateFlow.value.folderRelativePath
        if (folder.isEmpty()) return
        updateState {
            it.copy(folderRelativePath = NotePaths.parentFolderRelativePath(folder), isLoading = true)
        }
        // Leaving a folder clears the selection, unlike entering one.
        reload(clearSelection = true)
    }

    // Steps only between notes and skips folders. Items [Folder, Note, Folder, Note, Note] give
    // noteIndexes [1,3,4]. If list index 3 is current, its position is 1, so PREVIOUS goes to 1
    // and NEXT goes to 4.
    private fun navigateNotes(target: NavigateTarget) {
        val state = stateFlow.value
        val noteIndexes = state.items.mapIndexedNotNull { index, item ->
            index.takeIf { item.entry is FolderOrNoteEntry.NoteEntry }
        }
        // With no notes listed, no target exists.
        if (noteIndexes.isEmpty()) return
        val currentListIndex = state.items.indexOfFirst {
            it.entry.relativePath == state.currentNoteRelativePath
        }
        // This is -1 when the current path is absent or is a folder; PREVIOUS and NEXT then do
        // nothing, but FIRST and LAST still jump.
        val currentNotePosition = noteIndexes.indexOf(currentListIndex)
        val nextListIndex = when (target) {
            NavigateTarget.FIRST -> noteIndexes.first()
            NavigateTarget.PREVIOUS -> {
                // Already on the first note, or no current note.
                if (currentNotePosition <= 0) return
                noteIndexes[currentNotePosition - 1]
            }

            NavigateTarget.NEXT -> {
                // 0..<lastIndex excludes the last position, so NEXT stops at the last note and
                // also when there is no current note (-1).
                if (currentNotePosition !in 0..<noteIndexes.lastIndex) return
                noteIndexes[currentNotePosition + 1]
            }

            NavigateTarget.LAST -> noteIndexes.last()
        }
        // The index always comes from noteIndexes, so the target is a note entry.
        val path = state.items[nextListIndex].entry.relativePath
        updateState { it.copy(currentNoteRelativePath = path).withNavigationFlags() }
        loadPreview(path)
    }

    private fun startCreateNote() {
        // The draft starts as the date from nowIsoDate.
        updateState { it.copy(namePrompt = NotesSelectNamePrompt.CreateNote(nowIsoDate())) }
        refreshNameTaken()
    }

    private fun confirmOpen() {
        // Opens only a note that is actually listed as a note, so a stale current path cannot be
        // opened.
        val relativePath = stateFlow.value.currentNoteRelativePath ?: return
        if (relativePath.isBlank() ||
            stateFlow.value.items.none {
                it.entry is FolderOrNoteEntry.NoteEntry && it.entry.relativePath == relativePath
            }
        ) {
            return
        }
        scope.launch {
            runCatching { requireNotNull(repository.resolveNotePath(relativePath)) }
                .onSuccess { path ->
                    commandsChannel.trySend(
                        NotesSelectUiCommand.OpenNote(
                            path = path,
                            folderRelativePath = path.parentFolderRelativePath,
                            isNew = false,
                        ),
                    )
                }
                .onFailure { e ->
                    updateState { it.copy(errorMessage = e.message ?: "Cannot open note") }
                }
        }
    }

    private fun startRenameSelected() {
        val state = stateFlow.value
        // Renaming needs exactly one selected item.
        if (state.selectedRelativePaths.size != 1) return
        val relativePath = state.selectedRelativePaths.single()
        // If that path is no longer among the listed items, no prompt opens.
        val entry = state.items.firstOrNull { it.entry.relativePath == relativePath }?.entry ?: return
        updateState {
            it.copy(
                namePrompt = NotesSelectNamePrompt.Rename(
                    entry = entry,
                    draftName = entry.name,
                ),
            )
        }
        refreshNameTaken()
    }

    private fun startMoveSelected() {
        val selected = stateFlow.value.selectedRelativePaths
        if (selected.isEmpty()) return
        // The dialog opens in a folder worked out from the selected paths, and that folder is also
        // the first target.
        val startFolder = NotesSelectMoveDialogState.startFolderRelativePath(selected)
        updateState {
            it.copy(
                moveDialog = NotesSelectMoveDialogState(
                    folderRelativePath = startFolder,
                    selectedFolderRelativePath = startFolder,
                    itemCount = selected.size,
                    canNavigateUp = startFolder.isNotEmpty(),
                ),
            )
        }
        // Fills the dialog's folder list for the start folder.
        reloadMoveFolders()
    }

    private fun reloadMoveFolders() {
        // The dialog snapshot fixes which folder and filter this load uses.
        val dialog = stateFlow.value.moveDialog ?: return
        moveLoadJob?.cancel()
        moveLoadJob = scope.launch(dispatcherProvider.io) {
            runCatching {
                NotesSelectEnumeration.listFolders(dialog.folderRelativePath, false, dialog.filterText, repository::listEntries)
            }.onSuccess { folders ->
                withContext(dispatcherProvider.main) {
                    updateState { state ->
                        val currentDialog = state.moveDialog ?: return@updateState state
                        // Drops the result if the dialog was closed or moved to another folder
                        // while listing ran.
                        if (currentDialog.folderRelativePath != dialog.folderRelativePath) {
                            return@updateState state
                        }
                        state.copy(
                            moveDialog = currentDialog.copy(
                                folders = folders.folders,
                                matchingFoldersCount = folders.matchingFoldersCount,
                                totalFoldersCount = folders.totalFoldersCount,
                                isLoading = false,
                            ),
                        )
                    }
                }
            }.onFailure { e ->
                withContext(dispatcherProvider.main) {
                    // An error leaves the dialog open with its previous list.
                    updateState { it.copy(errorMessage = e.message ?: "Cannot browse folders") }
                }
            }
        }
    }

    // A click both enters the folder and picks it as the move target.
    private fun onMoveFolderClicked(folderRelativePath: String) {
        val dialog = stateFlow.value.moveDialog ?: return
        updateState {
            it.copy(
                moveDialog = dialog.copy(
                    folderRelativePath = folderRelativePath,
                    selectedFolderRelativePath = folderRelativePath,
                    canNavigateUp = folderRelativePath.isNotEmpty(),
                    isLoading = true,
                ),
            )
        }
        reloadMoveFolders()
    }

    private fun navigateMoveUp() {
        val dialog = stateFlow.value.moveDialog ?: return
        // At the root the dialog cannot go up.
        if (dialog.folderRelativePath.isEmpty()) return
        val parent = NotePaths.parentFolderRelativePath(dialog.folderRelativePath)
        updateState {
            it.copy(
                moveDialog = dialog.copy(
                    folderRelativePath = parent,
                    selectedFolderRelativePath = parent,
                    canNavigateUp = parent.isNotEmpty(),
                    isLoading = true,
                ),
            )
        }
        reloadMoveFolders()
    }

    private fun requestDeleteSelected() {
        val state = stateFlow.value
        // Only listed items are deleted; selected paths missing from the list are skipped.
        val entries = state.items
            .map { it.entry }
            .filter { it.relativePath in state.selectedRelativePaths }
        if (entries.isEmpty()) return
        updateState { it.copy(deleteConfirm = NotesSelectDeleteConfirm(entries)) }
    }

    // Entries are deleted one by one on io. A failure stops the rest, but earlier deletions stay
    // done, so both branches reload to show the real contents. The selection is cleared only on
    // full success.
    private fun confirmDeleteSelected() {
        val confirm = stateFlow.value.deleteConfirm ?: return
        scope.launch {
            runCatching {
                withContext(dispatcherProvider.io) {
                    confirm.entries.forEach { entry ->
                        when (entry) {
                            is FolderOrNoteEntry.Folder -> repository.deleteFolder(entry.relativePath)
                            is FolderOrNoteEntry.NoteEntry -> repository.deleteNote(entry.path)
                        }
                    }
                }
            }.onSuccess {
                updateState { it.copy(deleteConfirm = null, selectedRelativePaths = emptySet()) }
                reload()
            }.onFailure { e ->
                updateState { it.copy(deleteConfirm = null, errorMessage = e.message ?: "Cannot delete") }
                reload()
            }
        }
    }

    private fun confirmNamePrompt() {
        val prompt = stateFlow.value.namePrompt ?: return
        // canConfirm on the prompt gates confirmation.
        if (!prompt.canConfirm) return
        // The trimmed name is used for the write, while the existence check used the draft as
        // typed.
        val name = prompt.draftName.trim()
        // The folder is captured at confirm time, so new items go into the folder being viewed.
        val folder = stateFlow.value.folderRelativePath
        scope.launch {
            runCatching {
                withContext(dispatcherProvider.io) {
                    // The value of this when becomes created in onSuccess.
                    when (prompt) {
                        is NotesSelectNamePrompt.CreateFolder -> {
                            repository.createFolder(NotePaths.childRelativePath(folder, name))
                        }

                        is NotesSelectNamePrompt.CreateNote -> {
                            repository.createNote(NotePaths.childRelativePath(folder, name))
                        }

                        is NotesSelectNamePrompt.Rename -> {
                            val entry = prompt.entry
                            when (entry) {
                                is FolderOrNoteEntry.Folder -> {
                                    repository.renameFolder(entry.relativePath, name)
                                    // Builds the renamed folder's entry: "a/b" renamed to "c"
                                    // gives "a/c". It is not a NotePath, so no folder is requested
                                    // as current after reload.
                                    FolderOrNoteEntry.Folder(
                                        NotePaths.childRelativePath(
                                            NotePaths.parentFolderRelativePath(entry.relativePath),
                                            name,
                                        ),
                                        name,
                                    )
                                }

                                is FolderOrNoteEntry.NoteEntry -> {
                                    repository.renameNote(entry.path, name)
                                }
                            }
                        }
                    }
                }
            }.onSuccess { created ->
                updateState { it.copy(namePrompt = null, selectedRelativePaths = emptySet()) }
                // Only a NotePath result is requested as current, so a created or renamed note
                // becomes the previewed one.
                reload(
                    requestedPathToShow = (created as? ua.fenvovan.mp.domain.note.NotePath)?.normalizedRelativePath,
                )
            }.onFailure { e ->
                updateState { it.copy(namePrompt = null, errorMessage = e.message ?: "Cannot save") }
                reload()
            }
        }
    }

    // An invalid draft is marked not taken at once, without asking the repository.
    private fun refreshNameTaken() {
        val prompt = stateFlow.value.namePrompt ?: return
        val sourceDraftName = prompt.draftName
        if (!NotePaths.isValidEntryName(sourceDraftName)) {
            updateState { state ->
                val current = state.namePrompt ?: return@updateState state
                state.copy(namePrompt = current.withNameTaken(false))
            }
            return
        }
        // New items are checked in the current folder; renamed items are checked in their own
        // parent folder.
        val targetParent = when (prompt) {
            is NotesSelectNamePrompt.CreateFolder,
            is NotesSelectNamePrompt.CreateNote,
                -> stateFlow.value.folderRelativePath

            is NotesSelectNamePrompt.Rename -> when (val entry = prompt.entry) {
                is FolderOrNoteEntry.Folder -> NotePaths.parentFolderRelativePath(entry.relativePath)
                is FolderOrNoteEntry.NoteEntry -> entry.path.parentFolderRelativePath
            }
        }
        val targetRelativePath = NotePaths.childRelativePath(targetParent, sourceDraftName)
        // Only the newest check may run; the others are cancelled.
        nameCheckJob?.cancel()
        nameCheckJob = scope.launch {
            val taken = runCatching { repository.existsNoteOrFolder(targetRelativePath) }
                .getOrElse { return@launch }
            updateState { state ->
                val current = state.namePrompt ?: return@updateState state
                // The draft may have changed while the check ran; the result applies only to the
                // name it checked.
                if (current.draftName != sourceDraftName) return@updateState state
                state.copy(namePrompt = current.withNameTaken(taken))
            }
        }
    }

    private fun confirmMove() {
        val state = stateFlow.value
        val dialog = state.moveDialog ?: return
        // A null target folder means nothing to move to.
        val target = dialog.selectedFolderRelativePath ?: return
        val selected = state.items
            .map { it.entry }
            .filter { it.relativePath in state.selectedRelativePaths }
        if (selected.isEmpty()) return
        // Hands off to the three-argument confirmMove with the listed selected entries, the target
        // folder and the state snapshot taken here.
        scope.launch { confirmMove(selected, target, state) }
    }

    private fun toggleTemplate() {
        val current = stateFlow.value.currentNoteRelativePath
        // Toggles: if the current note is the template, the template is cleared; otherwise the
        // current note becomes the template. With no current note, next is null, which also clears
        // it.
        val next = if (current == noteProfile.notesTemplateRelativePath) {
            null
        } else {
            current
        }
        noteProfile = noteProfile.copy(notesTemplateRelativePath = next)
        updateState {
            it.copy(
                templateRelativePath = next,
                isCurrentTemplate = isCurrentTemplate(current, next),
                canShowTemplate = next != null,
                overflowMenuExpanded = false,
            )
        }
        emitProfile()
        refreshCanShowTemplate()
    }

    private fun showTemplate() {
        // Uses the flag that refreshCanShowTemplate keeps.
        if (!stateFlow.value.canShowTemplate) return
        val template = noteProfile.notesTemplateRelativePath
            ?.let(NotePaths::normalizeRelative)
            ?.takeIf { it.isNotEmpty() }
            ?: return
        // Moves to the template's parent folder with an empty filter, so the template is listed if
        // it still exists there.
        val folder = NotePaths.parentFolderRelativePath(template)
        updateState {
            it.copy(
                folderRelativePath = folder,
                filterText = "",
                selectedRelativePaths = emptySet(),
                overflowMenuExpanded = false,
            )
        }
        // Requests the template as current, so the reload selects and previews it.
        reload(requestedPathToShow = template, clearSelection = true)
    }

    internal fun refreshCanShowTemplate() {
        val template = noteProfile.notesTemplateRelativePath
            ?.let(NotePaths::normalizeRelative)
            ?.takeIf { it.isNotEmpty() }
        // No template or a blank one means there is nothing to show.
        if (template == null) {
            updateState { it.copy(canShowTemplate = false) }
            return
        }
        scope.launch {
            val exists = runCatching {
                val path = requireNotNull(repository.resolveNotePath(template))
                // The template counts as present only if it resolves and reads as non-null; any
                // error counts as absent.
                repository.readNote(path) != null
            }.getOrDefault(false)
            // The template may have changed during the check, so the flag is set only if state
            // still holds the same normalised path.
            updateState { state ->
                val usedTemplatePath = state.templateRelativePath
                    ?.let(NotePaths::normalizeRelative)
                state.copy(
                    canShowTemplate = exists && usedTemplatePath == template,
                )
            }
        }
    }

    private fun emitProfile() {
        // Sends a copy of the working profile; the command is dropped if the buffer is full.
        commandsChannel.trySend(NotesSelectUiCommand.UpdateNoteProfile(noteProfile))
    }

    // Derives the navigation flags from items and the current path. For noteIndexes [1,3,4] with
    // current at position 0: canFirst false, canPrevious false, canNext true, canLast true. With
    // no current note (-1), canFirst and canLast are true when notes exist, while canPrevious and
    // canNext are false.
    internal fun NotesSelectUiState.withNavigationFlags(): NotesSelectUiState {
        val noteIndexes = items.mapIndexedNotNull { index, item ->
            index.takeIf { item.entry is FolderOrNoteEntry.NoteEntry }
        }
        val currentListIndex = items.indexOfFirst {
            it.entry.relativePath == currentNoteRelativePath
        }
        val currentNotePosition = noteIndexes.indexOf(currentListIndex)
        val hasNotes = noteIndexes.isNotEmpty()
        // canOpen needs the current path to be a listed note, not a folder.
        val currentIsNote = !currentNoteRelativePath.isNullOrBlank() &&
            items.any {
                it.entry is FolderOrNoteEntry.NoteEntry && it.entry.relativePath == currentNoteRelativePath
            }
        return copy(
            canNavigateUp = folderRelativePath.isNotEmpty(),
            canFirst = hasNotes && currentNotePosition != 0,
            canPrevious = currentNotePosition > 0,
            canNext = currentNotePosition >= 0 && currentNotePosition < noteIndexes.lastIndex,
            canLast = hasNotes && currentNotePosition != noteIndexes.lastIndex,
            canOpen = currentIsNote,
        )
    }

    // MutableStateFlow.update retries the transform on concurrent changes, so transforms should
    // not have side effects.
    internal fun updateState(transform: (NotesSelectUiState) -> NotesSelectUiState) {
        stateFlow.update(transform)
    }

    companion object {
        /**
         * 700 ms is the quiet time before a filter reload; 300 ms is the longest gap between taps
         * that still counts as a double tap.
         */
        private const val FILTER_DEBOUNCE_MS = 700L
        private const val DOUBLE_TAP_TIMEOUT_MS = 300L

        internal fun isCurrentTemplate(
            currentNoteRelativePath: String?,
            templateRelativePath: String?,
        ): Boolean {
            // A blank or null current path never matches, so "no note" and "no template" do not
            // count as a match.
            return !currentNoteRelativePath.isNullOrBlank() &&
                currentNoteRelativePath == templateRelativePath
        }
    }

    // These are the four jump targets for navigateNotes.
    private enum class NavigateTarget { FIRST, PREVIOUS, NEXT, LAST }

    // Holds the list index and time in milliseconds of a tap, from nowMillis.
    private data class TapInfo(val index: Int, val timeMs: Long)
}
