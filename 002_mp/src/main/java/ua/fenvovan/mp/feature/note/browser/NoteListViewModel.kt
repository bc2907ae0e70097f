/*
 * Holds the state of one folder's note list and handles every event from it. UI events come into
 * onEvent, which changes one MutableStateFlow. Navigation requests leave as one-shot commands
 * through a buffered channel. Binding a folder marks it loading and lists its entries on the IO
 * dispatcher. Create, rename and delete each take two steps: a start event puts a prompt or
 * confirmation into state, and a confirm event reads it back, runs the repository write in scope,
 * clears it and reloads. After each draft change, a cancellable background check of whether the
 * name exists sets the prompt's taken flag, and results for an old draft are dropped.
 */
package ua.fenvovan.mp.feature.note.browser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.note.NoteRepository

/**
 * Presentation model for the folder-scoped note list.
 *
 * [onEvent] dispatches intents and state is exposed as a [StateFlow] of [NoteListUiState].
 * Loads and name checks run on the IO dispatcher within [scope].
 *
 * Navigation is expressed as one-shot [commands] — note open / folder drill-down requests flow
 * out as [NoteListUiCommand]. Write operations run on the repository directly ([scope]) and the
 * list reloads after folder creation, rename and delete.
 */
class NoteListViewModel(
    private val repository: NoteRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
    private val notesTemplateRelativePath: () -> String? = { null },
) {

    // Each change goes through update, which retries on contention, so the transforms passed here
    // may run more than once and must not have side effects beyond building the new state.
    private val stateFlow = MutableStateFlow(NoteListUiState())
    val state: StateFlow<NoteListUiState> = stateFlow.asStateFlow()

    // trySend never suspends and its result is not checked. receiveAsFlow hands each command to
    // one collector only, so commands queue here until the UI collects them.
    private val commandsChannel = Channel<NoteListUiCommand>(Channel.BUFFERED)
    val commands: Flow<NoteListUiCommand> = commandsChannel.receiveAsFlow()

    // The list load now running. reload cancels it before starting another, so an older result
    // cannot overwrite a newer one.
    private var loadJob: Job? = null
    // The name-existence check now running. It is replaced the same way on every draft change.
    private var nameCheckJob: Job? = null
    // Normalized folder of the last bind that got past the early return. It stays null until the
    // first bind, and onSyncedNotesMayHaveChanged uses that null to skip reloading.
    private var boundFolderPath: String? = null

    fun onEvent(event: NoteListUiEvent) {
        when (event) {
            is NoteListUiEvent.Bind -> bind(event.folderRelativePath)
            // Reloads whatever folder is in state, without setting isLoading or clearing the
            // error.
            NoteListUiEvent.Refresh -> reload()
            is NoteListUiEvent.FolderClicked -> commandsChannel.trySend(
                NoteListUiCommand.OpenFolder(event.relativePath),
            )
            is NoteListUiEvent.NoteClicked -> openNote(event.path)
            NoteListUiEvent.NavigateUp -> navigateUp()
            is NoteListUiEvent.BreadcrumbClicked -> commandsChannel.trySend(
                NoteListUiCommand.OpenFolder(event.folderRelativePath),
            )
            // The prompt opens with its default draft, and the check runs at once so the taken
            // flag fits that draft.
            NoteListUiEvent.StartCreateNote -> {
                stateFlow.update { state ->
                    state.copy(namePrompt = NoteListNamePrompt.CreateNote())
                }
                refreshNameTaken()
            }
            NoteListUiEvent.StartCreateFolder -> {
                stateFlow.update { state ->
                    state.copy(namePrompt = NoteListNamePrompt.CreateFolder())
                }
                refreshNameTaken()
            }
            is NoteListUiEvent.EntryLongPressed -> {
                // The long-pressed entry opens the actions sheet, and the rename and delete steps
                // later read it back from here.
                stateFlow.update { state ->
                    state.copy(entryActions = event.entry)
                }
            }
            NoteListUiEvent.DismissEntryActions -> {
                stateFlow.update { state ->
                    state.copy(entryActions = null)
                }
            }
            NoteListUiEvent.StartRenameFromActions -> startRenameFromActions()
            NoteListUiEvent.StartDeleteFromActions -> startDeleteFromActions()
            is NoteListUiEvent.NameDraftChanged -> {
                // With no prompt open, a draft change is dropped and the state returned unchanged.
                stateFlow.update { state ->
                    val prompt = state.namePrompt ?: return@update state
                    state.copy(namePrompt = prompt.withDraft(event.name))
                }
                // Runs on every keystroke. Each call cancels the previous check.
                refreshNameTaken()
            }
            NoteListUiEvent.ConfirmNamePrompt -> confirmNamePrompt()
            NoteListUiEvent.DismissNamePrompt -> {
                stateFlow.update { it.copy(namePrompt = null) }
            }
            NoteListUiEvent.ConfirmDelete -> confirmDelete()
            NoteListUiEvent.DismissDeleteConfirm -> {
                stateFlow.update { it.copy(deleteConfirm = null) }
            }
            is NoteListUiEvent.SetPendingAppend -> {
                // The text, or null to clear it, waits here until the next note is opened or
                // created.
                stateFlow.update { it.copy(pendingAppendPlainText = event.plainText) }
            }
        }
    }

    /**
     * Bind to a folder. A re-bind to the same folder is a no-op unless still loading.
     */
    private fun bind(folderRelativePath: String) {
        // Normalizing first puts the comparison, the state and the breadcrumbs all in the same
        // form.
        val normalized = NotePaths.normalizeRelative(folderRelativePath)
        // Binding "x" again after its load has finished returns here. If the first load is still
        // running, the second bind goes on and restarts it.
        if (boundFolderPath == normalized && !stateFlow.value.isLoading) return
        boundFolderPath = normalized
        // Loading is shown and any old error cleared before the load starts. Entries from the
        // previous folder stay in state until the new ones arrive.
        stateFlow.update {
            it.copy(
                folderRelativePath = normalized,
                breadcrumbSegments = breadcrumbSegments(normalized),
                isLoading = true,
                errorMessage = null,
            )
        }
        // reload reads the folder back from the state just written.
        reload()
    }

    /**
     * Called when synced notes may have changed; reloads the list only when a folder is bound.
     */
    fun onSyncedNotesMayHaveChanged() {
        // Before any bind there is no folder to list.
        if (boundFolderPath == null) return
        reload()
    }

    private fun reload() {
        // The folder is read once, when the load starts.
        val folder = stateFlow.value.folderRelativePath
        loadJob?.cancel()
        loadJob = scope.launch(dispatcherProvider.io) {
            runCatching { repository.listEntries(folder) }
                .onSuccess { entries ->
                    updateState {
                        it.copy(
                            entries = entries,
                            isLoading = false,
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { error ->
                    updateState {
                        // On failure the old entries are kept, only loading ends, and a fixed
                        // message stands in when the error has none.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Failed to load notes",
                        )
                    }
                }
        }
    }

    private fun openNote(path: NotePath) {
        // The pending text is read before sending so that it travels with this open request.
        val pendingAppend = stateFlow.value.pendingAppendPlainText
        commandsChannel.trySend(
            NoteListUiCommand.OpenNote(
                path = path,
                folderRelativePath = path.parentFolderRelativePath,
                pendingAppendPlainText = pendingAppend,
            ),
        )
        // Clearing it after sending means the text goes to one note only.
        if (pendingAppend != null) {
            updateState { it.copy(pendingAppendPlainText = null) }
        }
    }

    private fun navigateUp() {
        val current = stateFlow.value.folderRelativePath
        // An empty path is the root, which has no parent to go to.
        if (current.isEmpty()) return
        commandsChannel.trySend(
            NoteListUiCommand.OpenFolder(NotePaths.parentFolderRelativePath(current)),
        )
    }

    private fun startRenameFromActions() {
        // Without a selected entry there is nothing to rename.
        val entry = stateFlow.value.entryActions ?: return
        // The rename prompt starts from the entry's current name, and the actions sheet closes.
        stateFlow.update { state ->
            state.copy(
                namePrompt = NoteListNamePrompt.Rename(entry = entry, draftName = entry.name),
                entryActions = null,
            )
        }
        refreshNameTaken()
    }

    private fun startDeleteFromActions() {
        val entry = stateFlow.value.entryActions ?: return
        // The delete confirmation keeps the path the repository call needs for each kind of entry.
        val confirm = when (entry) {
            is FolderOrNoteEntry.Folder -> NoteListDeleteConfirm.Folder(
                relativePath = entry.relativePath,
                name = entry.name,
            )
            is FolderOrNoteEntry.NoteEntry -> NoteListDeleteConfirm.Note(
                path = entry.path,
                name = entry.name,
            )
        }
        // The actions sheet closes as the confirmation opens.
        stateFlow.update {
            it.copy(
                deleteConfirm = confirm,
                entryActions = null,
            )
        }
    }

    private fun confirmNamePrompt() {
        // Confirming needs an open prompt whose own canConfirm allows it.
        val prompt = stateFlow.value.namePrompt ?: return
        if (!prompt.canConfirm) return
        // The trimmed draft is the name written, while the name check uses the draft as typed.
        val name = prompt.draftName.trim()
        // The target folder is fixed at confirm time, before the coroutine starts.
        val folder = stateFlow.value.folderRelativePath
        // This launch gives no dispatcher, so the write runs on the scope's own dispatcher, which
        // is main for the default scope.
        scope.launch {
            runCatching {
                when (prompt) {
                    is NoteListNamePrompt.CreateNote -> {
                        val path = repository.createNote(
                            NotePaths.childRelativePath(folder, name),
                            notesTemplateRelativePath(),
                        )
                        // The pending text is taken only after the note is created. A failed
                        // create leaves it in state for a later try.
                        val pendingAppend = stateFlow.value.pendingAppendPlainText
                        updateState { state ->
                            state.copy(
                                namePrompt = null,
                                pendingAppendPlainText = null,
                            )
                        }
                        commandsChannel.trySend(
                            NoteListUiCommand.OpenNote(
                                path = path,
                                folderRelativePath = folder,
                                pendingAppendPlainText = pendingAppend,
                            ),
                        )
                    }
                    is NoteListNamePrompt.CreateFolder -> {
                        // The new folder shows once the reload after it finishes. No command is
                        // sent to open it.
                        repository.createFolder(NotePaths.childRelativePath(folder, name))
                        updateState { it.copy(namePrompt = null) }
                        reload()
                    }
                    is NoteListNamePrompt.Rename -> {
                        when (val entry = prompt.entry) {
                            is FolderOrNoteEntry.NoteEntry -> {
                                repository.renameNote(entry.path, name)
                            }
                            is FolderOrNoteEntry.Folder -> {
                                // The thrown IllegalStateException is caught by runCatching, so
                                // the prompt stays open and its message becomes errorMessage.
                                error("Folder rename is not supported yet.")
                            }
                        }
                        updateState { it.copy(namePrompt = null) }
                        reload()
                    }
                }
            }.onFailure { error ->
                updateState {
                    // On failure the prompt stays open so the name can be edited and confirmed
                    // again.
                    it.copy(
                        errorMessage = error.message ?: "Could not complete the action",
                    )
                }
            }
        }
    }

    private fun confirmDelete() {
        // Without a pending confirmation the event does nothing.
        val confirm = stateFlow.value.deleteConfirm ?: return
        scope.launch {
            runCatching {
                when (confirm) {
                    is NoteListDeleteConfirm.Note -> repository.deleteNote(confirm.path)
                    is NoteListDeleteConfirm.Folder -> repository.deleteFolder(confirm.relativePath)
                }
                // The dialog closes only after the delete succeeds, and then the list reloads.
                updateState { it.copy(deleteConfirm = null) }
                reload()
            }.onFailure { error ->
                updateState {
                    // Unlike a failed name prompt, a failed delete also closes its dialog.
                    it.copy(
                        deleteConfirm = null,
                        errorMessage = error.message ?: "Could not delete",
                    )
                }
            }
        }
    }

    private fun refreshNameTaken() {
        val prompt = stateFlow.value.namePrompt ?: return
        val draft = prompt.draftName
        // For an invalid name the repository is not asked, and the taken flag is reset to false.
        if (!NotePaths.isValidEntryName(draft)) {
            updateState { state ->
                val currentDraft = state.namePrompt ?: return@updateState state
                state.copy(namePrompt = currentDraft.withNameTaken(false))
            }
            return
        }
        // Create prompts check the current folder. A rename checks the entry's parent folder,
        // where the renamed entry will sit.
        val folder = when (prompt) {
            is NoteListNamePrompt.CreateNote,
            is NoteListNamePrompt.CreateFolder,
            -> stateFlow.value.folderRelativePath
            is NoteListNamePrompt.Rename -> when (val entry = prompt.entry) {
                is FolderOrNoteEntry.NoteEntry -> entry.path.parentFolderRelativePath
                is FolderOrNoteEntry.Folder -> NotePaths.parentFolderRelativePath(entry.relativePath)
            }
        }
        val candidatePath = NotePaths.childRelativePath(folder, draft)
        nameCheckJob?.cancel()
        nameCheckJob = scope.launch(dispatcherProvider.io) {
            // If the check throws, the coroutine ends and the flag keeps its last value.
            val taken = runCatching { repository.existsNoteOrFolder(candidatePath) }
                .getOrElse { return@launch }
            updateState { state ->
                val currentDraft = state.namePrompt ?: return@updateState state
                // Ignore results for a draft the user has since changed.
                if (currentDraft.draftName != draft) {
                    return@updateState state
                }
                // The flag is applied only while this same draft is still in the prompt.
                state.copy(namePrompt = currentDraft.withNameTaken(taken))
            }
        }
    }

    // A single path for state changes made from coroutines.
    private fun updateState(transform: (NoteListUiState) -> NoteListUiState) {
        stateFlow.update(transform)
    }

    companion object {
        /**
         * Breadcrumb segments for a folder: the normalized folder's parts (empty for root).
         */
        fun breadcrumbSegments(folderRelativePath: String): List<String> {
            // A normalized "a/b/c" splits into ["a", "b", "c"], while the root gives an empty list
            // rather than one empty segment.
            val normalized = NotePaths.normalizeRelative(folderRelativePath)
            if (normalized.isEmpty()) return emptyList()
            return normalized.split('/')
        }
    }
}
