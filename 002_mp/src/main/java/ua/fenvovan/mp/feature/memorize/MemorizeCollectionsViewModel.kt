/*
 * Drives a screen that lists memorize collections and lets the user pick one to apply, create,
 * rename, delete or share a collection as a zip archive. The UI feeds events into onEvent.
 * Synchronous changes go straight into the state flow through updateState, and one-shot effects go
 * out through a buffered command channel. Repository and file-system work runs on the io
 * dispatcher. Each mutation ends by calling reloadItems, which rebuilds the list from the
 * repository. The active collection id lives in a field that is mirrored into the state, and Open
 * rebuilds the state from scratch before the first load.
 */
package ua.fenvovan.mp.feature.memorize

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizePaths
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

/**
 * The now supplier gives the timestamp string passed to repository writes; by default it is the
 * current Instant in its ISO-8601 text form.
 */
public class MemorizeCollectionsViewModel(
    private val repository: MemorizeCollectionRepository,
    private val fileSystem: FileSystem,
    private val zipArchiveCreator: ZipArchiveCreator,
    private val dispatcherProvider: DispatcherProvider,
    private val now: () -> String = { Clock.System.now().toString() },
) {
    // SupervisorJob keeps a child coroutine that throws from failing its siblings, so later events
    // can still launch work.
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val _state = MutableStateFlow(MemorizeCollectionsState())
    public val state: StateFlow<MemorizeCollectionsState> = _state.asStateFlow()

    // With a buffered channel, send rarely suspends, and receiveAsFlow hands each command to a
    // single collector without replaying it.
    private val _commands = Channel<MemorizeCollectionsUiCommand>(Channel.BUFFERED)
    public val commands: Flow<MemorizeCollectionsUiCommand> = _commands.receiveAsFlow()

    private var loadJob: Job? = null
    // Background coroutines read and write this field directly and then copy it into the state;
    // "main" is the fallback whenever no usable id exists.
    private var activeCollectionId: String = "main"

    // draftSelectedId is the single collection chosen for applying, while mutateSelectedIds is the
    // multi-selection used for rename, delete and share.
    public fun onEvent(event: MemorizeCollectionsUiEvent) {
        when (event) {
            is MemorizeCollectionsUiEvent.Open -> open(event.activeCollectionId)
            is MemorizeCollectionsUiEvent.SelectForApply ->
                updateState { copy(draftSelectedId = event.collectionId) }
            is MemorizeCollectionsUiEvent.EnterSelection ->
                updateState { copy(mutateSelectedIds = setOf(event.collectionId)) }
            is MemorizeCollectionsUiEvent.ToggleInSelection ->
                updateState {
                    copy(
                        mutateSelectedIds =
                            if (event.collectionId in mutateSelectedIds) {
                                // Removing the last toggled id leaves an empty set.
                                mutateSelectedIds - event.collectionId
                            } else {
                                mutateSelectedIds + event.collectionId
                            },
                    )
                }
            is MemorizeCollectionsUiEvent.DoubleTapItem ->
                if (state.value.selectionMode) {
                    updateState { copy(mutateSelectedIds = setOf(event.collectionId)) }
                } else {
                    updateState { copy(draftSelectedId = event.collectionId) }
                    confirmSelection()
                }
            MemorizeCollectionsUiEvent.ConfirmSelection -> confirmSelection()
            MemorizeCollectionsUiEvent.StartCreate ->
                updateState {
                    copy(
                        phase = MemorizeCollectionsPhase.NAME_CREATE,
                        draftName = DEFAULT_NEW_COLLECTION_NAME,
                        editingId = null,
                    )
                }
            MemorizeCollectionsUiEvent.StartRename -> {
                // Rename needs exactly one selected item, so an empty or multiple selection
                // ignores the event; the dialog is prefilled with the id.
                val id = state.value.mutateSelectedIds.singleOrNull() ?: return
                updateState {
                    copy(
                        phase = MemorizeCollectionsPhase.NAME_RENAME,
                        draftName = id,
                        editingId = id,
                        mutateSelectedIds = emptySet(),
                    )
                }
            }
            is MemorizeCollectionsUiEvent.NameConfirmed -> onNameConfirmed(event.name)
            MemorizeCollectionsUiEvent.CancelName ->
                updateState { copy(phase = MemorizeCollectionsPhase.LIST) }
            // The selected ids are captured as a list here, so changing the selection afterwards
            // does not change what gets deleted; a non-null value means confirmation is pending.
            MemorizeCollectionsUiEvent.RequestDelete ->
                updateState { copy(deleteConfirmIds = mutateSelectedIds.toList()) }
            MemorizeCollectionsUiEvent.ConfirmDelete -> confirmDelete()
            MemorizeCollectionsUiEvent.CancelDelete ->
                updateState { copy(deleteConfirmIds = null) }
            MemorizeCollectionsUiEvent.ShareSelected -> shareSelected()
            MemorizeCollectionsUiEvent.ExitSelectionMode ->
                updateState { copy(mutateSelectedIds = emptySet()) }
            MemorizeCollectionsUiEvent.RequestDismiss -> requestDismiss()
        }
    }

    private fun open(activeCollectionId: String) {
        // A blank or whitespace-only id such as "  " becomes "main".
        this.activeCollectionId = activeCollectionId.ifBlank { "main" }
        updateState {
            // A fresh state is built rather than copied, so items, phase and selections left over
            // from an earlier opening are dropped.
            MemorizeCollectionsState(
                activeCollectionId = this@MemorizeCollectionsViewModel.activeCollectionId,
                isLoading = true,
                draftSelectedId = this@MemorizeCollectionsViewModel.activeCollectionId,
            )
        }
        reloadItems()
    }

    private fun onNameConfirmed(rawName: String) {
        // Names that fail normalization leave the dialog open and unchanged.
        val name = normalizeCollectionId(rawName) ?: return
        val current = state.value
        when (current.phase) {
            MemorizeCollectionsPhase.NAME_CREATE -> {
                // A name that already exists is ignored silently, and the create dialog stays
                // open.
                if (name in current.existingIds) return
                scope.launch(dispatcherProvider.io) {
                    // The stored display name is title-cased, so "notes" is saved as "Notes".
                    repository.ensureCollection(name, now(), displayNameForNewCollection(name))
                    updateState {
                        copy(
                            phase = MemorizeCollectionsPhase.LIST,
                            draftSelectedId = name,
                        )
                    }
                    reloadItems()
                }
            }
            MemorizeCollectionsPhase.NAME_RENAME -> {
                val fromId = current.editingId ?: return
                // Confirming the unchanged name only closes the dialog; the repository is not
                // touched.
                if (name == fromId) {
                    updateState { copy(phase = MemorizeCollectionsPhase.LIST) }
                    return
                }
                if (name in current.existingIds) return
                scope.launch(dispatcherProvider.io) {
                    // Unlike create, rename uses the raw id as the display name with no
                    // title-casing.
                    repository.renameCollection(fromId, name, displayName = name, now = now())
                    var nextActive = activeCollectionId
                    // If the renamed collection was the active one, the active id follows the new
                    // name and the host is told through a command.
                    if (activeCollectionId == fromId) {
                        nextActive = name
                        activeCollectionId = name
                        emitCommand(MemorizeCollectionsUiCommand.ActiveCollectionIdChanged(name))
                    }
                    updateState {
                        copy(
                            activeCollectionId = nextActive,
                            phase = MemorizeCollectionsPhase.LIST,
                            editingId = null,
                            draftSelectedId = name,
                        )
                    }
                    reloadItems()
                }
            }
            MemorizeCollectionsPhase.LIST -> Unit
        }
    }

    private fun confirmDelete() {
        // Without a pending confirmation list there is nothing to delete.
        val ids = state.value.deleteConfirmIds ?: return
        scope.launch(dispatcherProvider.io) {
            ids.forEach { repository.deleteCollection(it) }
            var nextActive = activeCollectionId
            // Example: with active "a" and ids ["a","b"], the active id becomes "main", and "main"
            // is recreated first if it was deleted too or was missing.
            if (activeCollectionId in ids) {
                // The active collection was deleted: fall back to "main", recreating it if needed.
                nextActive = "main"
                val remaining = repository.listCollectionIds()
                if (nextActive !in remaining) {
                    repository.ensureCollection(nextActive, now(), name = "Main")
                }
                activeCollectionId = nextActive
                emitCommand(MemorizeCollectionsUiCommand.ActiveCollectionIdChanged(nextActive))
            }
            updateState {
                copy(
                    activeCollectionId = nextActive,
                    deleteConfirmIds = null,
                    draftSelectedId =
                        if (draftSelectedId != null && draftSelectedId !in ids) {
                            draftSelectedId
                        } else {
                            nextActive
                        },
                    mutateSelectedIds = emptySet(),
                )
            }
            reloadItems()
        }
    }

    private fun shareSelected() {
        // Only a single selected collection can be shared; otherwise nothing happens.
        val id = state.value.mutateSelectedIds.singleOrNull() ?: return
        // The selection is cleared before the archive is built, so selection mode ends even when
        // nothing gets shared.
        updateState { copy(mutateSelectedIds = emptySet()) }
        scope.launch(dispatcherProvider.io) {
            val path = MemorizePaths.collectionPath(id)
            // A collection with no folder on disk produces no share command.
            if (!fileSystem.exists(path)) return@launch
            val zip = zipArchiveCreator.zipToBytes(fileSystem, path)
            emitCommand(
                MemorizeCollectionsUiCommand.ShareCollection(
                    collectionId = id,
                    archiveFileName = MemorizePaths.collectionZipShareFileName(id),
                    zipBytes = zip,
                ),
            )
        }
    }

    private fun confirmSelection() {
        val id = state.value.draftSelectedId ?: return
        // CollectionSelected is emitted before Dismiss, so the host receives the choice and then
        // closes the screen.
        emitCommand(MemorizeCollectionsUiCommand.CollectionSelected(id))
        emitCommand(MemorizeCollectionsUiCommand.Dismiss)
    }

    private fun requestDismiss() {
        val current = state.value
        // While items are selected, dismissing only leaves selection mode and keeps the screen
        // open.
        if (current.selectionMode) {
            updateState { copy(mutateSelectedIds = emptySet()) }
        } else {
            emitCommand(MemorizeCollectionsUiCommand.Dismiss)
        }
    }

    private fun reloadItems() {
        // Cancelling the previous load keeps an older, slower listing from overwriting the result
        // of a newer reload.
        // Hopping to the scope's main dispatcher keeps loadJob read and replaced on one thread.
        scope.launch {
        loadJob?.cancel()
        loadJob = scope.launch(dispatcherProvider.io) {
            val ids = repository.listCollectionIds()
            // Collections that report NotFound or Failed are left out of the list rather than
            // shown with placeholder data, so the list may hold fewer items than ids.
            val items = ids.mapNotNull { id ->
                when (val loaded = repository.loadCollection(id)) {
                    is SettingsLoadResult.Loaded ->
                        MemorizeCollectionListItem(id, loaded.value.name, loaded.value.passages.size)
                    is SettingsLoadResult.NotFound,
                    is SettingsLoadResult.Failed,
                    -> null
                }
            }
            // Clearing isLoading here means the spinner set by Open stays until the first listing
            // completes; activeCollectionId is re-synced from the field, which rename or delete
            // may have changed.
            updateState {
                copy(
                    items = items,
                    activeCollectionId = this@MemorizeCollectionsViewModel.activeCollectionId,
                    isLoading = false,
                )
            }
        }
        }
    }

    private fun updateState(update: MemorizeCollectionsState.() -> MemorizeCollectionsState) {
        // MutableStateFlow.update retries on contention, so updates from main and io coroutines
        // are not lost; the lambda may therefore run more than once and must stay free of side
        // effects.
        _state.update { it.update() }
    }

    private fun emitCommand(command: MemorizeCollectionsUiCommand) {
        // Sending from a launched coroutine lets callers on any thread emit without suspending.
        scope.launch { _commands.send(command) }
    }

    public companion object {
        public const val DEFAULT_NEW_COLLECTION_NAME: String = "new"
        public const val OVERFLOW_SHARE: String = "share"

        /**
         * The input is trimmed, then rejected if empty or if it contains '/' or '\', since ids are
         * used to build storage paths. For example, " notes " gives "notes", while "a/b" and "   "
         * give null.
         */
        public fun normalizeCollectionId(raw: String): String? {
            val trimmed = raw.trim()
            return trimmed.takeIf { it.isNotEmpty() && it.none { ch -> ch == '/' || ch == '\\' } }
        }

        /**
         * "main" maps to "Main"; any other id only has its first character title-cased if it is
         * lowercase, so "notes" becomes "Notes" and "Work" stays "Work".
         */
        public fun displayNameForNewCollection(id: String): String =
            when (id) {
                "main" -> "Main"
                else -> id.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            }
    }
}
