/*
 * Runs a screen for picking, creating, renaming, deleting and sharing annotation collections. The
 * UI sends events into onEvent, which updates an immutable AnnotationCollectionsState held in a
 * StateFlow, or starts repository and file work on the io dispatcher. One-off results go back
 * through a buffered channel exposed as a Flow: a chosen collection, a dismissal, a change of the
 * active id, or a zipped share archive. Create, rename, delete and open all end in reloadItems,
 * which rebuilds the item list from the repository. open replaces the whole state and starts the
 * first load.
 */
package ua.fenvovan.mp.feature.annotation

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
import kotlinx.coroutines.withContext

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.ZipArchiveCreator
import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

class AnnotationCollectionsViewModel(
    private val repository: AnnotationCollectionRepository,
    private val fileSystem: FileSystem,
    private val zipArchiveCreator: ZipArchiveCreator,
    private val dispatcherProvider: DispatcherProvider,
    private val now: () -> String = { Clock.System.now().toString() },
) {
    // SupervisorJob keeps one failed child coroutine from cancelling the scope, so later launches
    // still run.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow: MutableStateFlow<AnnotationCollectionsState> =
        MutableStateFlow(AnnotationCollectionsState())
    val state: StateFlow<AnnotationCollectionsState> = stateFlow.asStateFlow()

    private val commandsChannel: Channel<AnnotationCollectionsUiCommand> =
        Channel(Channel.BUFFERED)
    // receiveAsFlow hands each command to one collector only, so a command is consumed once even
    // if several collectors are active.
    val commands: Flow<AnnotationCollectionsUiCommand> = commandsChannel.receiveAsFlow()

    // Holds the latest reload so the next reloadItems can cancel it before its late result
    // overwrites newer state.
    private var loadJob: Job? = null
    // Mirrors the active id outside the state so coroutines on the main dispatcher can read and change it. reloadItems
    // copies it into state on every reload.
    private var activeCollectionId: String = "main"

    // Guarded branches return early when allowMutations is false and leave state unchanged;
    // selection, naming and delete events depend on this gate.
    fun onEvent(event: AnnotationCollectionsUiEvent) {
        when (event) {
            is AnnotationCollectionsUiEvent.Open -> open(event.activeCollectionId, event.mode)
            is AnnotationCollectionsUiEvent.SelectForApply ->
                updateState { it.copy(draftSelectedId = event.collectionId) }
            is AnnotationCollectionsUiEvent.EnterSelection -> {
                if (!stateFlow.value.allowMutations) return
                updateState { it.copy(mutateSelectedIds = setOf(event.collectionId)) }
            }
            is AnnotationCollectionsUiEvent.ToggleInSelection -> {
                if (!stateFlow.value.allowMutations) return
                updateState { current ->
                    val updated =
                        if (current.mutateSelectedIds.contains(event.collectionId)) {
                            // Toggling removes an id that is present and adds one that is absent,
                            // so {a, b} toggled with b gives {a}.
                            current.mutateSelectedIds - event.collectionId
                        } else {
                            current.mutateSelectedIds + event.collectionId
                        }
                    current.copy(mutateSelectedIds = updated)
                }
            }
            is AnnotationCollectionsUiEvent.DoubleTapItem -> {
                // In selection mode a double tap replaces the selection with the single tapped
                // item. Otherwise it picks the item and confirms at once, which emits
                // CollectionSelected and then Dismiss.
                val current = stateFlow.value
                if (current.selectionMode) {
                    if (!current.allowMutations) return
                    updateState { it.copy(mutateSelectedIds = setOf(event.collectionId)) }
                } else {
                    updateState { it.copy(draftSelectedId = event.collectionId) }
                    confirmSelection()
                }
            }
            AnnotationCollectionsUiEvent.ConfirmSelection -> confirmSelection()
            AnnotationCollectionsUiEvent.StartCreate -> {
                if (!stateFlow.value.allowMutations) return
                updateState {
                    it.copy(
                        phase = AnnotationCollectionsPhase.NAME_CREATE,
                        draftName = DEFAULT_NEW_COLLECTION_NAME,
                        editingId = null,
                    )
                }
            }
            AnnotationCollectionsUiEvent.StartRename -> {
                if (!stateFlow.value.allowMutations) return
                // Rename needs exactly one selected id; with none or several it does nothing. The
                // draft name starts as the id, because ids are used as names.
                val singleId = stateFlow.value.mutateSelectedIds.singleOrNull() ?: return
                updateState {
                    it.copy(
                        phase = AnnotationCollectionsPhase.NAME_RENAME,
                        draftName = singleId,
                        editingId = singleId,
                        mutateSelectedIds = emptySet(),
                    )
                }
            }
            is AnnotationCollectionsUiEvent.NameConfirmed -> onNameConfirmed(event.name)
            // Only the phase is reset; draftName and editingId keep their values until the next
            // StartCreate or StartRename.
            AnnotationCollectionsUiEvent.CancelName ->
                updateState { it.copy(phase = AnnotationCollectionsPhase.LIST) }
            AnnotationCollectionsUiEvent.RequestDelete -> {
                if (!stateFlow.value.allowMutations) return
                // Snapshots the current selection as the ids awaiting confirmation; an empty
                // selection gives an empty list, not null.
                updateState { it.copy(deleteConfirmIds = it.mutateSelectedIds.toList()) }
            }
            AnnotationCollectionsUiEvent.ConfirmDelete -> confirmDelete()
            AnnotationCollectionsUiEvent.CancelDelete ->
                updateState { it.copy(deleteConfirmIds = null) }
            AnnotationCollectionsUiEvent.ShareSelected -> {
                if (!stateFlow.value.allowMutations) return
                shareSelected()
            }
            AnnotationCollectionsUiEvent.ExitSelectionMode ->
                updateState { it.copy(mutateSelectedIds = emptySet()) }
            AnnotationCollectionsUiEvent.RequestDismiss -> requestDismiss()
        }
    }

    private fun open(activeId: String, mode: AnnotationCollectionsMode) {
        // A blank id such as "  " falls back to "main".
        activeCollectionId = activeId.ifBlank { "main" }
        // Builds a fresh state instead of copying, so items, selection, phase and pending deletes
        // from an earlier opening are discarded; isLoading stays true until reloadItems writes.
        updateState {
            AnnotationCollectionsState(
                activeCollectionId = activeCollectionId,
                mode = mode,
                draftSelectedId = activeCollectionId,
                isLoading = true,
            )
        }
        reloadItems()
    }

    private fun onNameConfirmed(rawName: String) {
        // Rejected names (blank, or containing a slash or backslash) are ignored and the naming
        // phase stays open.
        val id = normalizeCollectionId(rawName) ?: return
        val state = stateFlow.value
        when (state.phase) {
            AnnotationCollectionsPhase.NAME_CREATE -> {
                // A name that matches an existing id is ignored, so the create dialog stays open
                // instead of overwriting that collection.
                if (state.existingIds.contains(id)) return
                scope.launch {
                    // Repository work runs on io with a timestamp from now(); the state update
                    // after it runs back on the scope's main dispatcher.
                    withContext(dispatcherProvider.io) { repository.ensureCollection(id, now()) }
                    updateState {
                        it.copy(
                            phase = AnnotationCollectionsPhase.LIST,
                            draftSelectedId = id,
                        )
                    }
                    reloadItems()
                }
            }
            AnnotationCollectionsPhase.NAME_RENAME -> {
                val from = state.editingId ?: return
                // Confirming the unchanged name just closes the dialog without touching the
                // repository.
                if (id == from) {
                    updateState { it.copy(phase = AnnotationCollectionsPhase.LIST) }
                    return
                }
                if (state.existingIds.contains(id)) return
                scope.launch {
                    withContext(dispatcherProvider.io) { repository.renameCollection(from, id) }
                    // When the renamed collection is the active one, the mirror field is updated
                    // and the host is told through ActiveCollectionIdChanged. Otherwise the active
                    // id carries over.
                    var nextActive = activeCollectionId
                    if (activeCollectionId == from) {
                        nextActive = id
                        activeCollectionId = id
                        emitCommand(AnnotationCollectionsUiCommand.ActiveCollectionIdChanged(id))
                    }
                    updateState {
                        it.copy(
                            phase = AnnotationCollectionsPhase.LIST,
                            draftSelectedId = id,
                            activeCollectionId = nextActive,
                            editingId = null,
                        )
                    }
                    reloadItems()
                }
            }
            // A name confirmation outside a naming phase has no effect.
            AnnotationCollectionsPhase.LIST -> Unit
        }
    }

    private fun confirmDelete() {
        // A null list means no delete confirmation is pending.
        val ids = stateFlow.value.deleteConfirmIds ?: return
        scope.launch {
            withContext(dispatcherProvider.io) { ids.forEach { repository.deleteCollection(it) } }
            var fallbackActive = activeCollectionId
            // Deleting the active collection falls back to "main", recreating it if needed
            if (activeCollectionId in ids) {
                fallbackActive = "main"
                // The remaining ids decide whether "main" must be recreated. For example, deleting
                // ["main", "x"] while "main" is active removes it, so ensureCollection recreates
                // it.
                val remaining = withContext(dispatcherProvider.io) { repository.listCollectionIds() }
                if (!remaining.contains(fallbackActive)) {
                    withContext(dispatcherProvider.io) { repository.ensureCollection(fallbackActive, now()) }
                }
                activeCollectionId = fallbackActive
                emitCommand(AnnotationCollectionsUiCommand.ActiveCollectionIdChanged(fallbackActive))
            }
            updateState {
                it.copy(
                    deleteConfirmIds = null,
                    mutateSelectedIds = emptySet(),
                    activeCollectionId = fallbackActive,
                    draftSelectedId = it.draftSelectedId?.takeIf { id -> id !in ids } ?: fallbackActive,
                )
            }
            reloadItems()
        }
    }

    private fun shareSelected() {
        // Sharing works only with exactly one selected id; the selection is cleared before the
        // archive is built.
        val id = stateFlow.value.mutateSelectedIds.singleOrNull() ?: return
        updateState { it.copy(mutateSelectedIds = emptySet()) }
        scope.launch(dispatcherProvider.io) {
            val path = AnnotationPaths.collectionPath(id)
            // A collection path that does not exist ends the share silently, and no command is
            // emitted.
            if (!fileSystem.exists(path)) return@launch
            // The whole archive is built in memory and carried in the command as a byte array.
            val bytes = zipArchiveCreator.zipToBytes(fileSystem, path)
            emitCommand(
                AnnotationCollectionsUiCommand.ShareCollection(
                    collectionId = id,
                    archiveFileName = AnnotationPaths.collectionZipShareFileName(id),
                    zipBytes = bytes,
                ),
            )
        }
    }

    private fun confirmSelection() {
        // With no draft selected nothing is emitted and the screen stays open.
        val id = stateFlow.value.draftSelectedId ?: return
        emitCommand(AnnotationCollectionsUiCommand.CollectionSelected(id))
        emitCommand(AnnotationCollectionsUiCommand.Dismiss)
    }

    private fun requestDismiss() {
        val current = stateFlow.value
        // In selection mode a dismiss request only clears the selection; otherwise it asks the
        // host to close.
        if (current.selectionMode) {
            updateState { it.copy(mutateSelectedIds = emptySet()) }
        } else {
            emitCommand(AnnotationCollectionsUiCommand.Dismiss)
        }
    }

    private fun reloadItems() {
        // The active id is captured before launching, so the load writes the id that was current
        // when the reload was requested.
        val active = activeCollectionId
        loadJob?.cancel()
        loadJob =
            scope.launch(dispatcherProvider.io) {
                val ids = repository.listCollectionIds()
                // Collections that fail to load or are not found are left out of the list, so the
                // list can be shorter than listCollectionIds.
                val items =
                    ids.mapNotNull { id ->
                        when (val r = repository.loadCollection(id)) {
                            is SettingsLoadResult.Loaded -> AnnotationCollectionListItem(
                                id = id,
                                categoryCount = r.value.categories.size,
                                annotationCount = r.value.annotations.size,
                            )
                            is SettingsLoadResult.Failed,
                            is SettingsLoadResult.NotFound -> null
                        }
                    }
                updateState {
                    it.copy(items = items, activeCollectionId = active, isLoading = false)
                }
            }
    }

    // MutableStateFlow.update retries under contention, so the lambda may run more than once and
    // must stay free of side effects.
    private fun updateState(update: (AnnotationCollectionsState) -> AnnotationCollectionsState) {
        stateFlow.update(update)
    }

    private fun emitCommand(command: AnnotationCollectionsUiCommand) {
        // Sending in a launched coroutine lets callers stay non-suspending; send suspends only
        // when the buffer is full.
        scope.launch { commandsChannel.send(command) }
    }

    companion object {
        const val OVERFLOW_SHARE = "share"
        /**
         * Prefilled as the draft name when creation starts.
         */
        const val DEFAULT_NEW_COLLECTION_NAME = "new"

        /**
         * Trims the raw name and rejects blank names or names with a path separator. "  foo "
         * gives "foo"; "a/b" and "" give null.
         */
        fun normalizeCollectionId(raw: String): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            if ('/' in trimmed || '\\' in trimmed) return null
            return trimmed
        }
    }
}
