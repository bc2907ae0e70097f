/*
 * Backs a screen that lists, creates, edits and deletes composite Bible modules, which are stored
 * in profile prefs as ordered lists of installed Bible modules, each paired with a book set. UI
 * events enter through onEvent, which sends them to private handlers that replace the immutable
 * state by copy. Changes to composites or custom book sets go into a local profilePrefs copy and
 * are sent out as UpdateProfilePrefs commands; they are not saved here. Open must come first,
 * because it seeds the list from the given prefs and starts loading installed modules. Three
 * background jobs (installed modules, book descriptors, book-set matching) are each cancelled
 * before being replaced, and Close cancels all three and resets everything.
 */
package ua.fenvovan.mp.feature.module.composite

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModuleComponent
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * The optional abbreviation resolver is only passed through to
 * BookSetBookInfo.overlayDesiredAbbreviations when book infos are prepared.
 */
class CompositeBibleModulesViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val systemLocaleProvider: SystemLocaleProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * With SupervisorJob, a failure in one launched job does not cancel the scope or the other
     * jobs. Work starts on the main dispatcher unless a launch names the io dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(CompositeBibleModulesState())
    val state: StateFlow<CompositeBibleModulesState> = stateFlow.asStateFlow()
    /**
     * Commands are one-shot actions for the host. receiveAsFlow hands each command to a single
     * collector, and the buffer lets handlers queue a command without suspending.
     */
    private val commandsChannel = Channel<CompositeBibleModulesUiCommand>(Channel.BUFFERED)
    val commands: Flow<CompositeBibleModulesUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * This is the working copy that every persist or book-set change is built from. It stays
     * current through Open, ProfilePrefsChanged and BookSetProfilePrefsChanged.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    /**
     * Row ids only need to be unique while the screen is open, so the counter restarts at 1 on
     * close.
     */
    private var nextRowId = 1
    private var modulesJob: Job? = null
    private var bookInfosJob: Job? = null
    private var assignBookSetJob: Job? = null

    fun onEvent(event: CompositeBibleModulesUiEvent) {
        when (event) {
            is CompositeBibleModulesUiEvent.Open -> open(event.profilePrefs)
            is CompositeBibleModulesUiEvent.ProfilePrefsChanged -> syncProfilePrefs(event.profilePrefs)
            CompositeBibleModulesUiEvent.Close -> close()
            // Back acts on the innermost layer first. An open delete prompt is dismissed; if there
            // is none, an open editor is discarded; only then is the host asked to navigate back.
            CompositeBibleModulesUiEvent.NavigateBack -> when {
                stateFlow.value.pendingDeleteAbbreviation != null ->
                    stateFlow.update { it.copy(pendingDeleteAbbreviation = null) }
                stateFlow.value.editor != null -> cancelEditor()
                else -> emitCommand(CompositeBibleModulesUiCommand.NavigateBack)
            }
            CompositeBibleModulesUiEvent.Dismiss -> emitCommand(CompositeBibleModulesUiCommand.Dismiss)
            CompositeBibleModulesUiEvent.AddModule -> openCreateEditor()
            is CompositeBibleModulesUiEvent.EditModule -> openEditEditor(event.abbreviation)
            is CompositeBibleModulesUiEvent.RequestDeleteModule ->
                stateFlow.update { it.copy(pendingDeleteAbbreviation = event.abbreviation) }
            CompositeBibleModulesUiEvent.ConfirmDeleteModule -> confirmDelete()
            CompositeBibleModulesUiEvent.DismissDeleteModule ->
                stateFlow.update { it.copy(pendingDeleteAbbreviation = null) }
            CompositeBibleModulesUiEvent.CancelEditor -> cancelEditor()
            CompositeBibleModulesUiEvent.ConfirmEditor -> confirmEditor()
            is CompositeBibleModulesUiEvent.AbbreviationChanged -> updateAbbreviation(event.abbreviation)
            is CompositeBibleModulesUiEvent.DescriptionChanged ->
                updateEditor { it.copy(description = event.description) }
            CompositeBibleModulesUiEvent.AddComponent -> addComponent()
            is CompositeBibleModulesUiEvent.DeleteComponent -> deleteComponent(event.itemId)
            is CompositeBibleModulesUiEvent.MoveComponent -> moveComponent(event.itemId, event.delta)
            is CompositeBibleModulesUiEvent.ComponentModuleSelected ->
                selectComponentModule(event.itemId, event.abbreviation)
            is CompositeBibleModulesUiEvent.OpenBookSetFlow ->
                openBookSetFlow(event.itemId, event.start)
            // This closes the book-set flow without applying anything, so the row keeps its
            // previous book set.
            CompositeBibleModulesUiEvent.CloseBookSetFlow ->
                stateFlow.update { it.copy(bookSetFlow = null) }
            is CompositeBibleModulesUiEvent.BookSetApplied ->
                bookSetApplied(event.selection, event.customBookSets)
            is CompositeBibleModulesUiEvent.BookSetProfilePrefsChanged -> {
                // Custom book sets edited inside the flow are kept locally and forwarded at once,
                // without touching any editor row.
                profilePrefs = event.profilePrefs
                emitCommand(
                    CompositeBibleModulesUiCommand.UpdateProfilePrefs(event.profilePrefs),
                )
            }
        }
    }

    private fun open(prefs: ProfilePrefs) {
        profilePrefs = prefs
        // Reopening drops any editor, book-set flow or delete prompt left from before and shows
        // the saved composites.
        stateFlow.update {
            it.copy(
                modules = prefs.modules.compositeBibleModules,
                editor = null,
                bookSetFlow = null,
                pendingDeleteAbbreviation = null,
            )
        }
        loadPhysicalModules()
    }

    /**
     * The scope itself stays alive, so the view model can be opened again after close.
     */
    private fun close() {
        modulesJob?.cancel()
        bookInfosJob?.cancel()
        assignBookSetJob?.cancel()
        stateFlow.value = CompositeBibleModulesState()
        profilePrefs = ProfilePrefs.DEFAULT
        nextRowId = 1
    }

    /**
     * The prefs copy is always refreshed, so a later confirm is merged into the newest prefs. The
     * visible list is replaced only while no editor is open.
     */
    private fun syncProfilePrefs(next: ProfilePrefs) {
        profilePrefs = next
        if (stateFlow.value.editor == null) {
            stateFlow.update { it.copy(modules = next.modules.compositeBibleModules) }
        }
    }

    private fun openCreateEditor() {
        // No create editor opens while the state reports that adding is not allowed.
        if (!stateFlow.value.canAdd) return
        // A new module starts with one empty component row. Its taken flag is computed against
        // both saved composites and installed modules.
        val editor = CompositeBibleModuleEditorState(
            items = listOf(emptyComponentRow()),
            abbreviationTaken = false,
        ).withTakenFlag()
        stateFlow.update {
            it.copy(editor = editor, pendingDeleteAbbreviation = null)
        }
    }

    private fun openEditEditor(abbreviation: String) {
        val module = CompositeBibleModule.find(stateFlow.value.modules, abbreviation) ?: return
        val editor = CompositeBibleModuleEditorState(
            originalAbbreviation = module.abbreviation,
            abbreviation = module.abbreviation,
            description = module.description,
            items = module.components.map { component ->
                CompositeBibleComponentRow(id = newRowId(), component = component)
            },
        ).withTakenFlag()
        stateFlow.update {
            it.copy(editor = editor, pendingDeleteAbbreviation = null)
        }
    }

    private fun cancelEditor() {
        stateFlow.update { it.copy(editor = null, bookSetFlow = null) }
    }

    private fun confirmEditor() {
        val editor = stateFlow.value.editor ?: return
        // The abbreviation and the components are checked again after normalized(), because its
        // output can differ from the raw editor values.
        if (!editor.canConfirm) return
        val draft = CompositeBibleModule(
            abbreviation = editor.abbreviation,
            description = editor.description,
            components = editor.items.map { it.component },
        ).normalized()
        if (draft.abbreviation.isEmpty() || draft.components.isEmpty()) return
        // Built from profilePrefs rather than state.modules, so prefs that arrived while the
        // editor was open are kept.
        val existing = profilePrefs.modules.compositeBibleModules.toMutableList()
        val original = editor.originalAbbreviation
        // An edit replaces the entry that matches the original abbreviation, ignoring case. If
        // that entry is gone, for example removed by a prefs sync, the draft is appended instead.
        if (!original.isNullOrBlank()) {
            val index = existing.indexOfFirst {
                it.abbreviation.equals(original, ignoreCase = true)
            }
            if (index >= 0) existing[index] = draft else existing.add(draft)
        } else {
            existing.add(draft)
        }
        persistComposites(existing)
        stateFlow.update { it.copy(editor = null, bookSetFlow = null) }
    }

    private fun confirmDelete() {
        val abbreviation = stateFlow.value.pendingDeleteAbbreviation ?: return
        // Every composite whose abbreviation matches, ignoring case, is removed. Deleting "kjv+"
        // also removes "KJV+".
        val remaining = profilePrefs.modules.compositeBibleModules.filterNot {
            it.abbreviation.equals(abbreviation, ignoreCase = true)
        }
        persistComposites(remaining)
        stateFlow.update { it.copy(pendingDeleteAbbreviation = null) }
    }

    private fun updateAbbreviation(abbreviation: String) {
        // The taken flag is recomputed on every keystroke, so the confirm state follows the text.
        updateEditor { current ->
            current.copy(abbreviation = abbreviation).withTakenFlag()
        }
    }

    private fun addComponent() {
        // No component row is added until at least one installed module has loaded, since a row
        // could pick nothing.
        if (stateFlow.value.physicalModules.isEmpty()) return
        updateEditor { editor ->
            editor.copy(items = editor.items + emptyComponentRow())
        }
    }

    private fun deleteComponent(itemId: String) {
        updateEditor { editor ->
            editor.copy(items = editor.items.filterNot { it.id == itemId })
        }
        // If the removed row was the target of the open book-set flow, the flow is closed so a
        // later apply cannot aim at a missing row.
        val flow = stateFlow.value.bookSetFlow
        if (flow?.itemId == itemId) stateFlow.update { it.copy(bookSetFlow = null) }
    }

    /**
     * Example: with rows [a, b, c], moving c by -5 gives to = coerceIn(-3, 0, 2) = 0, which yields
     * [c, a, b]. Moving a by +1 removes a to get [b, c], then inserts it at 1 to get [b, a, c].
     */
    private fun moveComponent(itemId: String, delta: Int) {
        if (delta == 0) return
        updateEditor { editor ->
            val items = editor.items.toMutableList()
            val from = items.indexOfFirst { it.id == itemId }
            if (from < 0) return@updateEditor editor
            val to = (from + delta).coerceIn(0, items.lastIndex)
            if (from == to) return@updateEditor editor
            items.add(to, items.removeAt(from))
            editor.copy(items = items)
        }
    }

    private fun selectComponentModule(itemId: String, abbreviation: String) {
        val trimmed = abbreviation.trim()
        // A blank selection is ignored.
        if (trimmed.isEmpty()) return
        updateEditor { editor ->
            editor.copy(
                items = editor.items.map { row ->
                    if (row.id != itemId) {
                        row
                    } else {
                        row.copy(
                            component = row.component.copy(
                                moduleAbbreviation = trimmed,
                            ).normalized(),
                        )
                    }
                },
            )
        }
        // Choosing a module starts two jobs. One fills the row's book set from the module's books.
        // The other loads that module's book infos for the book-set picker.
        assignBookSetFromModuleContents(itemId, trimmed)
        loadBookInfos(trimmed)
    }

    private fun assignBookSetFromModuleContents(itemId: String, moduleAbbreviation: String) {
        assignBookSetJob?.cancel()
        // Runs on io. A failed descriptor read counts as no books, so the row keeps its current
        // book set.
        assignBookSetJob = scope.launch(dispatcherProvider.io) {
            val books = runCatching {
                moduleDataSource.listBookDescriptors(moduleAbbreviation).map { it.bookNumber }
            }.getOrDefault(emptyList())
            if (books.isEmpty()) return@launch
            // Turns the module's book numbers into a book-set selection, which may use the user's
            // custom book sets.
            val selection = BookSetResolver.selectionMatchingBooks(
                bookNumbers = books,
                customBookSets = profilePrefs.bookSets.customBookSets,
            )
            // The update runs off the main thread; MutableStateFlow.update retries its
            // compare-and-set, so concurrent edits are not lost.
            updateEditor { editor ->
                editor.copy(
                    items = editor.items.map { row ->
                        // Skip the row if its module was changed while the books were loading.
                        if (row.id != itemId ||
                            !row.component.moduleAbbreviation.equals(
                                moduleAbbreviation,
                                ignoreCase = true,
                            )
                        ) {
                            row
                        } else {
                            row.copy(
                                component = row.component.copy(
                                    bookSet = selection,
                                ).normalized(),
                            )
                        }
                    },
                )
            }
        }
    }

    private fun openBookSetFlow(itemId: String, start: BookSetSelectionFlowStart) {
        val editor = stateFlow.value.editor ?: return
        // The flow opens only for a row in the current editor.
        if (editor.items.none { it.id == itemId }) return
        stateFlow.update {
            it.copy(bookSetFlow = CompositeBibleBookSetFlow(itemId = itemId, start = start))
        }
    }

    private fun bookSetApplied(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
    ) {
        // An apply with no open flow is ignored. The open flow's itemId decides which row gets the
        // selection.
        val flow = stateFlow.value.bookSetFlow ?: return
        // The custom book sets from the flow replace the stored ones, and all other prefs are
        // kept.
        val next = profilePrefs.copy(
            bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets),
        )
        profilePrefs = next
        updateEditor { editor ->
            editor.copy(
                items = editor.items.map { row ->
                    if (row.id != flow.itemId) {
                        row
                    } else {
                        row.copy(
                            component = row.component.copy(
                                bookSet = selection.normalized(),
                            ).normalized(),
                        )
                    }
                },
            )
        }
        stateFlow.update { it.copy(bookSetFlow = null) }
        // The host is told about the new book sets even though the composite itself is saved only
        // on confirm.
        emitCommand(CompositeBibleModulesUiCommand.UpdateProfilePrefs(next))
    }

    private fun persistComposites(modules: List<CompositeBibleModule>) {
        // Composites whose abbreviation is empty after normalization are not stored.
        val normalized = modules.map { it.normalized() }.filter { it.abbreviation.isNotEmpty() }
        val next = profilePrefs.copy(
            modules = profilePrefs.modules.copy(compositeBibleModules = normalized),
        )
        profilePrefs = next
        // The visible list shows the same normalized values that are sent to the host.
        stateFlow.update { it.copy(modules = normalized) }
        emitCommand(CompositeBibleModulesUiCommand.UpdateProfilePrefs(next))
    }

    private fun loadPhysicalModules() {
        modulesJob?.cancel()
        // The loading flag stays true until the io job writes its result. A cancelled job leaves
        // that to the next load.
        stateFlow.update { it.copy(loading = true) }
        modulesJob = scope.launch(dispatcherProvider.io) {
            // The description language comes from the profile prefs, with the system language
            // passed in as a fallback.
            val languageCode = profilePrefs.appLocalizationLanguage(
                systemLocaleProvider.systemLanguageCode(),
            )
            // A failed catalog read yields an empty list. Synthetic modules are dropped, so only
            // installed ones can be components.
            val modules = runCatching {
                moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
            }.getOrDefault(emptyList())
                .filter { !it.synthetic }
                .map { module ->
                    module.copy(
                        description = module.descriptionForLanguage(languageCode),
                    )
                }
            // An editor opened before this load checked its abbreviation against an empty
            // installed list, so the taken flag is recomputed here.
            stateFlow.update {
                it.copy(
                    loading = false,
                    physicalModules = modules,
                    editor = it.editor?.let { edited ->
                        edited.copy(
                            abbreviationTaken = CompositeBibleModule.abbreviationTaken(
                                edited.abbreviation,
                                profilePrefs.modules.compositeBibleModules,
                                modules.map { m -> m.abbreviation },
                                edited.originalAbbreviation,
                            ),
                        )
                    },
                )
            }
            // The first installed module's book infos are prefetched only when none are loaded
            // yet, so a module the user already picked is not replaced.
            val first = modules.firstOrNull()?.abbreviation
            if (first != null && stateFlow.value.bookInfos.isEmpty()) {
                loadBookInfos(first)
            }
        }
    }

    private fun loadBookInfos(abbreviation: String) {
        bookInfosJob?.cancel()
        // A blank abbreviation clears the infos at once, without starting a job.
        if (abbreviation.isBlank()) {
            stateFlow.update { it.copy(bookInfos = emptyList()) }
            return
        }
        bookInfosJob = scope.launch(dispatcherProvider.io) {
            val infos = runCatching {
                moduleDataSource.listBookDescriptors(abbreviation).map { descriptor ->
                    BookSetBookInfo(
                        bookNumber = descriptor.bookNumber,
                        abbreviation = descriptor.shortName.ifBlank { descriptor.title },
                        title = descriptor.longName.ifBlank { descriptor.title },
                    )
                }
            }.getOrDefault(emptyList())
            // Applies the user's active abbreviation sets over the module's own book names.
            val prepared = BookSetBookInfo.overlayDesiredAbbreviations(
                infos = infos,
                moduleAbbreviation = abbreviation,
                resolver = bookAbbreviationResolver,
                activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
            )
            // If a newer selection cancelled this job while it was reading, it stops here and does
            // not overwrite the newer infos.
            ensureActive()
            stateFlow.update { it.copy(bookInfos = prepared) }
        }
    }

    /**
     * An empty module abbreviation marks a row that has no module chosen yet.
     */
    private fun emptyComponentRow() = CompositeBibleComponentRow(
        id = newRowId(),
        component = CompositeBibleModuleComponent(moduleAbbreviation = ""),
    )

    /**
     * Runs only while an editor is open, so results that arrive after the editor closed are
     * dropped. The transform gets the editor value current inside update.
     */
    private fun updateEditor(transform: (CompositeBibleModuleEditorState) -> CompositeBibleModuleEditorState) {
        stateFlow.value.editor ?: return
        stateFlow.update { current -> current.copy(editor = current.editor?.let(transform)) }
    }

    /**
     * The original abbreviation is passed along so that an edited module does not count as taking
     * its own name.
     */
    private fun CompositeBibleModuleEditorState.withTakenFlag(): CompositeBibleModuleEditorState =
        copy(
            abbreviationTaken = CompositeBibleModule.abbreviationTaken(
                abbreviation,
                profilePrefs.modules.compositeBibleModules,
                stateFlow.value.physicalModules.map { it.abbreviation },
                originalAbbreviation,
            ),
        )

    /**
     * Ids look like "composite-bible-component-1", "composite-bible-component-2", and so on.
     */
    private fun newRowId(): String {
        val id = nextRowId
        nextRowId++
        return "composite-bible-component-$id"
    }

    private fun emitCommand(command: CompositeBibleModulesUiCommand) {
        // trySend never suspends, so this can be called from any handler, on any dispatcher.
        commandsChannel.trySend(command)
    }
}
