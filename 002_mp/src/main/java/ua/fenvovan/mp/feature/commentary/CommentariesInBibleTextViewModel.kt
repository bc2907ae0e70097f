/*
 * Backs an editor for the commentary modules shown inside Bible text: a list of rows, each pairing
 * a commentary module abbreviation with a book set, plus settings for collapsing multiple links.
 * UI events arrive through onEvent. Each edit updates the local ProfilePrefs copy, then the state
 * flow, then sends an UpdateProfilePrefs command so the owner of the preferences can store them.
 * Open seeds rows from the preferences and starts background loads of installed commentary modules
 * and the Bible's book list on the io dispatcher. Close cancels those loads and resets every
 * field, so the next Open starts from scratch.
 */
package ua.fenvovan.mp.feature.commentary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextEntry
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences
import ua.fenvovan.mp.domain.profile.commentary.withCommentaryInBibleTextPreferences
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

/**
 * The book abbreviation resolver is optional and is only passed through when book infos are built.
 */
class CommentariesInBibleTextViewModel(
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val systemLocaleProvider: SystemLocaleProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * A SupervisorJob keeps one failed load from cancelling the scope and the other load; work
     * starts on the main dispatcher and the loads switch to io themselves.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(CommentariesInBibleTextState())

    val state: StateFlow<CommentariesInBibleTextState> = stateFlow.asStateFlow()

    /**
     * Commands are one-shot effects, delivered through receiveAsFlow, so each command reaches a
     * single collector rather than being replayed like state.
     */
    private val commandsChannel = Channel<CommentariesInBibleTextUiCommand>(Channel.BUFFERED)
    val commands: Flow<CommentariesInBibleTextUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Every edit builds on this copy rather than on the state, so preference fields the state
     * doesn't hold carry over into each emitted update.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    /**
     * An empty or blank value means no Bible is known, and book infos are then cleared instead of
     * loaded.
     */
    private var bibleModuleAbbreviation: String = ""
    /**
     * Source of row ids; it grows with each new row and goes back to 1 only on Close.
     */
    private var nextRowId: Int = 1
    private var modulesJob: Job? = null
    private var bookInfosJob: Job? = null

    fun onEvent(event: CommentariesInBibleTextUiEvent) {
        when (event) {
            is CommentariesInBibleTextUiEvent.Open -> open(event)
            is CommentariesInBibleTextUiEvent.ProfilePrefsChanged -> syncProfilePrefs(event.profilePrefs)
            CommentariesInBibleTextUiEvent.Close -> close()
            CommentariesInBibleTextUiEvent.AddItem -> addItem()
            is CommentariesInBibleTextUiEvent.DeleteItem -> deleteItem(event.itemId)
            is CommentariesInBibleTextUiEvent.MoveItem -> moveItem(event.itemId, event.delta)
            is CommentariesInBibleTextUiEvent.ModuleSelected -> selectModule(event.itemId, event.abbreviation)
            is CommentariesInBibleTextUiEvent.OpenBookSetFlow ->
                openBookSetFlow(event.itemId, event.start)
            CommentariesInBibleTextUiEvent.CloseBookSetFlow ->
                stateFlow.update { it.copy(bookSetFlow = null) }
            is CommentariesInBibleTextUiEvent.BookSetApplied ->
                bookSetApplied(event.selection, event.customBookSets)
            is CommentariesInBibleTextUiEvent.BookSetProfilePrefsChanged -> {
                // Preferences changed inside the book set flow are adopted and forwarded
                // unchanged; rows and state are left as they are.
                profilePrefs = event.profilePrefs
                emitCommand(CommentariesInBibleTextUiCommand.UpdateProfilePrefs(event.profilePrefs))
            }
            is CommentariesInBibleTextUiEvent.DefaultCollapsedLinkTextChanged ->
                stateFlow.update { it.copy(defaultCollapsedLinkText = event.defaultLinkText) }
            is CommentariesInBibleTextUiEvent.CollapseMultipleLinksChanged ->
                collapseMultipleLinksChanged(event.enabled)
            is CommentariesInBibleTextUiEvent.CollapsedLinkTextChanged ->
                collapsedLinkTextChanged(event.text)
            CommentariesInBibleTextUiEvent.ResetCollapsedLinkText -> resetCollapsedLinkText()
            CommentariesInBibleTextUiEvent.Dismiss ->
                emitCommand(CommentariesInBibleTextUiCommand.Dismiss)
        }
    }

    private fun open(event: CommentariesInBibleTextUiEvent.Open) {
        // Compared before the field is overwritten; otherwise the new value would always match.
        val bibleChanged = bibleModuleAbbreviation != event.bibleModuleAbbreviation
        profilePrefs = event.profilePrefs
        bibleModuleAbbreviation = event.bibleModuleAbbreviation
        replaceRowsFromPreferences(event.profilePrefs.commentary.inBibleText)
        stateFlow.update {
            it.copy(
                currentBookNumber = event.currentBookNumber,
                bookSetFlow = null,
            )
        }
        loadModules()
        // Reopening with the same Bible and book infos already loaded skips the reload, while
        // modules are reloaded on every Open.
        if (bibleChanged || stateFlow.value.bookInfos.isEmpty()) {
            loadBookInfos()
        }
    }

    private fun close() {
        // Cancelling first keeps a load that finishes late from writing into the freshly reset
        // state.
        modulesJob?.cancel()
        bookInfosJob?.cancel()
        stateFlow.value = CommentariesInBibleTextState()
        profilePrefs = ProfilePrefs.DEFAULT
        bibleModuleAbbreviation = ""
        nextRowId = 1
    }

    private fun syncProfilePrefs(next: ProfilePrefs) {
        profilePrefs = next
        replaceRowsFromPreferences(next.commentary.inBibleText)
    }

    /**
     * Rows get new ids only when the entries differ from those on screen, so an echo of
     * preferences this model just emitted keeps row identity. For example, with nextRowId at 3,
     * two changed entries become rows commentary-in-text-3 and commentary-in-text-4.
     */
    private fun replaceRowsFromPreferences(preferences: CommentaryInBibleTextPreferences) {
        val normalized = preferences.normalized()
        val entries = normalized.items
        val current = stateFlow.value
        val itemsUnchanged = current.items.map { it.entry } == entries
        val collapseUnchanged =
            current.collapseMultipleLinks == normalized.collapseMultipleLinks &&
                current.collapsedLinkText == normalized.collapsedLinkText
        // Returning here leaves the state untouched, so observers see no new value.
        if (itemsUnchanged && collapseUnchanged) {
            return
        }
        stateFlow.update { state ->
            val items = if (itemsUnchanged) {
                state.items
            } else {
                entries.map { entry ->
                    CommentariesInBibleTextRow(id = newRowId(), entry = entry)
                }
            }
            state.copy(
                items = items,
                collapseMultipleLinks = normalized.collapseMultipleLinks,
                collapsedLinkText = normalized.collapsedLinkText,
            )
        }
    }

    private fun collapseMultipleLinksChanged(enabled: Boolean) {
        // Returns when nothing changes, so no redundant preference update is emitted.
        if (enabled == stateFlow.value.collapseMultipleLinks) return
        persistCollapsePreferences(
            collapseMultipleLinks = enabled,
            collapsedLinkText = stateFlow.value.collapsedLinkText,
        )
    }

    private fun collapsedLinkTextChanged(text: String) {
        val trimmed = text.trim()
        // Clearing the text also turns collapsing off, and the text is stored as empty.
        if (trimmed.isEmpty()) {
            persistCollapsePreferences(
                collapseMultipleLinks = false,
                collapsedLinkText = "",
            )
            return
        }
        val defaultText = stateFlow.value.defaultCollapsedLinkText
        // Text equal to the default is stored as empty so the default keeps applying.
        val stored = if (trimmed == defaultText.trim()) "" else text
        persistCollapsePreferences(
            collapseMultipleLinks = true,
            collapsedLinkText = stored,
        )
    }

    /**
     * Turns collapsing on and clears custom text so the default label applies.
     */
    private fun resetCollapsedLinkText() {
        persistCollapsePreferences(
            collapseMultipleLinks = true,
            collapsedLinkText = "",
        )
    }

    private fun persistCollapsePreferences(
        collapseMultipleLinks: Boolean,
        collapsedLinkText: String,
    ) {
        // Built from profilePrefs and normalized again after the copy, so the state takes the
        // normalized values rather than the raw arguments.
        val current = CommentaryInBibleTextPreferences.from(profilePrefs).normalized()
        val next = current
            .copy(
                collapseMultipleLinks = collapseMultipleLinks,
                collapsedLinkText = collapsedLinkText,
            )
            .normalized()
        val nextPrefs = profilePrefs.withCommentaryInBibleTextPreferences(next)
        profilePrefs = nextPrefs
        stateFlow.update {
            it.copy(
                collapseMultipleLinks = next.collapseMultipleLinks,
                collapsedLinkText = next.collapsedLinkText,
            )
        }
        emitCommand(CommentariesInBibleTextUiCommand.UpdateProfilePrefs(nextPrefs))
    }

    /**
     * Needs the module list loaded; until then adding does nothing.
     */
    private fun addItem() {
        val modules = stateFlow.value.modules
        if (modules.isEmpty()) return
        val used = stateFlow.value.items.map { it.entry.moduleAbbreviation }.toSet()
        // Takes the first module not yet used by any row, or the first module once all are used.
        // With modules A and B: if A is used, B is added; if both are used, A is added again.
        val module = modules.firstOrNull { it.abbreviation !in used } ?: modules.first()
        val items = stateFlow.value.items +
            CommentariesInBibleTextRow(
                id = newRowId(),
                entry = CommentaryInBibleTextEntry(moduleAbbreviation = module.abbreviation),
            )
        persistRows(items)
    }

    private fun deleteItem(itemId: String) {
        val items = stateFlow.value.items.filterNot { it.id == itemId }
        persistRows(items)
        // Closes a book set flow that was editing the deleted row, so it cannot apply to a row
        // that no longer exists.
        if (stateFlow.value.bookSetFlow?.itemId == itemId) {
            stateFlow.update { it.copy(bookSetFlow = null) }
        }
    }

    private fun moveItem(itemId: String, delta: Int) {
        if (delta == 0) return
        val items = stateFlow.value.items.toMutableList()
        val from = items.indexOfFirst { it.id == itemId }
        if (from < 0) return
        // The target index is clamped to the list bounds. With three rows, moving index 0 by +5
        // lands at 2, and moving index 2 by +1 stays at 2 and returns early.
        val to = (from + delta).coerceIn(0, items.lastIndex)
        if (from == to) return
        // The row is removed before the insert, so the index to is counted against the shortened
        // list.
        val moved = items.removeAt(from)
        items.add(to, moved)
        persistRows(items)
    }

    private fun selectModule(itemId: String, abbreviation: String) {
        val trimmed = abbreviation.trim()
        // A blank abbreviation is ignored instead of being stored.
        if (trimmed.isEmpty()) return
        val items = stateFlow.value.items.map { row ->
            if (row.id == itemId) {
                row.copy(entry = row.entry.copy(moduleAbbreviation = trimmed).normalized())
            } else {
                row
            }
        }
        persistRows(items)
    }

    private fun openBookSetFlow(itemId: String, start: BookSetSelectionFlowStart) {
        if (stateFlow.value.items.none { it.id == itemId }) return
        stateFlow.update {
            it.copy(
                bookSetFlow = CommentariesInBibleTextBookSetFlow(itemId = itemId, start = start),
            )
        }
    }

    private fun bookSetApplied(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
    ) {
        // A BookSetApplied event with no open flow is dropped; the flow's itemId picks the row to
        // update.
        val flow = stateFlow.value.bookSetFlow ?: return
        val items = stateFlow.value.items.map { row ->
            if (row.id == flow.itemId) {
                row.copy(
                    entry = row.entry.copy(bookSet = selection.normalized()).normalized(),
                )
            } else {
                row
            }
        }
        // New custom book sets and the updated rows go into one preferences value, so a single
        // command carries both.
        val nextPrefs = profilePrefs
            .copy(bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets))
            .withCommentaryInBibleTextPreferences(preferencesWithItems(items))
        profilePrefs = nextPrefs
        stateFlow.update { it.copy(items = items, bookSetFlow = null) }
        emitCommand(CommentariesInBibleTextUiCommand.UpdateProfilePrefs(nextPrefs))
    }

    /**
     * The order is local prefs, then state, then command; later edits read profilePrefs, so it has
     * to be current before anything else runs.
     */
    private fun persistRows(items: List<CommentariesInBibleTextRow>) {
        val nextPrefs = profilePrefs.withCommentaryInBibleTextPreferences(
            preferencesWithItems(items),
        )
        profilePrefs = nextPrefs
        stateFlow.update { it.copy(items = items) }
        emitCommand(CommentariesInBibleTextUiCommand.UpdateProfilePrefs(nextPrefs))
    }

    private fun preferencesWithItems(
        items: List<CommentariesInBibleTextRow>,
    ): CommentaryInBibleTextPreferences {
        val current = CommentaryInBibleTextPreferences.from(profilePrefs).normalized()
        // Only items are replaced; collapse settings come from profilePrefs.
        return current.copy(items = items.map { it.entry })
    }

    private fun loadModules() {
        // Only the latest request may write modules into state.
        modulesJob?.cancel()
        stateFlow.update { it.copy(loading = true) }
        modulesJob = scope.launch(dispatcherProvider.io) {
            // Language is resolved from the preferences held when the job runs and is used to
            // choose each module's description.
            val localizationLanguage = profilePrefs.appLocalizationLanguage(
                systemLanguageCode = systemLocaleProvider.systemLanguageCode(),
            )
            // A failed listing yields an empty module list, and loading is still cleared.
            val modules = runCatching {
                moduleCatalogRepository.listInstalledModules(ModuleKind.COMMENTARY)
            }.getOrDefault(emptyList()).map { module ->
                module.copy(description = module.descriptionForLanguage(localizationLanguage))
            }
            // A cancelled job stops here instead of overwriting newer state.
            ensureActive()
            stateFlow.update { it.copy(modules = modules, loading = false) }
        }
    }

    private fun loadBookInfos() {
        bookInfosJob?.cancel()
        // With no Bible abbreviation, book infos are cleared at once and no job is started.
        val moduleAbbreviation = bibleModuleAbbreviation.takeIf { it.isNotBlank() }
        if (moduleAbbreviation == null) {
            stateFlow.update { it.copy(bookInfos = emptyList()) }
            return
        }
        bookInfosJob = scope.launch(dispatcherProvider.io) {
            val loaded = runCatching {
                moduleDataSource.listBookDescriptors(moduleAbbreviation).map { descriptor ->
                    BookSetBookInfo(
                        bookNumber = descriptor.bookNumber,
                        abbreviation = descriptor.shortName.ifBlank { descriptor.title },
                        title = descriptor.longName.ifBlank { descriptor.title },
                    )
                }
            }.getOrElse { emptyList() }
            // Only the listing runs inside runCatching; the loaded infos then pass through
            // overlayDesiredAbbreviations with the optional resolver and the active abbreviation
            // set names.
            val bookInfos = BookSetBookInfo.overlayDesiredAbbreviations(
                infos = loaded,
                moduleAbbreviation = moduleAbbreviation,
                resolver = bookAbbreviationResolver,
                activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
            )
            ensureActive()
            stateFlow.update { it.copy(bookInfos = bookInfos) }
        }
    }

    /**
     * Ids are unique until Close resets the counter.
     */
    private fun newRowId(): String {
        val id = nextRowId
        nextRowId += 1
        return "commentary-in-text-$id"
    }

    private fun emitCommand(command: CommentariesInBibleTextUiCommand) {
        // trySend never suspends, so event handling on the main thread is not held up by a slow
        // command collector.
        commandsChannel.trySend(command)
    }
}
