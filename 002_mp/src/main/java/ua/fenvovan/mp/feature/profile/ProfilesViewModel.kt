/*
 * Runs a profile-management screen. UI events enter through onEvent and become copies of one
 * immutable ProfilesState, held in a StateFlow. One-off effects go out through a buffered command
 * channel: switching, dismissing, sharing, picking files and workspace reloads. Repository work
 * runs on the io dispatcher inside a supervisor scope on main, and most edits end with
 * reloadItems, which reloads the list and picks a valid selection again. The mutable
 * activeProfilePath is shared by every operation: open sets it, a rename can move it, and flush,
 * restore, reset and device-settings actions compare paths against it.
 */
package ua.fenvovan.mp.feature.profile

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.PickedFile
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

/**
 * The clock, the snapshot stamp and the flush hook are constructor functions, so they can be
 * swapped out; the default flush does nothing.
 */
class ProfilesViewModel(
    internal val profileRepository: ProfileRepository,
    private val deviceWorkspaceRepository: DeviceWorkspaceRepository,
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    internal val now: () -> String = { Clock.System.now().toString() },
    private val snapshotStamp: () -> String = { ProfilePaths.snapshotStampNow() },
    /** Flushes the active profile's in-memory state before its stored file is used. */
    private val flushActiveProfile: suspend () -> Unit = {},
) {
    // Because of the SupervisorJob, a child coroutine that throws does not cancel the scope or the
    // other launches. Work started without a dispatcher, such as command sends, runs on main.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(ProfilesState())
    val state: StateFlow<ProfilesState> = stateFlow.asStateFlow()

    // With BUFFERED capacity, a send suspends only once the buffer is full. receiveAsFlow hands
    // each command to exactly one collector, so commands are not broadcast.
    private val commandsChannel = Channel<ProfilesUiCommand>(Channel.BUFFERED)
    val commands: Flow<ProfilesUiCommand> = commandsChannel.receiveAsFlow()

    // This is the same fallback path that open uses when it is given a blank path.
    internal var activeProfilePath: String = "user/profiles/default.profile.json"

    // Simple events change state synchronously here. Events that touch storage go to private
    // helpers that launch on io.
    fun onEvent(event: ProfilesUiEvent) {
        when (event) {
            is ProfilesUiEvent.Open -> open(event.activeProfilePath, event.importAvailable)
            is ProfilesUiEvent.SelectForApply ->
                updateState { it.copy(draftSelectedPath = event.path) }
            is ProfilesUiEvent.EnterSelection ->
                updateState {
                    // Replaces any earlier mutate selection with just this path.
                    it.copy(
                        mutateSelectedPaths = setOf(event.path),
                    )
                }
            is ProfilesUiEvent.ToggleInSelection ->
                updateState { st ->
                    val updated = if (event.path in st.mutateSelectedPaths) {
                        st.mutateSelectedPaths - event.path
                    } else {
                        st.mutateSelectedPaths + event.path
                    }
                    st.copy(mutateSelectedPaths = updated)
                }
            is ProfilesUiEvent.DoubleTapItem -> {
                // The decision reads a snapshot of the state taken before any update. In selection
                // mode the selection narrows to this one item; otherwise the item is chosen and
                // confirmed straight away.
                val current = stateFlow.value
                if (current.selectionMode) {
                    updateState {
                        it.copy(
                            mutateSelectedPaths = setOf(event.path),
                        )
                    }
                } else {
                    updateState { it.copy(draftSelectedPath = event.path) }
                    // StateFlow.update is synchronous, so confirmSelection already sees the
                    // draftSelectedPath just set.
                    confirmSelection()
                }
            }
            ProfilesUiEvent.ConfirmSelection -> confirmSelection()
            ProfilesUiEvent.StartCreate ->
                updateState {
                    // Clears editingPath and copySourcePath left over from an earlier rename or
                    // copy, and starts the name empty.
                    it.copy(
                        phase = ProfilesPhase.NAME_CREATE,
                        draftName = "",
                        editingPath = null,
                        copySourcePath = null,
                    )
                }
            ProfilesUiEvent.StartRename -> {
                // Does nothing unless singleMutatePath is non-null and matches a listed item.
                // Default profiles can never be renamed.
                val path = stateFlow.value.singleMutatePath ?: return
                val item = stateFlow.value.items.firstOrNull { it.path == path } ?: return
                if (item.isDefault) return
                updateState {
                    it.copy(
                        phase = ProfilesPhase.NAME_RENAME,
                        draftName = item.baseName,
                        editingPath = path,
                        mutateSelectedPaths = emptySet(),
                    )
                }
            }
            // Copying is allowed for default profiles as well. The name is prefilled from the base
            // name, so "Work" becomes "Work copy".
            ProfilesUiEvent.StartCopy -> {
                val path = stateFlow.value.singleMutatePath ?: return
                val item = stateFlow.value.items.firstOrNull { it.path == path } ?: return
                updateState {
                    it.copy(
                        phase = ProfilesPhase.NAME_COPY,
                        draftName = "${item.baseName} copy",
                        copySourcePath = path,
                        mutateSelectedPaths = emptySet(),
                    )
                }
            }
            is ProfilesUiEvent.NameConfirmed -> onNameConfirmed(event.name)
            // Only the phase changes. draftName, editingPath and copySourcePath stay until the
            // next Start event overwrites them.
            ProfilesUiEvent.CancelName ->
                updateState {
                    it.copy(
                        phase = ProfilesPhase.LIST,
                    )
                }
            // An empty deletable set opens no confirmation at all.
            ProfilesUiEvent.RequestDelete -> {
                val paths = stateFlow.value.deletableSelectedPaths
                if (paths.isEmpty()) return
                updateState { it.copy(deleteConfirmPaths = paths) }
            }
            ProfilesUiEvent.ConfirmDelete -> confirmDelete()
            ProfilesUiEvent.CancelDelete -> updateState { it.copy(deleteConfirmPaths = null) }
            ProfilesUiEvent.ShareSelected -> shareSelected()
            ProfilesUiEvent.SaveSnapshot -> saveSnapshot()
            ProfilesUiEvent.StartRestoreSnapshot -> startRestoreSnapshot()
            is ProfilesUiEvent.SelectSnapshot ->
                updateState { it.copy(draftSnapshotPath = event.path) }
            ProfilesUiEvent.ConfirmRestoreSnapshot -> confirmRestoreSnapshot()
            ProfilesUiEvent.CancelRestoreSnapshot -> cancelRestoreSnapshot()
            ProfilesUiEvent.RequestDeleteSnapshot -> requestDeleteSnapshot()
            ProfilesUiEvent.ConfirmDeleteSnapshot -> confirmDeleteSnapshot()
            ProfilesUiEvent.CancelDeleteSnapshot ->
                updateState { it.copy(deleteSnapshotConfirmPath = null) }
            // The path to reset is held in resetConfirmPath until ConfirmReset or CancelReset.
            ProfilesUiEvent.RequestReset -> {
                val path = stateFlow.value.singleMutatePath ?: return
                updateState { it.copy(resetConfirmPath = path) }
            }
            ProfilesUiEvent.ConfirmReset -> confirmReset()
            ProfilesUiEvent.CancelReset -> updateState { it.copy(resetConfirmPath = null) }
            is ProfilesUiEvent.RequestDeviceSettingsAction -> {
                // Stores the path together with the requested action, so the confirm step needs no
                // further lookup.
                val path = stateFlow.value.singleMutatePath ?: return
                updateState { it.copy(deviceSettingsConfirm = ProfileDeviceSettingsConfirm(path, event.action)) }
            }
            ProfilesUiEvent.ConfirmDeviceSettingsAction -> confirmDeviceSettingsAction()
            ProfilesUiEvent.CancelDeviceSettingsAction ->
                updateState { it.copy(deviceSettingsConfirm = null) }
            ProfilesUiEvent.RequestImport -> {
                // importAvailable comes from the Open event; while it is false the picker command
                // is never sent.
                if (!stateFlow.value.importAvailable) return
                emitCommand(ProfilesUiCommand.PickImportFiles)
            }
            is ProfilesUiEvent.ImportFiles -> importFiles(event.files)
            ProfilesUiEvent.ExitSelectionMode ->
                updateState { it.copy(mutateSelectedPaths = emptySet()) }
            ProfilesUiEvent.RequestDismiss -> requestDismiss()
        }
    }

    private fun open(activeProfilePath: String, importAvailable: Boolean) {
        // A blank path falls back to the built-in default.
        this.activeProfilePath = activeProfilePath.ifBlank { "user/profiles/default.profile.json" }
        updateState {
            // The whole state is replaced rather than copied, so nothing from an earlier session
            // carries over. isLoading stays true until reloadItems publishes the list.
            ProfilesState(
                isLoading = true,
                activeProfilePath = this.activeProfilePath,
                draftSelectedPath = this.activeProfilePath,
                importAvailable = importAvailable,
            )
        }
        reloadItems()
    }

    // The name is trimmed, and an empty result is ignored. A target path already in existingPaths
    // also returns early, which leaves the phase and the dialog open. A repository failure caught
    // by runCatching likewise leaves the phase unchanged.
    private fun onNameConfirmed(rawName: String) {
        val name = rawName.trim()
        if (name.isEmpty()) return
        val current = stateFlow.value
        val targetPath = ProfilePaths.profilePathForName(name)
        when (current.phase) {
            ProfilesPhase.NAME_CREATE -> {
                if (targetPath in current.existingPaths) return
                // On success the new path becomes the draft selection, and the reload keeps it
                // selected because it is now listed.
                scope.launch(dispatcherProvider.io) {
                    runCatching { profileRepository.createProfile(name, now()) }
                        .onSuccess { path ->
                            updateState {
                                it.copy(
                                    phase = ProfilesPhase.LIST,
                                    draftSelectedPath = path,
                                )
                            }
                            reloadItems()
                        }
                }
            }
            ProfilesPhase.NAME_RENAME -> {
                val fromPath = current.editingPath ?: return
                // If the trimmed name maps back to the current path (for example " Work " for
                // Work), the dialog closes without touching storage.
                if (targetPath == fromPath) {
                    updateState {
                        it.copy(
                            phase = ProfilesPhase.LIST,
                        )
                    }
                    return
                }
                if (targetPath in current.existingPaths) return
                scope.launch(dispatcherProvider.io) {
                    // The active profile is flushed first, so the file being renamed holds its
                    // latest in-memory state.
                    flushIfActive(fromPath)
                    runCatching { profileRepository.renameProfile(fromPath, name, now()) }
                        .onSuccess { path ->
                            var nextActive = activeProfilePath
                            // When the active profile itself was renamed, both the field and the
                            // state follow the new path. The host is then told to reload its
                            // workspace, since its open file has moved.
                            if (activeProfilePath == fromPath) {
                                nextActive = path
                                activeProfilePath = path
                                emitCommand(ProfilesUiCommand.ReloadWorkspace)
                            }
                            updateState {
                                it.copy(
                                    phase = ProfilesPhase.LIST,
                                    editingPath = null,
                                    activeProfilePath = nextActive,
                                    draftSelectedPath = path,
                                )
                            }
                            reloadItems()
                        }
                }
            }
            ProfilesPhase.NAME_COPY -> {
                val sourcePath = current.copySourcePath ?: return
                if (targetPath in current.existingPaths) return
                scope.launch(dispatcherProvider.io) {
                    // The active profile is flushed first, so the copy starts from its current
                    // state.
                    flushIfActive(sourcePath)
                    runCatching { profileRepository.copyProfile(sourcePath, name, now()) }
                        .onSuccess { path ->
                            updateState {
                                it.copy(
                                    phase = ProfilesPhase.LIST,
                                    copySourcePath = null,
                                    draftSelectedPath = path,
                                )
                            }
                            reloadItems()
                        }
                }
            }
            // Name confirmation has no meaning in these phases.
            ProfilesPhase.LIST,
            ProfilesPhase.PICK_SNAPSHOT,
            -> Unit
        }
    }

    private fun confirmDelete() {
        val paths = stateFlow.value.deleteConfirmPaths ?: return
        scope.launch(dispatcherProvider.io) {
            // Deletes run one after another, each with its own timestamp. Afterwards the reload
            // moves the selection off any deleted path.
            paths.forEach { profileRepository.deleteProfile(it, now()) }
            updateState {
                it.copy(
                    deleteConfirmPaths = null,
                    mutateSelectedPaths = emptySet(),
                )
            }
            reloadItems()
        }
    }

    // The selection is cleared before the io work starts. If readProfileBytes returns null,
    // nothing is shared. The file name is the last path segment, so
    // "user/profiles/work.profile.json" gives "work.profile.json".
    private fun shareSelected() {
        val path = stateFlow.value.singleMutatePath ?: return
        val item = stateFlow.value.items.firstOrNull { it.path == path } ?: return
        updateState { it.copy(mutateSelectedPaths = emptySet()) }
        scope.launch(dispatcherProvider.io) {
            flushIfActive(path)
            val bytes = profileRepository.readProfileBytes(path) ?: return@launch
            emitCommand(
                ProfilesUiCommand.ShareProfile(
                    displayName = item.baseName,
                    fileName = path.substringAfterLast('/'),
                    bytes = bytes,
                ),
            )
        }
    }

    private fun saveSnapshot() {
        val path = stateFlow.value.singleMutatePath ?: return
        updateState { it.copy(mutateSelectedPaths = emptySet()) }
        scope.launch(dispatcherProvider.io) {
            flushIfActive(path)
            // Any failure is swallowed, and neither the list nor the phase changes.
            runCatching { profileRepository.saveSnapshot(path, snapshotStamp()) }
        }
    }

    // Lists the snapshots for the selected profile and opens the picker with the first one
    // preselected. An empty list leaves draftSnapshotPath null, so confirmRestoreSnapshot then
    // does nothing.
    private fun startRestoreSnapshot() {
        val path = stateFlow.value.singleMutatePath ?: return
        updateState { it.copy(mutateSelectedPaths = emptySet()) }
        scope.launch(dispatcherProvider.io) {
            val snapshots = profileRepository.listSnapshots(path)
            updateState {
                it.copy(
                    phase = ProfilesPhase.PICK_SNAPSHOT,
                    snapshots = snapshots,
                    restoreTargetPath = path,
                    draftSnapshotPath = snapshots.firstOrNull()?.path,
                )
            }
        }
    }

    // Clears every snapshot field as well as the phase, so the next restore starts fresh.
    private fun cancelRestoreSnapshot() {
        updateState {
            it.copy(
                phase = ProfilesPhase.LIST,
                snapshots = emptyList(),
                restoreTargetPath = null,
                draftSnapshotPath = null,
                deleteSnapshotConfirmPath = null,
            )
        }
    }

    private fun requestDeleteSnapshot() {
        // The snapshot to delete is always the one currently highlighted in the picker.
        val path = stateFlow.value.draftSnapshotPath ?: return
        updateState { it.copy(deleteSnapshotConfirmPath = path) }
    }

    private fun confirmDeleteSnapshot() {
        // Both a pending delete and a restore target are needed. After the delete succeeds, the
        // list is read again and the first remaining snapshot is highlighted.
        val snapshotPath = stateFlow.value.deleteSnapshotConfirmPath ?: return
        val targetPath = stateFlow.value.restoreTargetPath ?: return
        scope.launch(dispatcherProvider.io) {
            runCatching { profileRepository.deleteSnapshot(snapshotPath) }
                .onSuccess {
                    val snapshots = profileRepository.listSnapshots(targetPath)
                    updateState {
                        it.copy(
                            snapshots = snapshots,
                            draftSnapshotPath = snapshots.firstOrNull()?.path,
                            deleteSnapshotConfirmPath = null,
                        )
                    }
                }
        }
    }

    // The target and snapshot are captured before launching, so later state changes do not affect
    // this restore. Only a successful restore of the active profile triggers a workspace reload.
    private fun confirmRestoreSnapshot() {
        val current = stateFlow.value
        val snapshotPath = current.draftSnapshotPath ?: return
        val targetPath = current.restoreTargetPath ?: return
        scope.launch(dispatcherProvider.io) {
            runCatching {
                profileRepository.restoreSnapshot(snapshotPath, targetPath, now())
            }.onSuccess {
                if (targetPath == activeProfilePath) {
                    emitCommand(ProfilesUiCommand.ReloadWorkspace)
                }
                updateState {
                    it.copy(
                        phase = ProfilesPhase.LIST,
                        snapshots = emptyList(),
                        restoreTargetPath = null,
                        draftSnapshotPath = null,
                        deleteSnapshotConfirmPath = null,
                    )
                }
            }
        }
    }

    private fun confirmReset() {
        val path = stateFlow.value.resetConfirmPath ?: return
        // The dialog and selection close at once, before any loading happens.
        updateState { it.copy(resetConfirmPath = null, mutateSelectedPaths = emptySet()) }
        scope.launch(dispatcherProvider.io) {
            // Only a Loaded result continues. Any other result ends the reset silently.
            val profile = (profileRepository.loadProfile(path) as? SettingsLoadResult.Loaded)?.value
                ?: return@launch
            val deviceWorkspace = deviceWorkspaceRepository.ensureForProfile(path, profile, now())
            // An ActiveProfile is built for the chosen path even when it is not the active one,
            // and its DeviceAppState records the real active path. Each now() call reads the clock
            // again.
            profileSettingsRecoveryCoordinator.resetProfileSettings(
                ActiveProfile(
                    profilePath = path,
                    profile = profile,
                    deviceWorkspacePath = ProfilePaths.deviceProfilePathForProfile(path),
                    deviceWorkspace = deviceWorkspace,
                    deviceAppState = DeviceAppState(updatedAt = now(), activeProfilePath = activeProfilePath),
                ),
                now(),
            )
            if (path == activeProfilePath) {
                emitCommand(ProfilesUiCommand.ReloadWorkspace)
            }
        }
    }

    private fun confirmDeviceSettingsAction() {
        val confirm = stateFlow.value.deviceSettingsConfirm ?: return
        updateState { it.copy(deviceSettingsConfirm = null, mutateSelectedPaths = emptySet()) }
        // For the active profile the host performs the action itself, through a command, and
        // nothing is written here.
        if (confirm.path == activeProfilePath) {
            emitCommand(ProfilesUiCommand.ActiveProfileDeviceSettings(confirm.action))
            return
        }
        // The repository loads the profile and writes its device settings itself.
        scope.launch(dispatcherProvider.io) {
            // One timestamp is shared by whichever action runs.
            val timestamp = now()
            when (confirm.action) {
                ProfileDeviceSettingsAction.PUSH ->
                    profileRepository.pushDeviceSettings(confirm.path, timestamp)
                ProfileDeviceSettingsAction.ADOPT ->
                    profileRepository.adoptDeviceSettingsTemplate(confirm.path, timestamp)
            }
        }
    }

    // Each file is imported on its own, so a failing file does not stop the rest. There is one
    // reload after all files.
    private fun importFiles(files: List<PickedFile>) {
        if (files.isEmpty()) return
        scope.launch(dispatcherProvider.io) {
            for (picked in files) {
                runCatching { profileRepository.importProfile(picked.name, picked.content, now()) }
            }
            reloadItems()
        }
    }

    private fun confirmSelection() {
        val path = stateFlow.value.draftSelectedPath ?: return
        scope.launch {
            // Both sends run in one coroutine, which guarantees SwitchProfile is delivered before
            // Dismiss; two separate emitCommand launches would each run in their own coroutine.
            commandsChannel.send(ProfilesUiCommand.SwitchProfile(path))
            commandsChannel.send(ProfilesUiCommand.Dismiss)
        }
    }

    private fun requestDismiss() {
        val current = stateFlow.value
        // Back handling removes one layer per call, in this order: snapshot-delete confirmation,
        // selection mode, the snapshot picker, and only then dismissing the screen.
        when {
            current.deleteSnapshotConfirmPath != null ->
                updateState { it.copy(deleteSnapshotConfirmPath = null) }
            current.selectionMode ->
                updateState { it.copy(mutateSelectedPaths = emptySet()) }
            current.phase == ProfilesPhase.PICK_SNAPSHOT ->
                cancelRestoreSnapshot()
            else -> emitCommand(ProfilesUiCommand.Dismiss)
        }
    }

    private var loadJob: Job? = null

    internal fun reloadItems() {
        // Any earlier load still running is cancelled, so when cancellation takes effect before
        // its update, only the newest listing is applied.
        loadJob?.cancel()
        loadJob = scope.launch(dispatcherProvider.io) {
            val items = profileRepository.listProfiles()
            val paths = items.map { it.path }.toSet()
            updateState {
                // The selection keeps the draft if it is still listed, then falls back to the
                // active path, then to the first item, then to null. For example, if the draft "a"
                // was deleted and the active "b" exists, "b" is selected.
                val selected = (it.draftSelectedPath?.takeIf { p -> p in paths })
                    ?: activeProfilePath.takeIf { p -> p in paths }
                    ?: items.firstOrNull()?.path
                it.copy(
                    items = items,
                    activeProfilePath = activeProfilePath,
                    isLoading = false,
                    draftSelectedPath = selected,
                )
            }
        }
    }

    // Does nothing for inactive profiles. Otherwise it suspends until the flush has run on main,
    // so the repository call that follows reads the flushed file.
    private suspend fun flushIfActive(path: String) {
        if (path != activeProfilePath) return
        withContext(dispatcherProvider.main) {
            flushActiveProfile()
        }
    }

    internal fun updateState(transform: (ProfilesState) -> ProfilesState) {
        // MutableStateFlow.update applies the transform atomically and may run it again under
        // contention, so the transforms passed in should have no side effects.
        stateFlow.update(transform)
    }

    internal fun emitCommand(command: ProfilesUiCommand) {
        // Never blocks the caller. If the buffer is full, the launched send waits until a
        // collector drains it.
        scope.launch { commandsChannel.send(command) }
    }

    companion object {
        const val OVERFLOW_SHARE = "share"
        const val OVERFLOW_SAVE_SNAPSHOT = "save_snapshot"
        const val OVERFLOW_RESTORE_SNAPSHOT = "restore_snapshot"
        const val OVERFLOW_IMPORT = "import"
        const val OVERFLOW_PUSH_DEVICE_SETTINGS = "push_device_settings"
        const val OVERFLOW_ADOPT_DEVICE_SETTINGS = "adopt_device_settings"
    }
}
