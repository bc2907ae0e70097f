/*
 * Drives a screen that lists one Bible module's per-word remarks grouped by book, with text
 * filtering, selection, copying, sharing, a report, deletion and export. UI events enter through
 * onEvent, which either patches the single immutable state held in a MutableStateFlow or calls a
 * helper that also uses the loader, the repositories or the clipboard and share ports. One-off
 * effects such as navigation or profile updates go out through a buffered channel exposed as a
 * flow. An Open event is needed first: it fills the plain session fields and starts the book-info
 * and item loads that later filtering, selection and actions read. Loads run in a main-dispatcher
 * scope, and each new load cancels the previous one of its kind.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.search.filterBySearchQuery
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.feature.module.ExportIntoCommentaryModuleFormValues
import ua.fenvovan.mp.feature.subheading.initialExpandedBookNumbers

/**
 * The book abbreviation resolver defaults to null and is only passed on to the abbreviation
 * overlay when book infos are built.
 */
class RemarksReviewViewModel(
    private val loader: RemarksReviewLoader,
    private val moduleDataSource: BibleModuleRepository,
    private val markupRepository: BibleMarkupRepository,
    private val clipboard: Clipboard,
    private val textShare: TextShare,
    private val dispatcherProvider: DispatcherProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * A SupervisorJob keeps a failure in one launched coroutine from cancelling the scope's other
     * children, and the main dispatcher runs both state updates and port calls.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(RemarksReviewState())
    val state: StateFlow<RemarksReviewState> = stateFlow.asStateFlow()

    /**
     * With a buffered channel, send suspends only once the buffer is full; receiveAsFlow hands
     * each command to one collector rather than broadcasting it.
     */
    private val commandsChannel = Channel<RemarksReviewUiCommand>(Channel.BUFFERED)
    val commands: Flow<RemarksReviewUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * These handles let a newer request cancel the older one of the same kind, and let close stop
     * all three.
     */
    private var filterDebounceJob: Job? = null
    private var bookInfosJob: Job? = null
    private var loadJob: Job? = null

    /**
     * Session values copied from the Open event; later events can replace the profile prefs and
     * the share subject, and book filtering, abbreviation overlay and initial expansion read them.
     */
    private var profilePrefs: ProfilePrefs =
        ProfilePrefs.DEFAULT
    private var currentBibleReference: BibleReference? = null
    private var shareSubject: String = ""
    private var reportShareBody: String = ""
    private var reportChooserTitle: String = ""

    fun onEvent(event: RemarksReviewUiEvent) {
        when (event) {
            is RemarksReviewUiEvent.Open -> open(event)
            // Close does not reset state.
            RemarksReviewUiEvent.Close -> close()
            is RemarksReviewUiEvent.FilterTextChanged -> filterTextChanged(event.text)
            is RemarksReviewUiEvent.OverflowMenuExpandedChanged -> updateState { it.copy(overflowMenuExpanded = event.expanded) }
            // Leaving selection also closes the overflow menu, since its actions act on the
            // selection.
            RemarksReviewUiEvent.ExitSelection -> updateState { it.copy(selectedKeys = emptySet(), overflowMenuExpanded = false) }
            RemarksReviewUiEvent.ExpandAll -> expandAll()
            RemarksReviewUiEvent.CollapseAll -> updateState { it.copy(expandedBookNumbers = emptySet()) }
            is RemarksReviewUiEvent.ToggleBookExpansion -> toggleBookExpansion(event.bookNumber)
            is RemarksReviewUiEvent.ToggleItemSelection -> toggleItemSelection(event.referenceKey)
            is RemarksReviewUiEvent.ToggleGroupSelection -> toggleGroupSelection(event.bookNumber)
            is RemarksReviewUiEvent.ItemClicked -> itemClicked(event.item)
            RemarksReviewUiEvent.CopySelected -> copySelected()
            RemarksReviewUiEvent.CopyReferences -> copyReferences()
            RemarksReviewUiEvent.ShareSelected -> shareSelected()
            RemarksReviewUiEvent.RequestDeleteConfirm -> updateState { it.copy(showDeleteConfirm = true) }
            RemarksReviewUiEvent.DismissDeleteConfirm -> updateState { it.copy(showDeleteConfirm = false) }
            RemarksReviewUiEvent.ConfirmDelete -> deleteSelected()
            RemarksReviewUiEvent.OpenReportFormatDialog -> updateState { it.copy(showReportFormatDialog = true) }
            RemarksReviewUiEvent.DismissReportFormatDialog -> updateState { it.copy(showReportFormatDialog = false) }
            is RemarksReviewUiEvent.ShareReport -> shareReport(event.format)
            RemarksReviewUiEvent.OpenExportConfirmDialog -> updateState { it.copy(showExportConfirmDialog = true) }
            RemarksReviewUiEvent.DismissExportConfirmDialog -> updateState { it.copy(showExportConfirmDialog = false) }
            // One update swaps the confirm dialog for the export dialog, so the two never show at
            // the same time.
            RemarksReviewUiEvent.ConfirmExport -> updateState { it.copy(showExportConfirmDialog = false, showExportDialog = true) }
            RemarksReviewUiEvent.DismissExportDialog -> updateState { it.copy(showExportDialog = false) }
            is RemarksReviewUiEvent.ExportSucceeded -> exportSucceeded(event.values)
            RemarksReviewUiEvent.OpenModuleSelection -> updateState { it.copy(showModuleSelection = true) }
            RemarksReviewUiEvent.CloseModuleSelection -> updateState { it.copy(showModuleSelection = false) }
            is RemarksReviewUiEvent.ModuleSelected -> moduleSelected(event.abbreviation)
            is RemarksReviewUiEvent.ProfilePrefsChanged -> profileContentChanged(event.content)
            RemarksReviewUiEvent.OpenBookSetSelector -> updateState { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR) }
            RemarksReviewUiEvent.OpenIndividualBooks -> updateState { it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL) }
            RemarksReviewUiEvent.CloseBookSetFlow -> updateState { it.copy(bookSetFlowStart = null) }
            is RemarksReviewUiEvent.BookSetProfileContentChanged -> bookSetProfileContentChanged(event.content)
            is RemarksReviewUiEvent.ShareContextChanged -> shareSubject = event.shareSubject
        }
    }

    /**
     * Open replaces the whole state with a fresh one, dropping any previous filter, selection,
     * items and expansion. The fields are assigned before the loads start because
     * bookFilterNumbers, the abbreviation overlay and the initial expansion read them.
     */
    private fun open(event: RemarksReviewUiEvent.Open) {
        profilePrefs = event.profilePrefs
        currentBibleReference = event.currentBibleReference
        shareSubject = event.shareSubject
        reportShareBody = event.reportShareBody
        reportChooserTitle = event.reportChooserTitle
        updateState {
            RemarksReviewState(
                selectedModuleAbbreviation = event.initialModuleAbbreviation.trim(),
                sessionBookSetOverride = event.bookSetSelectionOverride,
            )
        }
        // Both loads read the module abbreviation written just above, so they must run after this
        // update.
        loadBookInfos()
        loadItems()
    }

    /**
     * Only the three tracked jobs are cancelled; the state is kept, and command sends already
     * launched by emitCommand are not tracked here.
     */
    private fun close() {
        filterDebounceJob?.cancel()
        bookInfosJob?.cancel()
        loadJob?.cancel()
    }

    private fun filterTextChanged(text: String) {
        // The raw text updates at once so the field shows it, and the selection is cleared because
        // the visible set is about to change.
        updateState { it.copy(filterText = text, selectedKeys = emptySet(), overflowMenuExpanded = false) }
        filterDebounceJob?.cancel()
        // Each keystroke cancels the pending job, so debouncedFilterText, which filteredItems
        // reads, changes only after 400 ms without new input; typing "a" and then "ab" within 400
        // ms applies only "ab".
        filterDebounceJob = scope.launch {
            delay(400)
            updateState { it.copy(debouncedFilterText = text) }
        }
    }

    private fun moduleSelected(abbreviation: String) {
        // Switching module makes both book infos and items stale, so both are reloaded.
        updateState { it.copy(selectedModuleAbbreviation = abbreviation, showModuleSelection = false) }
        loadBookInfos()
        loadItems()
    }

    /**
     * Unlike a book-set change, a general profile change is only stored and forwarded; no reload
     * starts.
     */
    private fun profileContentChanged(content: ProfilePrefs) {
        profilePrefs = content
        emitCommand(RemarksReviewUiCommand.UpdateProfileContent(content))
    }

    /**
     * The comparisons use the previous profile, so they must run before profilePrefs is reassigned
     * below.
     */
    private fun bookSetProfileContentChanged(content: ProfilePrefs) {
        val previousContent = profilePrefs
        // onlyDeletedCustomSet is true whenever the new profile has fewer custom sets than before.
        val remarksSelectionChanged = content.bible.remarks.bookSet != previousContent.bible.remarks.bookSet
        val onlyDeletedCustomSet =
            content.bookSets.customBookSets.size < previousContent.bookSets.customBookSets.size
        // If the remarks book set changed and no session override exists, or the set count did not
        // drop, the override is cleared and the profile setting applies again.
        if (remarksSelectionChanged) {
            // An existing session override is kept when the change only removed a custom set.
            if (stateFlow.value.sessionBookSetOverride == null || !onlyDeletedCustomSet) {
                updateState { it.copy(sessionBookSetOverride = null) }
            }
        }
        profilePrefs = content
        emitCommand(RemarksReviewUiCommand.UpdateProfileContent(content))
        // The reload runs after the assignment so bookFilterNumbers reads the new profile.
        loadItems()
    }

    private fun exportSucceeded(values: ExportIntoCommentaryModuleFormValues) {
        updateState { it.copy(showExportDialog = false) }
        emitCommand(RemarksReviewUiCommand.ExportProfileUpdated(values))
    }

    /**
     * Only books visible under the current filter are expanded; hidden books keep their previous
     * state.
     */
    private fun expandAll() {
        val groups = filteredGroups(stateFlow.value)
        updateState { it.copy(expandedBookNumbers = groups.map { group -> group.bookNumber }.toSet()) }
    }

    private fun toggleBookExpansion(bookNumber: Int) {
        updateState { state ->
            val next = if (state.expandedBookNumbers.contains(bookNumber)) {
                state.expandedBookNumbers - bookNumber
            } else {
                state.expandedBookNumbers + bookNumber
            }
            state.copy(expandedBookNumbers = next)
        }
    }

    private fun toggleItemSelection(referenceKey: String) {
        updateState { state ->
            val next = if (state.selectedKeys.contains(referenceKey)) {
                state.selectedKeys - referenceKey
            } else {
                state.selectedKeys + referenceKey
            }
            state.copy(selectedKeys = next)
        }
    }

    /**
     * The group comes from the filtered view, so an unknown or hidden book does nothing. If every
     * key in the group is selected, all are removed; otherwise the missing ones are added, e.g.
     * keys {a, b} with {a} selected gives {a, b}, and {a, b} selected gives none.
     */
    private fun toggleGroupSelection(bookNumber: Int) {
        val group = filteredGroups(stateFlow.value).firstOrNull { it.bookNumber == bookNumber } ?: return
        val groupKeys = group.items.map { it.referenceKey }.toSet()
        updateState { state ->
            val allSelected = groupKeys.all { state.selectedKeys.contains(it) }
            state.copy(
                selectedKeys = if (allSelected) state.selectedKeys - groupKeys else state.selectedKeys + groupKeys,
            )
        }
    }

    private fun itemClicked(item: RemarksReviewItem) {
        val current = stateFlow.value
        // While anything is selected, a click toggles that item instead of navigating.
        if (current.selectionMode) {
            toggleItemSelection(item.referenceKey)
            return
        }
        // The current module abbreviation goes both into the command and into the reference built
        // from the item's book, chapter and verse.
        emitCommand(
            RemarksReviewUiCommand.NavigateToRemark(
                moduleAbbreviation = current.selectedModuleAbbreviation,
                reference = BibleReference(
                    bookNumber = item.bookNumber,
                    chapterNumber = item.chapterNumber,
                    verseNumber = item.verseNumber,
                    moduleAbbreviation = current.selectedModuleAbbreviation,
                ),
            ),
        )
    }

    /**
     * Nothing is copied when the text is blank, but the selection is cleared either way.
     */
    private fun copySelected() {
        val text = selectedItemsText()
        if (text.isNotBlank()) {
            clipboard.copyText(text)
        }
        updateState { it.copy(selectedKeys = emptySet()) }
    }

    private fun copyReferences() {
        val state = stateFlow.value
        // With nothing selected, every filtered item is used. Several remarks in one verse yield
        // the same label, so distinct keeps one: two remarks on Gen 1:1 and one on Gen 1:2 give
        // "Gen 1:1, Gen 1:2".
        val items = if (state.selectedKeys.isEmpty()) filteredItems(state) else selectedItems(state)
        val references = items.map { item ->
            "${item.bookShortName} ${item.chapterNumber}:${item.verseNumber}"
        }.distinct().joinToString(", ")
        // An empty list copies nothing and sends no command; the selection is left as it is.
        if (references.isBlank()) return
        clipboard.copyText(references)
        emitCommand(RemarksReviewUiCommand.ReferencesCopied(references))
    }

    /**
     * Same pattern as copying: blank text is not shared, and the selection is always cleared.
     */
    private fun shareSelected() {
        val text = selectedItemsText()
        if (text.isNotBlank()) {
            textShare.shareText(text, shareSubject)
        }
        updateState { it.copy(selectedKeys = emptySet()) }
    }

    /**
     * The report covers all filtered groups, not the selection; its text is encoded as UTF-8 bytes
     * for the attachment.
     */
    private fun shareReport(format: RemarksReviewReportFormat) {
        updateState { it.copy(showReportFormatDialog = false) }
        val report = buildRemarksReviewReport(
            title = shareSubject,
            groups = filteredGroups(stateFlow.value),
            format = format,
        )
        textShare.shareWithAttachment(
            subject = shareSubject,
            body = reportShareBody,
            attachment = ShareAttachment(
                fileName = report.fileName,
                mimeType = report.mimeType,
                bytes = report.text.encodeToByteArray(),
            ),
            chooserTitle = reportChooserTitle,
        )
    }

    /**
     * The state is captured before launching, so the module and the selection used are those at
     * confirmation time. An empty selection just closes the dialog.
     */
    private fun deleteSelected() {
        val current = stateFlow.value
        val selectedItems = selectedItems(current)
        if (selectedItems.isEmpty()) {
            updateState { it.copy(showDeleteConfirm = false) }
            return
        }
        scope.launch {
            // Removals are grouped so that each book gets one repository call with its chapter,
            // verse and word keys and no upserts.
            runCatching {
                selectedItems
                    .groupBy { it.bookNumber }
                    .forEach { (bookNumber, items) ->
                        markupRepository.applyRemarkChanges(
                            moduleAbbreviation = current.selectedModuleAbbreviation,
                            bookNumber = bookNumber,
                            upserts = emptyMap(),
                            removals = items.map { BibleWordKey(it.chapterNumber, it.verseNumber, it.wordNumber) }.toSet(),
                        )
                    }
            }.onFailure { e -> if (e is CancellationException) throw e }
            updateState { it.copy(selectedKeys = emptySet(), showDeleteConfirm = false) }
            // Reloading afterwards makes the list show what the repository actually holds.
            loadItems()
        }
    }

    private fun loadBookInfos() {
        bookInfosJob?.cancel()
        bookInfosJob = scope.launch {
            // The module is read when the coroutine starts, after Open or moduleSelected has
            // written it; a blank module gives no book infos.
            val moduleAbbreviation = stateFlow.value.selectedModuleAbbreviation
            val infos = if (moduleAbbreviation.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    moduleDataSource.listBookDescriptors(moduleAbbreviation)
                        .map { descriptor ->
                            val title = descriptor.title
                            BookSetBookInfo(
                                bookNumber = descriptor.bookNumber,
                                abbreviation = descriptor.shortName.ifBlank { title.ifBlank { descriptor.longName } },
                                title = descriptor.longName.ifBlank { title.ifBlank { descriptor.shortName } },
                            )
                        }
                        .let { raw ->
                            BookSetBookInfo.overlayDesiredAbbreviations(
                                raw,
                                moduleAbbreviation,
                                bookAbbreviationResolver,
                                profilePrefs.bookAbbreviation.activeSetNames,
                            )
                        }
                }.getOrElse { e -> if (e is CancellationException) throw e else emptyList() }
            }
            updateState { it.copy(bookInfos = infos) }
        }
    }

    private fun loadItems() {
        loadJob?.cancel()
        loadJob = scope.launch {
            // The loading flag, the reset expansion flag and the cleared selection are set before
            // the snapshot below, so the snapshot carries them.
            updateState { it.copy(loading = true, expansionInitializedForLoad = false, selectedKeys = emptySet()) }
            val current = stateFlow.value
            val bookNumbers = bookFilterNumbers(current)
            val items = runCatching {
                loader.load(current.selectedModuleAbbreviation, bookNumbers)
            }.getOrElse { e -> if (e is CancellationException) throw e else emptyList() }
            val groups = items.groupedByBook()
            // Initial expansion is derived from the loaded books and the current reference's book;
            // an empty result skips that call.
            val expanded = if (groups.isNotEmpty()) {
                initialExpandedBookNumbers(groups.map { group -> group.bookNumber }, currentBibleReference?.bookNumber)
            } else {
                emptySet()
            }
            updateState {
                it.copy(
                    loading = false,
                    allItems = items,
                    expandedBookNumbers = expanded,
                    expansionInitializedForLoad = true,
                )
            }
        }
    }

    /**
     * A session override takes precedence over the profile's remarks book set. A null result
     * becomes an empty list, and book numbers are sorted ascending.
     */
    private fun bookFilterNumbers(state: RemarksReviewState): List<Int> {
        val setName = state.sessionBookSetOverride ?: profilePrefs.bible.remarks.bookSet
        val customBookSets = profilePrefs.bookSets.customBookSets

        return BookSetResolver.resolveBookNumbersOrUnfiltered(
            selection = setName,
            customBookSets = customBookSets,
            currentBookNumber = currentBibleReference?.bookNumber,
        )?.sorted().orEmpty()
    }

    private fun filteredGroups(state: RemarksReviewState): List<RemarksReviewBookGroup> =
        filteredItems(state).groupedByBook()

    /**
     * The query comes from the debounced text, and an item matches on its filter text, position
     * label or book title.
     */
    private fun filteredItems(state: RemarksReviewState): List<RemarksReviewItem> {
        val query = SearchQuery.parse(state.debouncedFilterText)
        return state.allItems.filterBySearchQuery(query) { item ->
            listOf(
                item.filterText,
                item.positionLabel,
                item.bookTitle,
            )
        }
    }

    /**
     * Keys selected but hidden by the filter are left out, so copy, share and delete act only on
     * visible items.
     */
    private fun selectedItems(state: RemarksReviewState = stateFlow.value): List<RemarksReviewItem> =
        filteredItems(state).filter { state.selectedKeys.contains(it.referenceKey) }

    /**
     * Each selected item becomes one line of book short name, location and sharing text.
     */
    private fun selectedItemsText(state: RemarksReviewState = stateFlow.value): String =
        selectedItems(state).joinToString("\n") { item ->
            "${item.bookShortName} ${item.locationString}: ${item.textForSharing}"
        }

    /**
     * MutableStateFlow.update retries on concurrent change, so transforms may run more than once
     * and must not have side effects.
     */
    private fun updateState(transform: (RemarksReviewState) -> RemarksReviewState) {
        stateFlow.update(transform)
    }

    /**
     * Sending inside a new coroutine keeps callers from suspending when the buffer is full.
     */
    private fun emitCommand(command: RemarksReviewUiCommand) {
        scope.launch { commandsChannel.send(command) }
    }
}
