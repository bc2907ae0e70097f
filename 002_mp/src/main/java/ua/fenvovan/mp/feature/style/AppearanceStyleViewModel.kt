/*
 * Drives the appearance-style dialog. UI events enter through onEvent, and each handler replaces
 * the immutable AppearanceStyleState through updateState. Handlers that need data launch
 * coroutines on a main-dispatcher scope and call the style and font repositories on the io
 * dispatcher. One-shot results such as Dismiss, SelectStyle, StyleSaved or StyleDeleted leave
 * through a buffered channel exposed as commands. A catalog load, then a preview resolve, then a
 * chain of sync steps carry out deferred intents (pendingSelectionStyleName, pendingOpenEdit,
 * pendingConfirmSelection) once the data they wait on is present. A sync apply hold on the styles
 * path is taken on entering the edit screen and released on the paths that leave it or dismiss the
 * dialog.
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerationParams
import ua.fenvovan.mp.domain.style.AppearanceStyleGenerator
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle

/**
 * The now lambda supplies the timestamp string passed to every repository write and resolve,
 * onStyleDeleted runs on the io dispatcher right after a delete succeeds, and syncApplyGate
 * defaults to NoOpSyncApplyGate when no gate is given.
 */
class AppearanceStyleViewModel(
    internal val appearanceStyleRepository: AppearanceStyleRepository,
    internal val fontCatalogRepository: FontCatalogRepository,
    private val appearanceStyleGenerator: AppearanceStyleGenerator,
    private val dispatcherProvider: DispatcherProvider,
    internal val now: () -> String,
    internal val onStyleDeleted: suspend (String) -> Unit = { _ -> },
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
) {
    // SupervisorJob keeps one failed child from cancelling the scope and its other jobs;
    // coroutines start on the main dispatcher and switch to io only around repository calls. close
    // cancels tracked jobs but never this scope.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val _state = MutableStateFlow(AppearanceStyleState())
    val state: StateFlow<AppearanceStyleState> = _state.asStateFlow()
    // BUFFERED lets send return without suspending until the buffer fills; receiveAsFlow hands
    // each command to only one collector.
    internal val commandsChannel = Channel<AppearanceStyleUiCommand>(Channel.BUFFERED)
    val commands: Flow<AppearanceStyleUiCommand> = commandsChannel.receiveAsFlow()

    // Each tracked job is cancelled before its replacement is launched, so a newer catalog load,
    // preview load or CRUD action supersedes an older one of the same kind.
    private var catalogLoadJob: Job? = null
    private var previewLoadJob: Job? = null
    private var crudJob: Job? = null
    // Non-null exactly while this view model holds a sync apply hold; it guards against taking a
    // second hold.
    private var styleSyncApplyHoldHandle: SyncApplyHoldHandle? = null

    // Simple flag events are applied inline with a state copy; the name prompt, delete and reset
    // dialogs only record intent here and are acted on by the matching confirm handlers.
    fun onEvent(event: AppearanceStyleUiEvent) {
        when (event) {
            is AppearanceStyleUiEvent.Open -> open(event)
            AppearanceStyleUiEvent.Close -> close()
            AppearanceStyleUiEvent.EnsureCatalogLoaded -> ensureCatalogLoaded()
            is AppearanceStyleUiEvent.SelectStyleName -> selectStyleName(
                name = event.name,
                pendingUntilCatalog = event.pendingUntilCatalog,
            )
            AppearanceStyleUiEvent.ConfirmSelection -> requestConfirmSelection()
            AppearanceStyleUiEvent.OpenEditScreen -> openEditScreen()
            AppearanceStyleUiEvent.RequestLeaveEditScreen -> requestLeaveEditScreen()
            AppearanceStyleUiEvent.RequestCloseDialog -> requestCloseDialog()
            is AppearanceStyleUiEvent.CompleteUnsavedChangesAction -> completeUnsavedChangesAction(event.saveChanges)
            AppearanceStyleUiEvent.DismissUnsavedChangesDialog -> dismissUnsavedChangesDialog()
            is AppearanceStyleUiEvent.SelectedEditPageChanged -> updateState { it.copy(selectedEditPage = event.page) }
            is AppearanceStyleUiEvent.EditingStyleNameChanged -> updateState { it.copy(editingStyleName = event.name) }
            is AppearanceStyleUiEvent.PreviewUseNightModeChanged -> updateState { it.copy(previewUseNightMode = event.useNightMode) }
            is AppearanceStyleUiEvent.EditStateChanged -> updateState { it.copy(editState = event.editState) }
            AppearanceStyleUiEvent.SaveEditsAndReturnToSelection -> saveEditsAndReturnToSelection()
            AppearanceStyleUiEvent.ShowNamePromptNew -> updateState { it.copy(namePromptMode = AppearanceStyleNamePromptMode.NEW) }
            AppearanceStyleUiEvent.ShowNamePromptCopy -> updateState { it.copy(namePromptMode = AppearanceStyleNamePromptMode.COPY) }
            AppearanceStyleUiEvent.DismissNamePrompt -> updateState { it.copy(namePromptMode = null) }
            is AppearanceStyleUiEvent.CreateStyleConfirmed -> createStyle(event.name, event.generationParams)
            is AppearanceStyleUiEvent.CopyStyleConfirmed -> copyStyle(event.name)
            is AppearanceStyleUiEvent.RequestDeleteStyle -> updateState { it.copy(styleNamePendingDelete = event.styleName) }
            AppearanceStyleUiEvent.ConfirmDeleteStyle -> confirmDeleteStyle()
            AppearanceStyleUiEvent.DismissDeleteStyle -> updateState { it.copy(styleNamePendingDelete = null) }
            is AppearanceStyleUiEvent.RequestResetStyle -> updateState { it.copy(styleNamePendingReset = event.styleName) }
            AppearanceStyleUiEvent.ConfirmResetStyle -> confirmResetStyle()
            AppearanceStyleUiEvent.DismissResetStyle -> updateState { it.copy(styleNamePendingReset = null) }
            AppearanceStyleUiEvent.ShowGenerationDialog -> updateState { it.copy(showGenerationDialog = true) }
            AppearanceStyleUiEvent.DismissGenerationDialog -> updateState { it.copy(showGenerationDialog = false) }
            is AppearanceStyleUiEvent.ApplyGeneration -> applyGeneration(event.params)
            is AppearanceStyleUiEvent.OverflowAction -> handleOverflowAction(event.actionId)
        }
    }

    // Builds a fresh state instead of copying, so nothing from a previous session survives. A
    // blank selectedStyleName falls back to activeStyleName: startInEdit true, selected "" and
    // active "A" gives screen EDIT with "A" selected; leaveEditClosesDialog is kept only when
    // startInEdit is true.
    private fun open(event: AppearanceStyleUiEvent.Open) {
        val initialScreen = if (event.startInEdit) AppearanceStyleScreenMode.EDIT else AppearanceStyleScreenMode.SELECTION
        updateState {
            AppearanceStyleState(
                isLoading = true,
                screen = initialScreen,
                activeStyleName = event.activeStyleName,
                startInEdit = event.startInEdit,
                selectedEditPage = event.selectedEditPage,
                selectedStyleName = event.selectedStyleName.ifBlank { event.activeStyleName },
                previewUseNightMode = event.appearanceMode == AppearanceMode.NIGHT,
                leaveEditClosesDialog = event.startInEdit && event.leaveEditClosesDialog,
            )
        }
        // The hold is taken at once even though the style has not resolved yet, so synced changes
        // cannot be applied between opening and the edit state being built.
        if (initialScreen == AppearanceStyleScreenMode.EDIT) {
            markStyleEditSyncApplyHold()
        }
        // Forced so every open refetches the catalog even if the previous session had one.
        loadCatalog(forceReload = true)
    }

    // Only the three tracked jobs are cancelled and the hold released; state is left as it is, and
    // launches not stored in a field (fonts, SelectStyle sends, leaveEditScreen) keep running.
    private fun close() {
        catalogLoadJob?.cancel()
        previewLoadJob?.cancel()
        crudJob?.cancel()
        clearStyleEditSyncApplyHold()
    }

    // Holds back applying synced style changes while a style is being edited.
    private fun markStyleEditSyncApplyHold() {
        // Makes repeated calls from openEditScreen, syncPendingOpenEdit and open a no-op, so at
        // most one handle is held.
        if (styleSyncApplyHoldHandle != null) {
            return
        }
        // The returned handle is the only way to release this hold later.
        styleSyncApplyHoldHandle = syncApplyGate.markSyncApplyHold(
            path = "user/styles",
            reasonId = STYLE_EDIT_APPLY_HOLD_REASON,
        )
    }

    // The field is nulled before calling the gate so a second call returns early and the same
    // handle is never cleared twice; with no hold held this does nothing.
    internal fun clearStyleEditSyncApplyHold() {
        val handle = styleSyncApplyHoldHandle ?: return
        styleSyncApplyHoldHandle = null
        syncApplyGate.clearSyncApplyHold(handle)
    }

    // A non-empty catalog or a load already in progress only tops up fonts, which avoids starting
    // a second catalog load that would cancel the running one.
    private fun ensureCatalogLoaded() {
        val current = _state.value
        if (current.catalog.isNotEmpty() || current.isLoading) {
            ensureFontsLoaded()
        } else {
            loadCatalog(forceReload = false)
        }
    }

    // Ignored on the edit screen; on the selection screen it forces a full reload, so the
    // selection and preview are re-checked against the new catalog.
    fun onSyncedStylesMayHaveChanged() {
        val current = _state.value
        if (current.screen == AppearanceStyleScreenMode.EDIT) {
            return
        }
        loadCatalog(forceReload = true)
    }

    // Without forceReload an existing catalog is reused and only fonts are ensured.
    private fun loadCatalog(forceReload: Boolean) {
        val current = _state.value
        if (!forceReload && current.catalog.isNotEmpty()) {
            ensureFontsLoaded()
            return
        }
        catalogLoadJob?.cancel()
        // Catalog and fonts are fetched one after the other and stored in one update; isLoading
        // must be false before the sync steps run because the preview refresh and the pending
        // open-edit check both stand down while loading.
        catalogLoadJob = scope.launch {
            updateState { it.copy(isLoading = true) }
            val catalog = withContext(dispatcherProvider.io) {
                appearanceStyleRepository.listCatalogEntries()
            }
            val fonts = withContext(dispatcherProvider.io) {
                fontCatalogRepository.listAvailableFontNames()
            }
            updateState {
                it.copy(
                    isLoading = false,
                    catalog = catalog,
                    availableFonts = fonts,
                )
            }
            // Selection is settled first so the preview is resolved for the final name; the
            // trailing refresh may follow one already started by syncCatalogSelection, and the
            // later one cancels the earlier preview job.
            syncCatalogSelection()
            syncPendingOpenEdit()
            syncPendingConfirmSelection()
            refreshPreviewStyleIfNeeded()
        }
    }

    private fun ensureFontsLoaded() {
        // An empty list from the repository leaves this open, so the next call queries again.
        if (_state.value.availableFonts.isNotEmpty()) {
            return
        }
        scope.launch {
            val fonts = withContext(dispatcherProvider.io) {
                fontCatalogRepository.listAvailableFontNames()
            }
            updateState { it.copy(availableFonts = fonts) }
        }
    }

    private fun syncCatalogSelection() {
        val current = _state.value
        // Selection is never moved while editing, and with an empty catalog there is nothing to
        // check a name against.
        if (current.screen == AppearanceStyleScreenMode.EDIT || current.catalog.isEmpty()) {
            return
        }
        val pendingSelection = current.pendingSelectionStyleName
        // A pending name is adopted only once the catalog lists it; until then this returns
        // without falling back. Example: after a rename to "B" the pending name is "B", and a
        // listing without "B" leaves it pending.
        if (pendingSelection != null) {
            if (current.catalog.any { it.name == pendingSelection }) {
                updateState {
                    it.copy(
                        selectedStyleName = pendingSelection,
                        pendingSelectionStyleName = null,
                    )
                }
                refreshPreviewStyleIfNeeded()
            }
            return
        }
        // With no pending name, the shared name rules pick the selection from the current
        // selection, the active style and the catalog.
        val nextSelected = AppearanceStyleNameOperations.resolveDialogSelectionName(
            preferredName = current.selectedStyleName,
            activeStyleName = current.activeStyleName,
            catalog = current.catalog,
        )
        // Only a real change clears pendingOpenEdit and the edit data, since those belonged to the
        // previous name.
        if (nextSelected != current.selectedStyleName) {
            updateState {
                it.copy(
                    selectedStyleName = nextSelected,
                    pendingOpenEdit = false,
                    editState = null,
                    editSessionStyleName = null,
                )
            }
            refreshPreviewStyleIfNeeded()
        }
    }

    private fun refreshPreviewStyleIfNeeded() {
        val current = _state.value
        // While loading or with nothing selected, any earlier preview is cleared so a stale style
        // is not shown.
        if (current.isLoading || current.selectedStyleName.isBlank()) {
            updateState {
                it.copy(
                    resolvedStyle = null,
                    resolvedForStyleName = null,
                    resolvedStyleLoading = false,
                )
            }
            return
        }
        previewLoadJob?.cancel()
        // The snapshot taken before launch fixes the name, so the style and resolvedForStyleName
        // always match; a later selection change cancels this job through previewLoadJob.
        previewLoadJob = scope.launch {
            updateState { it.copy(resolvedStyleLoading = true) }
            // Resolution failures arrive as null, so a failed resolve still ends loading, with
            // resolvedStyle null and the name recorded.
            val resolved = resolvePreviewStyle(current.selectedStyleName)
            updateState {
                it.copy(
                    resolvedStyleLoading = false,
                    resolvedStyle = resolved,
                    resolvedForStyleName = current.selectedStyleName,
                )
            }
            // Edit state is rebuilt before the pending open-edit and pending confirm steps, which
            // both depend on the now-resolved style.
            syncEditStateFromResolvedStyle()
            syncPendingOpenEdit()
            syncPendingConfirmSelection()
        }
    }

    private fun syncPendingOpenEdit() {
        val current = _state.value
        // Both checks read one snapshot taken before either update, so arming pendingOpenEdit and
        // acting on it cannot happen in the same call.
        if (
            current.startInEdit &&
            !current.isLoading &&
            current.selectedStyleName.isNotBlank() &&
            !current.isSelectedStyleResolved
        ) {
            updateState { it.copy(pendingOpenEdit = true) }
        }
        // When the deferred open finally fires, the hold is taken before the edit state is built
        // from the resolved style.
        if (current.pendingOpenEdit && current.isSelectedStyleResolved) {
            updateState {
                it.copy(
                    screen = AppearanceStyleScreenMode.EDIT,
                    pendingOpenEdit = false,
                )
            }
            markStyleEditSyncApplyHold()
            syncEditStateFromResolvedStyle()
        }
    }

    private fun syncPendingConfirmSelection() {
        val current = _state.value
        // Nothing to do unless a confirm was deferred by requestConfirmSelection.
        if (!current.pendingConfirmSelection) {
            return
        }
        // Selecting the already active style would be a no-op, so the deferred confirm is simply
        // dropped.
        if (current.selectedStyleName == current.activeStyleName) {
            updateState { it.copy(pendingConfirmSelection = false) }
            return
        }
        // While selectEnabled is false the flag stays armed and is checked again after the next
        // catalog or preview load.
        if (current.selectEnabled) {
            updateState { it.copy(pendingConfirmSelection = false) }
            emitSelectStyle(current.selectedStyleName)
        }
    }

    private fun syncEditStateFromResolvedStyle() {
        val current = _state.value
        // In edit mode a new edit state is built only when the session belongs to another name or
        // none exists, so draft changes survive a re-resolve of the same style; edit mode without
        // a resolved style changes nothing.
        if (current.screen == AppearanceStyleScreenMode.EDIT && current.isSelectedStyleResolved) {
            val style = current.resolvedStyle ?: return
            if (current.editSessionStyleName != current.selectedStyleName || current.editState == null) {
                updateState {
                    it.copy(
                        editState = AppearanceStyleEditState.fromResolvedStyle(style),
                        editingStyleName = current.selectedStyleName,
                        editSessionStyleName = current.selectedStyleName,
                    )
                }
            }
        } else if (current.screen == AppearanceStyleScreenMode.SELECTION) {
            // Leaving edit mode drops the draft so the next edit session starts from the resolved
            // style.
            updateState { it.copy(editState = null, editSessionStyleName = null) }
        }
    }

    private fun selectStyleName(name: String, pendingUntilCatalog: Boolean) {
        // Re-selecting the current name is ignored unless it must wait for the catalog, which lets
        // a rename re-arm the pending name even when selection already equals it.
        if (name == _state.value.selectedStyleName && !pendingUntilCatalog) {
            return
        }
        // Every name-bound field is reset, including a deferred confirm, so none of them can act
        // on the newly chosen style by mistake.
        updateState {
            it.copy(
                selectedStyleName = name,
                pendingSelectionStyleName = if (pendingUntilCatalog) name else null,
                pendingOpenEdit = false,
                editState = null,
                editSessionStyleName = null,
                pendingConfirmSelection = false,
            )
        }
        refreshPreviewStyleIfNeeded()
    }

    private fun requestConfirmSelection() {
        val current = _state.value
        // Confirming the active style sends nothing.
        if (current.selectedStyleName == current.activeStyleName) {
            return
        }
        // If selection is not yet possible, the confirm is deferred and completed by
        // syncPendingConfirmSelection after a later load.
        if (current.selectEnabled) {
            emitSelectStyle(current.selectedStyleName)
        } else {
            updateState { it.copy(pendingConfirmSelection = true) }
        }
    }

    // Used after create and copy; the preview job's syncPendingOpenEdit switches to the edit
    // screen once the new style resolves.
    private fun selectStyleAndOpenEdit(name: String) {
        updateState {
            it.copy(
                selectedStyleName = name,
                pendingOpenEdit = true,
                editState = null,
                editSessionStyleName = null,
            )
        }
        refreshPreviewStyleIfNeeded()
    }

    private fun openEditScreen() {
        val current = _state.value
        // Ignored while loading or with nothing selected; the catalog load arms nothing in that
        // case, so the user has to request it again.
        if (current.isLoading || current.selectedStyleName.isBlank()) {
            return
        }
        // A resolved style opens the edit screen immediately; otherwise the request waits in
        // pendingOpenEdit for the preview job.
        if (current.isSelectedStyleResolved) {
            updateState { it.copy(screen = AppearanceStyleScreenMode.EDIT, pendingOpenEdit = false) }
            markStyleEditSyncApplyHold()
            syncEditStateFromResolvedStyle()
        } else {
            updateState { it.copy(pendingOpenEdit = true) }
        }
    }

    private fun ensureEditedStyleRemainsSelected() {
        val current = _state.value
        val editedName = current.editSessionStyleName
        // Without an edit session there is no name to restore, as after a rename, which clears the
        // session name.
        if (editedName.isNullOrBlank()) {
            return
        }
        // A pending catalog-gated selection for the same name is left to syncCatalogSelection.
        if (current.pendingSelectionStyleName == editedName) {
            return
        }
        if (current.catalog.any { it.name == editedName }) {
            updateState { it.copy(selectedStyleName = editedName) }
        }
    }

    // When the dialog was opened straight into edit mode with leaveEditClosesDialog, leaving edit
    // dismisses the whole dialog and keeps screen and edit state as they are; otherwise it returns
    // to the selection screen.
    internal suspend fun leaveEditScreen() {
        if (_state.value.leaveEditClosesDialog) {
            clearStyleEditSyncApplyHold()
            updateState { it.copy(pendingOpenEdit = false) }
            commandsChannel.send(AppearanceStyleUiCommand.Dismiss)
        } else {
            returnToSelectionScreen()
        }
    }

    private fun returnToSelectionScreen() {
        // Must run before the session name is cleared below, because it reads
        // editSessionStyleName.
        ensureEditedStyleRemainsSelected()
        clearStyleEditSyncApplyHold()
        updateState {
            it.copy(
                screen = AppearanceStyleScreenMode.SELECTION,
                pendingOpenEdit = false,
                editState = null,
                editSessionStyleName = null,
            )
        }
    }

    private fun saveEditsAndReturnToSelection() {
        crudJob?.cancel()
        crudJob = scope.launch {
            // runCatching turns a failed write, or a cancellation by a newer CRUD action, into a
            // failure, and then the edit screen stays open with the draft.
            val saved = runCatching { persistCurrentEdits() }
            if (saved.isSuccess) {
                leaveEditScreen()
            }
        }
    }

    internal suspend fun persistCurrentEdits() {
        val current = _state.value
        // With no edit state nothing is written, and callers treat that as a successful save.
        val editState = current.editState ?: return
        val nextName = current.trimmedEditingName
        val selected = current.selectedEntry
        // Example: selected "Dark", trimmedEditingName "Night" and canRename true take the rename
        // path; canRename false, or a trimmed name equal to "Dark", saves under "Dark". Repository
        // exceptions propagate to the caller's runCatching.
        if (selected?.canRename == true && nextName != current.selectedStyleName) {
            val saved = withContext(dispatcherProvider.io) {
                appearanceStyleRepository.renameStyle(
                    oldName = current.selectedStyleName,
                    newName = nextName,
                    style = editState.draftStyle,
                    now = now(),
                )
            }
            // The reloaded catalog does not move the selection while the edit screen is shown,
            // because syncCatalogSelection returns early there.
            reloadCatalog()
            commandsChannel.send(
                AppearanceStyleUiCommand.StyleRenamed(
                    oldName = current.selectedStyleName,
                    newName = nextName,
                    style = saved,
                ),
            )
            updateState {
                it.copy(
                    resolvedStyle = saved,
                    resolvedForStyleName = nextName,
                    editState = editState.markSaved(),
                )
            }
            // selectStyleName clears the just-marked edit state and session; on the edit screen
            // the following preview resolve rebuilds both for the new name, and the pending flag
            // lets a later catalog sync on the selection screen confirm it.
            selectStyleName(nextName, pendingUntilCatalog = true)
            return
        }

        // Plain save keeps the current name; same order as the rename path: write, reload, notify,
        // then adopt the saved style and mark the draft saved.
        val saved = withContext(dispatcherProvider.io) {
            appearanceStyleRepository.saveStyle(
                styleName = current.selectedStyleName,
                style = editState.draftStyle,
                now = now(),
            )
        }
        reloadCatalog()
        commandsChannel.send(
            AppearanceStyleUiCommand.StyleSaved(
                styleName = current.selectedStyleName,
                style = saved,
            ),
        )
        updateState {
            it.copy(
                resolvedStyle = saved,
                resolvedForStyleName = current.selectedStyleName,
                editState = editState.markSaved(),
            )
        }
    }

    private fun requestLeaveEditScreen() {
        val current = _state.value
        // Unsaved changes open the prompt and record which action to finish; otherwise the suspend
        // leave runs in an untracked launch.
        if (current.editState?.hasUnsavedChanges == true) {
            updateState {
                it.copy(
                    showUnsavedChangesDialog = true,
                    unsavedChangesAction = AppearanceStyleUnsavedChangesAction.LEAVE_EDIT_SCREEN,
                )
            }
        } else {
            scope.launch { leaveEditScreen() }
        }
    }

    private fun requestCloseDialog() {
        val current = _state.value
        when {
            // Only the edit screen with unsaved changes prompts; every other case releases the
            // hold and dismisses at once.
            current.screen == AppearanceStyleScreenMode.EDIT && current.editState?.hasUnsavedChanges == true -> {
                updateState {
                    it.copy(
                        showUnsavedChangesDialog = true,
                        unsavedChangesAction = AppearanceStyleUnsavedChangesAction.CLOSE_DIALOG,
                    )
                }
            }
            else -> {
                clearStyleEditSyncApplyHold()
                updateState { it.copy(pendingOpenEdit = false) }
                scope.launch { commandsChannel.send(AppearanceStyleUiCommand.Dismiss) }
            }
        }
    }

    private fun completeUnsavedChangesAction(saveChanges: Boolean) {
        val current = _state.value
        // The action recorded when the prompt was shown decides what happens; choosing not to save
        // skips persistCurrentEdits entirely.
        when (current.unsavedChangesAction) {
            AppearanceStyleUnsavedChangesAction.LEAVE_EDIT_SCREEN -> {
                crudJob?.cancel()
                crudJob = scope.launch {
                    // A failed save keeps the prompt and the edit screen, as in
                    // saveEditsAndReturnToSelection.
                    if (saveChanges && runCatching { persistCurrentEdits() }.isFailure) {
                        return@launch
                    }
                    updateState {
                        it.copy(
                            showUnsavedChangesDialog = false,
                            unsavedChangesAction = null,
                        )
                    }
                    leaveEditScreen()
                }
            }
            // Same save rule as above, but on success the dialog is dismissed after the hold is
            // released instead of leaving the edit screen.
            AppearanceStyleUnsavedChangesAction.CLOSE_DIALOG -> {
                crudJob?.cancel()
                crudJob = scope.launch {
                    if (saveChanges && runCatching { persistCurrentEdits() }.isFailure) {
                        return@launch
                    }
                    clearStyleEditSyncApplyHold()
                    updateState {
                        it.copy(
                            showUnsavedChangesDialog = false,
                            unsavedChangesAction = null,
                        )
                    }
                    commandsChannel.send(AppearanceStyleUiCommand.Dismiss)
                }
            }
            // With no recorded action the prompt is just hidden.
            null -> dismissUnsavedChangesDialog()
        }
    }

    private fun dismissUnsavedChangesDialog() {
        updateState {
            it.copy(
                showUnsavedChangesDialog = false,
                unsavedChangesAction = null,
            )
        }
    }

    private fun createStyle(styleName: String, generationParams: AppearanceStyleGenerationParams) {
        // The name prompt closes before the job starts, so it stays closed even if creation fails;
        // a failure emits no command and leaves the selection as it was.
        updateState { it.copy(namePromptMode = null) }
        crudJob?.cancel()
        crudJob = scope.launch {
            val created = runCatching {
                withContext(dispatcherProvider.io) {
                    appearanceStyleRepository.createStyle(styleName, generationParams, now())
                }
                // Inside runCatching, so a failed catalog reload also counts as a failed create
                // and the new style is not opened.
                reloadCatalog()
            }
            if (created.isSuccess) {
                selectStyleAndOpenEdit(styleName)
            }
        }
    }

    private fun copyStyle(newName: String) {
        // The source is read before launching, so a selection change while the job runs does not
        // alter what is copied.
        val sourceName = _state.value.selectedStyleName
        updateState { it.copy(namePromptMode = null) }
        crudJob?.cancel()
        crudJob = scope.launch {
            val copied = runCatching {
                withContext(dispatcherProvider.io) {
                    appearanceStyleRepository.copyStyle(sourceName, newName, now())
                }
                reloadCatalog()
            }
            if (copied.isSuccess) {
                selectStyleAndOpenEdit(newName)
            }
        }
    }

    private fun confirmDeleteStyle() {
        // Consuming the pending name before launching makes a repeated confirm return early.
        val styleName = _state.value.styleNamePendingDelete ?: return
        updateState { it.copy(styleNamePendingDelete = null) }
        crudJob?.cancel()
        crudJob = scope.launch {
            val deleted = runCatching {
                withContext(dispatcherProvider.io) {
                    appearanceStyleRepository.deleteStyle(styleName, now())
                    // Runs on the io context inside runCatching, so its failure skips the reload
                    // and the StyleDeleted command.
                    onStyleDeleted(styleName)
                }
                reloadCatalog()
                commandsChannel.send(AppearanceStyleUiCommand.StyleDeleted(styleName = styleName))
            }
            if (deleted.isSuccess) {
                val current = _state.value
                // Only a deleted style that is still selected needs a fallback; if reloadCatalog's
                // own selection sync already moved off it, this step is skipped.
                if (current.selectedStyleName == styleName) {
                    // An empty preferred name leaves the choice to the active style and the
                    // remaining catalog, with the deleted name filtered out in case the reload
                    // still lists it; a blank result keeps the selection unchanged.
                    val fallback = AppearanceStyleNameOperations.resolveDialogSelectionName(
                        preferredName = "",
                        activeStyleName = current.activeStyleName,
                        catalog = current.catalog.filterNot { it.name == styleName },
                    )
                    if (fallback.isNotBlank()) {
                        selectStyleName(fallback, pendingUntilCatalog = false)
                    }
                }
            }
        }
    }

    private fun confirmResetStyle() {
        val styleName = _state.value.styleNamePendingReset ?: return
        // Preview and draft are cleared up front and loading is shown, and the cleared session
        // name forces syncEditStateFromResolvedStyle to rebuild the draft from the reset style.
        updateState {
            it.copy(
                styleNamePendingReset = null,
                editState = null,
                resolvedStyle = null,
                resolvedForStyleName = null,
                resolvedStyleLoading = true,
                editSessionStyleName = null,
            )
        }
        crudJob?.cancel()
        crudJob = scope.launch {
            // A failed reset becomes null, yet the catalog is still reloaded and
            // StyleResetFromLegacy is still sent, carrying that null.
            val resetStyle = runCatching {
                withContext(dispatcherProvider.io) {
                    appearanceStyleRepository.resetStyleFromLegacyTheme(styleName, now())
                }
            }.getOrNull()
            reloadCatalog()
            commandsChannel.send(
                AppearanceStyleUiCommand.StyleResetFromLegacy(
                    styleName = styleName,
                    style = resetStyle,
                ),
            )
            // A successful reset is adopted without a second resolve; a failed one falls back to
            // resolving the stored style again.
            if (resetStyle != null) {
                updateState {
                    it.copy(
                        resolvedStyleLoading = false,
                        resolvedStyle = resetStyle,
                        resolvedForStyleName = styleName,
                    )
                }
                syncEditStateFromResolvedStyle()
            } else {
                refreshPreviewStyleIfNeeded()
            }
        }
    }

    private fun applyGeneration(params: AppearanceStyleGenerationParams) {
        val current = _state.value
        // Without an edit state nothing happens and the generation dialog stays open.
        val editState = current.editState ?: return
        // Runs synchronously on the caller's thread; the draft's createdAt and updatedAt are
        // passed through, so the generated style keeps the draft's timestamps instead of calling
        // now.
        val generated = appearanceStyleGenerator.generate(
            params = params,
            existingCreatedAt = editState.draftStyle.createdAt,
            now = editState.draftStyle.updatedAt,
        )
        // The result goes through applyChange labelled "Generate", so it becomes a draft change
        // like any manual edit.
        updateState {
            it.copy(
                showGenerationDialog = false,
                editState = editState.applyChange("Generate", generated),
            )
        }
    }

    private fun handleOverflowAction(actionId: String) {
        // Unknown ids are ignored; "delete" and "reset" target whatever is selected when the
        // action arrives.
        when (actionId) {
            "add" -> updateState { it.copy(namePromptMode = AppearanceStyleNamePromptMode.NEW) }
            "copy" -> updateState { it.copy(namePromptMode = AppearanceStyleNamePromptMode.COPY) }
            "delete" -> updateState { it.copy(styleNamePendingDelete = _state.value.selectedStyleName) }
            "edit" -> openEditScreen()
            "reset" -> updateState { it.copy(styleNamePendingReset = _state.value.selectedStyleName) }
        }
    }

    // Refreshes only the catalog, leaving fonts and isLoading untouched, and then re-checks the
    // selection, which does nothing on the edit screen.
    private suspend fun reloadCatalog() {
        val catalog = withContext(dispatcherProvider.io) {
            appearanceStyleRepository.listCatalogEntries()
        }
        updateState { it.copy(catalog = catalog) }
        syncCatalogSelection()
    }

    private suspend fun resolvePreviewStyle(styleName: String): AppearanceStyle? {
        return withContext(dispatcherProvider.io) {
            // Any failure, including the repository throwing, yields null instead of ending the
            // preview job with an exception.
            runCatching { appearanceStyleRepository.resolveStyle(styleName, now()) }.getOrNull()
        }
    }

    private fun emitSelectStyle(styleName: String) {
        // The send runs in an untracked launch, so a full buffer never blocks the caller and close
        // does not cancel it.
        scope.launch {
            commandsChannel.send(AppearanceStyleUiCommand.SelectStyle(styleName = styleName))
        }
    }

    // Retries the transform until the state was not changed concurrently.
    internal fun updateState(transform: (AppearanceStyleState) -> AppearanceStyleState) {
        // The transform may run more than once, so it must only compute a new state from its
        // argument; compareAndSet compares by equality, so a transform returning an equal state
        // succeeds without changing the value.
        while (true) {
            val previous = _state.value
            val next = transform(previous)
            if (_state.compareAndSet(previous, next)) {
                return
            }
        }
    }

    private companion object {
        /**
         * Paired with the "user/styles" path when the hold is taken.
         */
        const val STYLE_EDIT_APPLY_HOLD_REASON = "style_edit"
    }
}
