/*
 * Drives a screen that lists book-abbreviation sets and edits one set at a time. UI events enter
 * through onEvent, which updates an immutable state in a StateFlow and launches repository and
 * Bible-module work on the IO dispatcher, switching back to main for editor changes. One-off
 * outputs such as share, dismiss and active-set changes go out through a buffered channel exposed
 * as commands. Mutable fields cache the active set names and the chosen module's abbreviation,
 * language and book rows; refreshModuleBooks fills these and the editor copies them. Each editor
 * change recomputes sync-apply holds on the set's files, and closing the editor releases them.
 */
package ua.fenvovan.mp.feature.bookabbreviation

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
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationPaths
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSetRepository
import ua.fenvovan.mp.domain.profile.bookabbreviation.BookAbbreviationProfileContent
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle

class BookAbbreviationsViewModel(
    internal val repository: BookAbbreviationSetRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps one failing launch from cancelling the other jobs in this scope. Work
     * defaults to main, and repository or module calls pass dispatcherProvider.io explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(BookAbbreviationsState())
    val state: StateFlow<BookAbbreviationsState> = stateFlow.asStateFlow()

    /**
     * emitCommand uses trySend, so a command is dropped rather than suspended if the buffer is
     * full. receiveAsFlow hands each command to only one collector.
     */
    private val commandsChannel = Channel<BookAbbreviationsUiCommand>(Channel.BUFFERED)
    val commands: Flow<BookAbbreviationsUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Shared by openEditor and reloadItems, so starting either cancels the other, and a stale list
     * load cannot land after an editor load or the reverse.
     */
    private var loadJob: Job? = null
    /**
     * Read from IO coroutines in reloadItems and openEditor to derive active flags. It is written
     * by open and publishActiveSetNames.
     */
    internal var activeSetNames: List<String> = emptyList()
    /**
     * Stored trimmed. When blank, refreshModuleBooks clears the cached books and language.
     */
    private var bibleModuleAbbreviation: String = ""
    private var moduleLanguage: String = ""
    private var moduleBooks: List<BookAbbreviationEditorBookRow> = emptyList()
    /**
     * Handles returned by markSyncApplyHold, kept so clearEditorHolds releases exactly the holds
     * this view model placed.
     */
    private var editorHoldHandles: List<SyncApplyHoldHandle> = emptyList()

    fun onEvent(event: BookAbbreviationsUiEvent) {
        when (event) {
            is BookAbbreviationsUiEvent.Open -> open(event.activeSetNames, event.bibleModuleAbbreviation)
            is BookAbbreviationsUiEvent.EnterSelection -> {
                // Selection changes are ignored while the editor is open, here and in
                // ToggleInSelection.
                if (stateFlow.value.editor != null) return
                updateState { it.copy(mutateSelectedNames = setOf(event.setName)) }
            }
            is BookAbbreviationsUiEvent.ToggleInSelection -> {
                if (stateFlow.value.editor != null) return
                updateState {
                    // With {"A"} selected, toggling "A" gives an empty set and toggling "B" gives
                    // {"A", "B"}.
                    val selected = if (event.setName in it.mutateSelectedNames) {
                        it.mutateSelectedNames - event.setName
                    } else {
                        it.mutateSelectedNames + event.setName
                    }
                    it.copy(mutateSelectedNames = selected)
                }
            }
            is BookAbbreviationsUiEvent.OpenEditor -> openEditor(event.setName)
            is BookAbbreviationsUiEvent.SetActive -> setActiveFromList(event.setName, event.active)
            BookAbbreviationsUiEvent.StartCreate -> startCreate()
            BookAbbreviationsUiEvent.StartEdit -> {
                // singleOrNull yields null for zero or several selected names, so editing only
                // starts with exactly one selection.
                val target = stateFlow.value.mutateSelectedNames.singleOrNull() ?: return
                openEditor(target)
            }
            BookAbbreviationsUiEvent.ExitSelectionMode -> updateState { it.copy(mutateSelectedNames = emptySet()) }
            BookAbbreviationsUiEvent.StartCopy -> startCopy()
            is BookAbbreviationsUiEvent.CopyNameChanged -> updateState { it.copy(copyDraftName = event.name) }
            BookAbbreviationsUiEvent.ConfirmCopy -> confirmCopy()
            BookAbbreviationsUiEvent.CancelCopy -> updateState { it.copy(copySourceName = null, copyDraftName = "") }
            BookAbbreviationsUiEvent.ShareSelected -> shareSelected()
            BookAbbreviationsUiEvent.RequestDelete -> {
                // The selection is snapshotted into deleteConfirmNames, which ConfirmDelete reads.
                // An empty selection opens no dialog.
                val names = stateFlow.value.mutateSelectedNames.toList()
                if (names.isEmpty()) return
                updateState { it.copy(deleteConfirmNames = names) }
            }
            BookAbbreviationsUiEvent.ConfirmDelete -> confirmDelete()
            BookAbbreviationsUiEvent.CancelDelete -> updateState { it.copy(deleteConfirmNames = null) }
            is BookAbbreviationsUiEvent.EditorNameChanged -> updateEditor { it.copy(name = event.name, nameTaken = false) }
            is BookAbbreviationsUiEvent.EditorDescriptionChanged -> updateEditor { it.copy(description = event.description) }
            is BookAbbreviationsUiEvent.EditorLanguageChanged -> updateEditor { it.copy(language = event.language) }
            is BookAbbreviationsUiEvent.EditorActiveChanged -> updateEditor { it.copy(active = event.active) }
            is BookAbbreviationsUiEvent.PromptAbbreviation -> promptAbbreviation(event.bookNumber)
            is BookAbbreviationsUiEvent.AbbreviationPromptChanged -> updateState { it.copy(abbreviationPromptValue = event.value) }
            BookAbbreviationsUiEvent.ConfirmAbbreviationPrompt -> confirmAbbreviationPrompt()
            BookAbbreviationsUiEvent.ClearAbbreviationPrompt -> clearAbbreviationPrompt()
            // Cancelling leaves the draft's abbreviations untouched and only closes the prompt.
            BookAbbreviationsUiEvent.CancelAbbreviationPrompt -> updateState {
                it.copy(abbreviationPromptBookNumber = null, abbreviationPromptValue = "")
            }
            BookAbbreviationsUiEvent.RequestCopyFromModule -> {
                // bibleModuleAvailable is a state property; without it the confirmation never
                // opens.
                if (!stateFlow.value.bibleModuleAvailable) return
                updateState { it.copy(copyFromModuleConfirm = true) }
            }
            BookAbbreviationsUiEvent.ConfirmCopyFromModule -> confirmCopyFromModule()
            BookAbbreviationsUiEvent.CancelCopyFromModule -> updateState { it.copy(copyFromModuleConfirm = false) }
            BookAbbreviationsUiEvent.EditorSave -> editorSave()
            BookAbbreviationsUiEvent.EditorCancel -> editorCancel()
            // Discarding closes the editor directly, dropping the draft without saving.
            BookAbbreviationsUiEvent.ConfirmDiscard -> closeEditor()
            BookAbbreviationsUiEvent.CancelDiscard -> updateState { it.copy(discardConfirm = false) }
            BookAbbreviationsUiEvent.RequestDismiss -> requestDismiss()
        }
    }

    private fun open(activeSetNames: List<String>, bibleModuleAbbreviation: String) {
        this.activeSetNames = BookAbbreviationProfileContent.normalized(activeSetNames).activeSetNames
        // Comparison uses the trimmed input, so a stored "KJV" and an incoming " KJV " count as
        // unchanged.
        val moduleChanged = this.bibleModuleAbbreviation != bibleModuleAbbreviation.trim()
        this.bibleModuleAbbreviation = bibleModuleAbbreviation.trim()
        updateState { it.copy(bibleModuleAbbreviation = this.bibleModuleAbbreviation) }
        // With an editor open, the draft and list are kept. Only a module change refreshes the
        // editor's book rows and then its holds on main.
        if (stateFlow.value.editor != null) {
            if (moduleChanged) {
                scope.launch(dispatcherProvider.io) {
                    refreshModuleBooks()
                    withContext(dispatcherProvider.main) {
                        updateEditor { it.copy(books = moduleBooks) }
                        refreshEditorHolds()
                    }
                }
            }
            return
        }
        reloadItems()
        // This refresh runs outside loadJob, so the module caches still fill if a later openEditor
        // cancels the list load.
        scope.launch(dispatcherProvider.io) {
            refreshModuleBooks()
        }
    }

    /**
     * The blank draft opens at once with whatever module data is cached. Module defaults arrive
     * later through applyCreateModuleDefaults on main.
     */
    private fun startCreate() {
        updateState {
            it.copy(
                phase = BookAbbreviationsPhase.EDITOR,
                mutateSelectedNames = emptySet(),
                editor = emptyCreateDraft(),
            )
        }
        // Drops earlier holds and places new ones only if the fresh draft counts as dirty.
        refreshEditorHolds()
        scope.launch(dispatcherProvider.io) {
            refreshModuleBooks()
            withContext(dispatcherProvider.main) { applyCreateModuleDefaults() }
        }
    }

    /**
     * A Failed or NotFound load still opens the editor, with a set carrying only the requested
     * name. The saved* fields record the loaded values as the baseline; applyCreateModuleDefaults,
     * for example, compares language with savedLanguage.
     */
    private fun openEditor(setName: String) {
        loadJob?.cancel()
        loadJob = scope.launch(dispatcherProvider.io) {
            val set = when (val loaded = repository.loadSet(setName)) {
                is SettingsLoadResult.Loaded -> loaded.value
                is SettingsLoadResult.Failed,
                is SettingsLoadResult.NotFound -> BookAbbreviationSet(name = setName)
            }
            refreshModuleBooks()
            // The active flag comes from the cached active names, not from the set file.
            val active = activeSetNames.contains(setName)
            withContext(dispatcherProvider.main) {
                updateState {
                    it.copy(
                        phase = BookAbbreviationsPhase.EDITOR,
                        mutateSelectedNames = emptySet(),
                        editor = BookAbbreviationsEditorDraft(
                            originalName = set.name,
                            name = set.name,
                            description = set.description,
                            language = set.language,
                            active = active,
                            abbreviationByBookNumber = set.abbreviationByBookNumber,
                            books = moduleBooks,
                            savedName = set.name,
                            savedDescription = set.description,
                            savedLanguage = set.language,
                            savedActive = active,
                            savedAbbreviations = set.abbreviationByBookNumber,
                        ),
                    )
                }
                refreshEditorHolds()
            }
        }
    }

    /**
     * The name is trimmed, so "  Mine " targets "Mine". Blank names, names missing from the list,
     * and no-op changes return early. Only the matching row's flag is patched, with no reload.
     */
    private fun setActiveFromList(setName: String, active: Boolean) {
        val stem = setName.trim()
        if (stem.isEmpty()) return
        val entry = stateFlow.value.items.find { it.name == stem } ?: return
        if (entry.isActive == active) return
        // normalized then withActive compute the new list, which publishActiveSetNames caches and
        // announces as a command.
        val updated = BookAbbreviationProfileContent.normalized(activeSetNames).withActive(stem, active)
        publishActiveSetNames(updated.activeSetNames)
        updateState { current ->
            current.copy(
                items = current.items.map {
                    if (it.name == stem) it.copy(isActive = active) else it
                },
            )
        }
    }

    private fun startCopy() {
        val source = stateFlow.value.mutateSelectedNames.singleOrNull() ?: return
        // The draft name defaults to the source plus " copy", so "Mine" suggests "Mine copy".
        updateState { it.copy(copySourceName = source, copyDraftName = "$source copy") }
    }

    private fun confirmCopy() {
        val source = stateFlow.value.copySourceName ?: return
        // requireValidSetName throws on an invalid name. runCatching turns that into null, so the
        // copy silently does nothing. A name already in existingNames is also refused.
        val target = runCatching { BookAbbreviationPaths.requireValidSetName(stateFlow.value.copyDraftName) }
            .getOrNull() ?: return
        if (target in stateFlow.value.existingNames) return
        scope.launch(dispatcherProvider.io) {
            // A failed copy is swallowed. The selection and copy dialog are cleared and the list
            // reloaded either way.
            runCatching { repository.copySet(source, target) }
            updateState { it.copy(mutateSelectedNames = emptySet(), copySourceName = null, copyDraftName = "") }
            reloadItems()
        }
    }

    private fun shareSelected() {
        val name = stateFlow.value.mutateSelectedNames.singleOrNull() ?: return
        scope.launch(dispatcherProvider.io) {
            // When readSetBytes returns null, no share command is emitted.
            val bytes = repository.readSetBytes(name) ?: return@launch
            emitCommand(
                BookAbbreviationsUiCommand.ShareSet(
                    setName = name,
                    fileName = BookAbbreviationPaths.fileName(name),
                    bytes = bytes,
                ),
            )
        }
    }

    private fun confirmDelete() {
        // Null means no confirmation is pending. The list stored by RequestDelete goes to the
        // suspending overload on the IO dispatcher.
        val names = stateFlow.value.deleteConfirmNames ?: return
        scope.launch(dispatcherProvider.io) {
            confirmDelete(names)
        }
    }

    private fun promptAbbreviation(bookNumber: Int) {
        val editor = stateFlow.value.editor ?: return
        // The prompt is prefilled with the book's current abbreviation, or "" if it has none.
        val current = editor.abbreviationByBookNumber[bookNumber].orEmpty()
        updateState {
            it.copy(abbreviationPromptBookNumber = bookNumber, abbreviationPromptValue = current)
        }
    }

    private fun confirmAbbreviationPrompt() {
        val bookNumber = stateFlow.value.abbreviationPromptBookNumber ?: return
        // The value is trimmed, so "  Gen " is stored as "Gen". An all-blank value removes the
        // book's entry instead of storing "".
        val value = stateFlow.value.abbreviationPromptValue.trim()
        updateEditor { editor ->
            val updated = buildMap {
                putAll(editor.abbreviationByBookNumber)
                if (value.isEmpty()) remove(bookNumber) else put(bookNumber, value)
            }
            editor.copy(abbreviationByBookNumber = updated)
        }
        updateState { it.copy(abbreviationPromptBookNumber = null, abbreviationPromptValue = "") }
    }

    private fun clearAbbreviationPrompt() {
        val bookNumber = stateFlow.value.abbreviationPromptBookNumber ?: return
        // Clearing removes the entry whatever text the prompt currently holds.
        updateEditor { editor ->
            editor.copy(abbreviationByBookNumber = editor.abbreviationByBookNumber - bookNumber)
        }
        updateState { it.copy(abbreviationPromptBookNumber = null, abbreviationPromptValue = "") }
    }

    private fun confirmCopyFromModule() {
        val editor = stateFlow.value.editor ?: return
        // The whole map is replaced, not merged, with the module's short names, and blank ones are
        // skipped. Rows 1→"Gen" and 2→"" give {1="Gen"}. Since refreshModuleBooks falls back to
        // the title, a name is blank only when both are.
        val copied = editor.books.associate { row -> row.bookNumber to row.moduleShortName }
            .filterValues { it.isNotBlank() }
        updateEditor { it.copy(abbreviationByBookNumber = copied) }
        updateState { it.copy(copyFromModuleConfirm = false) }
    }

    private fun editorSave() {
        val editor = stateFlow.value.editor ?: return
        // An invalid name returns silently, like a disabled confirm.
        if (!editor.confirmEnabled) return
        val newName = runCatching { BookAbbreviationPaths.requireValidSetName(editor.name) }.getOrNull() ?: return
        // A name counts as taken only when it belongs to another set, so saving under the original
        // name is allowed.
        val conflict = newName in stateFlow.value.existingNames && newName != editor.originalName
        if (conflict) {
            updateEditor { it.copy(nameTaken = true) }
            return
        }
        // isSaving is set before the launch. The editor passed on is the snapshot read above,
        // taken before nameTaken and isSaving changed.
        updateEditor { it.copy(nameTaken = false, isSaving = true) }
        scope.launch(dispatcherProvider.io) {
            editorSave(newName, editor)
        }
    }

    private fun editorCancel() {
        val editor = stateFlow.value.editor ?: return
        // A dirty draft first asks for discard confirmation; a clean one closes directly.
        if (editor.isDirty) {
            updateState { it.copy(discardConfirm = true) }
            return
        }
        closeEditor()
    }

    private fun requestDismiss() {
        val current = stateFlow.value
        // Back peels one layer at a time: selection mode first, then the editor (which may ask to
        // discard), and only then a Dismiss command.
        when {
            current.selectionMode -> updateState { it.copy(mutateSelectedNames = emptySet()) }
            current.editor != null -> editorCancel()
            else -> emitCommand(BookAbbreviationsUiCommand.Dismiss)
        }
    }

    internal fun closeEditor() {
        // Holds are released first, so sync can apply to these files once the draft is gone.
        clearEditorHolds()
        // openEditor cancels loadJob, which can leave isLoading stuck at true from an interrupted
        // list load. Reloading here restores the list.
        val reloadInterrupted = stateFlow.value.isLoading
        updateState {
            it.copy(
                phase = BookAbbreviationsPhase.LIST,
                editor = null,
                abbreviationPromptBookNumber = null,
                abbreviationPromptValue = "",
                copyFromModuleConfirm = false,
                discardConfirm = false,
            )
        }
        if (reloadInterrupted) reloadItems()
    }

    internal fun reloadItems() {
        // Cancelling the previous job keeps only the latest load writing items.
        loadJob?.cancel()
        loadJob = scope.launch(dispatcherProvider.io) {
            updateState { it.copy(isLoading = true) }
            refreshModuleBooks()
            // Sets are loaded one by one. A Failed or NotFound load still yields a row carrying
            // only the listed name, with blank details.
            val items = repository.listSetNames().map { name ->
                val set = when (val loaded = repository.loadSet(name)) {
                    is SettingsLoadResult.Loaded -> loaded.value
                    is SettingsLoadResult.Failed,
                    is SettingsLoadResult.NotFound -> BookAbbreviationSet(name = name)
                }
                BookAbbreviationSetListItem(
                    name = set.name,
                    description = set.description,
                    language = set.language,
                    isActive = set.name in activeSetNames,
                )
            }
            updateState {
                // This also republishes the cached module abbreviation alongside the fresh items.
                it.copy(items = items, isLoading = false, bibleModuleAbbreviation = bibleModuleAbbreviation)
            }
        }
    }

    private suspend fun refreshModuleBooks() {
        // The abbreviation is read once into a local, so both module queries use the same value
        // even if open changes the field meanwhile.
        val abbreviation = bibleModuleAbbreviation
        if (abbreviation.isBlank()) {
            moduleBooks = emptyList()
            moduleLanguage = ""
            return
        }
        // Any failure listing descriptors leaves an empty book list. A blank shortName or longName
        // falls back to the descriptor's title.
        moduleBooks = runCatching {
            moduleDataSource.listBookDescriptors(abbreviation).map { descriptor ->
                BookAbbreviationEditorBookRow(
                    bookNumber = descriptor.bookNumber,
                    moduleShortName = descriptor.shortName.ifBlank { descriptor.title },
                    moduleLongName = descriptor.longName.ifBlank { descriptor.title },
                )
            }
        }.getOrElse { emptyList() }
        // A failed lookup or a missing info record both give an empty language.
        moduleLanguage = runCatching { moduleDataSource.loadInfo(abbreviation)?.language.orEmpty() }.getOrDefault("")
    }

    private fun applyCreateModuleDefaults() {
        // Only create drafts (originalName null) are touched, so an existing set opened in the
        // meantime keeps its data. Books are always replaced.
        updateEditor { editor ->
            if (editor.originalName != null) return@updateEditor editor
            // The language is replaced only if the user has not changed it. savedLanguage moves
            // with it, so the default does not count as an edit.
            val languageUntouched = editor.language == editor.savedLanguage
            editor.copy(
                language = if (languageUntouched) moduleLanguage else editor.language,
                books = moduleBooks,
                savedLanguage = if (languageUntouched) moduleLanguage else editor.savedLanguage,
            )
        }
    }

    /**
     * Language and books come from the current caches, which may be stale or empty until
     * applyCreateModuleDefaults runs.
     */
    private fun emptyCreateDraft(): BookAbbreviationsEditorDraft = BookAbbreviationsEditorDraft(
        originalName = null,
        name = "",
        description = "",
        language = moduleLanguage,
        active = false,
        abbreviationByBookNumber = emptyMap(),
        books = moduleBooks,
        savedName = "",
        savedDescription = "",
        savedLanguage = moduleLanguage,
        savedActive = false,
        savedAbbreviations = emptyMap(),
    )

    /**
     * With no editor the state is left as is, but holds are still recomputed, which then just
     * clears them.
     */
    private fun updateEditor(transform: (BookAbbreviationsEditorDraft) -> BookAbbreviationsEditorDraft) {
        updateState { current ->
            val editor = current.editor ?: return@updateState current
            current.copy(editor = transform(editor))
        }
        refreshEditorHolds()
    }

    // While the editor has unsaved changes, hold sync from applying to the old and new set files.
    private fun refreshEditorHolds() {
        // Old handles are always released first, so a rename or a clean draft leaves no leftover
        // holds.
        clearEditorHolds()
        val editor = stateFlow.value.editor ?: return
        if (!editor.isDirty) return
        // Both the original and current names are held. Renaming "A" to "B" holds path("A") and
        // path("B"). An unchanged name yields one path because this is a set, and a new set holds
        // only its typed name.
        val paths = buildSet {
            editor.originalName?.trim()?.takeIf { it.isNotEmpty() }?.let { add(BookAbbreviationPaths.path(it)) }
            editor.name.trim().takeIf { it.isNotEmpty() }?.let { add(BookAbbreviationPaths.path(it)) }
        }
        editorHoldHandles = paths.map { path ->
            syncApplyGate.markSyncApplyHold(path, "book_abbreviations.editor_dirty")
        }
    }

    private fun clearEditorHolds() {
        editorHoldHandles.forEach { syncApplyGate.clearSyncApplyHold(it) }
        editorHoldHandles = emptyList()
    }

    internal fun publishActiveSetNames(names: List<String>) {
        // The cache is updated before emitting, so later list loads and editor opens use the new
        // names even if the command is dropped.
        activeSetNames = names
        emitCommand(BookAbbreviationsUiCommand.ActiveSetNamesChanged(names))
    }

    internal fun updateState(transform: (BookAbbreviationsState) -> BookAbbreviationsState) {
        // MutableStateFlow.update retries its compare-and-set until it succeeds, so calls from IO
        // coroutines do not lose concurrent changes.
        stateFlow.update(transform)
    }

    private fun emitCommand(command: BookAbbreviationsUiCommand) {
        commandsChannel.trySend(command)
    }

    companion object {
        const val OVERFLOW_COPY: String = "copy"
        const val OVERFLOW_SHARE: String = "share"
    }
}
