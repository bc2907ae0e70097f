/*
 * Drives the note full-text search screen: `onEvent` takes every UI event, all visible data lives
 * in one `StateFlow`, and one-shot actions (open a note, save the profile) go out through a
 * buffered command channel. Searches run on the io dispatcher and page through results with a
 * resume cursor: the first page holds at most 50 hits and "load more" fetches the rest. A folder
 * picker dialog lists folders through `NotesSelectEnumeration` in its own cancellable job.
 * Preference changes are written into a local copy of the note profile, which is then sent out as
 * an `UpdateNoteProfile` command. Events handled before `Open` work against
 * `NoteProfileContent.DEFAULT`, and `Close` resets everything.
 */
package ua.fenvovan.mp.feature.note.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.note.NotePaths
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.note.NoteSearchHit
import ua.fenvovan.mp.domain.note.NotesSearchEngine
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.domain.profile.note.NotesSearchPreferences
import ua.fenvovan.mp.domain.profile.note.appendNotesSearchHistory
import ua.fenvovan.mp.domain.profile.note.withNotesSearchPreferences
import ua.fenvovan.mp.feature.note.selection.NotesSelectEnumeration

/**
 * The default scope pairs a `SupervisorJob` with the main dispatcher, so a failed search or folder
 * listing does not cancel the other jobs.
 */
class NotesSearchViewModel(
    private val searchEngine: NotesSearchEngine,
    private val noteRepository: NoteRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val textShare: TextShare = NoOpTextShare,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
) {

    /**
     * Every handler reads `_state.value` and replaces it through `update`, which applies the
     * change atomically even when a coroutine on the io dispatcher is writing at the same time.
     */
    private val _state = MutableStateFlow(NotesSearchUiState())
    val state: StateFlow<NotesSearchUiState> = _state.asStateFlow()

    /**
     * `receiveAsFlow` hands each command to only one collector. `trySend` fails without suspending
     * once the buffer is full and nothing is collecting.
     */
    private val _commands = Channel<NotesSearchUiCommand>(Channel.BUFFERED)
    val commands: Flow<NotesSearchUiCommand> = _commands.receiveAsFlow()

    /**
     * Holds the running search, if any. It is cancelled before a new one is launched, so at most
     * one search writes results.
     */
    private var searchJob: Job? = null
    /**
     * Holds the running folder listing, if any. It is cancelled whenever the dialog's path or
     * filter changes, so only the latest listing is applied.
     */
    private var folderSelectJob: Job? = null
    /**
     * Local copy of the profile, replaced by `persistProfile` and sent out after each change.
     */
    private var noteProfile = NoteProfileContent.DEFAULT
    /**
     * Cursor returned by the last search page. Null means either no search has run or there is no
     * further page, and `LoadMore` is ignored while it is null.
     */
    private var resumeAfterPath: String? = null

    fun onEvent(event: NotesSearchUiEvent) {
        when (event) {
            is NotesSearchUiEvent.Open -> open(event)
            is NotesSearchUiEvent.QueryChanged -> {
                // Editing the query neither starts a search nor clears the current hits.
                _state.update { it.copy(queryText = event.query) }
            }
            is NotesSearchUiEvent.ShowNestedChanged -> {
                // A change to the nested setting widens or narrows what a search covers, so the
                // running search, the hits, the selection and the cursor are dropped. Otherwise a
                // later `LoadMore` would resume a scan made under the old setting.
                cancelSearch()
                noteProfile = noteProfile.copy(showNestedNotesWhenSelecting = event.showNested)
                _state.update {
                    it.copy(
                        showNested = event.showNested,
                        hasSearched = false,
                        hits = emptyList(),
                        canLoadMore = false,
                        expandedIndexes = emptySet(),
                        selectedIndexes = emptySet(),
                    )
                }
                resumeAfterPath = null
                persistProfile()
            }
            NotesSearchUiEvent.OpenFolderSelect -> openFolderSelect()
            NotesSearchUiEvent.DismissFolderSelect -> {
                // Stops the listing. A result that arrives late could not reopen the dialog
                // anyway, because the merge below only touches a dialog that is still open.
                folderSelectJob?.cancel()
                _state.update { it.copy(folderSelectDialog = null) }
            }
            is NotesSearchUiEvent.FolderSelectFilterChanged -> {
                // Ignored when no dialog is open. The filter is applied to the dialog's current
                // folder, and the old list stays visible with `isLoading` set until the reload
                // finishes.
                val dialog = _state.value.folderSelectDialog ?: return
                _state.update {
                    it.copy(folderSelectDialog = dialog.copy(filterText = event.text, isLoading = true))
                }
                reloadFolderSelectFolders()
            }
            NotesSearchUiEvent.FolderSelectNavigateUp -> navigateFolderSelectUp()
            is NotesSearchUiEvent.FolderSelectFolderClicked -> onFolderSelectFolderClicked(event.folderRelativePath)
            NotesSearchUiEvent.ConfirmFolderSelect -> confirmFolderSelect()
            NotesSearchUiEvent.Search -> startSearch(more = false)
            NotesSearchUiEvent.LoadMore -> startSearch(more = true)
            NotesSearchUiEvent.CancelSearch -> cancelSearch()
            is NotesSearchUiEvent.ItemClicked -> onItemClicked(event.index)
            is NotesSearchUiEvent.ItemLongClicked -> onItemLongClicked(event.index)
            is NotesSearchUiEvent.ExcerptClicked -> onExcerptClicked(event.index, event.occurrence)
            is NotesSearchUiEvent.ToggleExpanded -> toggleExpanded(event.index)
            is NotesSearchUiEvent.CopyingOnClickChanged -> {
                // Switching copy mode leaves selection mode, because clicks mean something
                // different in each mode.
                _state.update { it.copy(copyingOnClick = event.mode, selectedIndexes = emptySet()) }
                persistProfile()
            }
            NotesSearchUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            NotesSearchUiEvent.ShareSelected -> shareSelected()
            NotesSearchUiEvent.OpenSearchHistory -> {
                // The history panel opens only when there is history to show.
                _state.update { it.copy(showSearchHistory = it.searchHistory.isNotEmpty()) }
            }
            NotesSearchUiEvent.CloseSearchHistory -> {
                _state.update { it.copy(showSearchHistory = false) }
            }
            is NotesSearchUiEvent.HistoryItemSelected -> {
                // Picking a history entry only fills the query field; the user still has to start
                // the search.
                _state.update { it.copy(queryText = event.query, showSearchHistory = false) }
            }
            NotesSearchUiEvent.ClearSearchHistory -> {
                _state.update { it.copy(searchHistory = emptyList(), showSearchHistory = false) }
                persistProfile()
            }
            // `persistProfile` reads `_state.value`, so it must run before the state is reset.
            // Resetting first would save the default values.
            NotesSearchUiEvent.Close -> {
                cancelSearch()
                folderSelectJob?.cancel()
                folderSelectJob = null
                persistProfile()
                _state.value = NotesSearchUiState()
                resumeAfterPath = null
            }
        }
    }

    /**
     * The initial query is trimmed, and a blank one falls back to the saved last search text. Only
     * a query the caller actually passed starts a search. For example, if `initialQuery` is "  "
     * and the saved text is "cat", the field shows "cat" and no search runs.
     */
    private fun open(event: NotesSearchUiEvent.Open) {
        noteProfile = event.noteProfile
        val prefs = NotesSearchPreferences.from(event.noteProfile)
        val initialQuery = event.initialQuery.trim().ifEmpty { prefs.lastSearchText }
        resumeAfterPath = null
        _state.value = NotesSearchUiState(
            queryText = initialQuery,
            folderRelativePath = NotePaths.normalizeRelative(event.folderRelativePath),
            showNested = event.noteProfile.showNestedNotesWhenSelecting,
            copyingOnClick = prefs.copyingOnClick,
            searchHistory = prefs.searchHistory,
        )
        if (initialQuery.isNotEmpty() && event.initialQuery.trim().isNotEmpty()) {
            startSearch(more = false)
        }
    }

    /**
     * The dialog opens on the folder currently being searched, with that folder preselected.
     * Up-navigation is disabled only at the root, which is the empty path.
     */
    private fun openFolderSelect() {
        val start = _state.value.folderRelativePath
        _state.update {
            it.copy(
                folderSelectDialog = NotesSearchFolderSelectDialogState(
                    folderRelativePath = start,
                    selectedFolderRelativePath = start,
                    canNavigateUp = start.isNotEmpty(),
                    isLoading = true,
                ),
            )
        }
        reloadFolderSelectFolders()
    }

    /**
     * Works from a snapshot of the dialog. It always passes `showNested = false`, whatever the
     * search setting is.
     */
    private fun reloadFolderSelectFolders() {
        val dialog = _state.value.folderSelectDialog ?: return
        folderSelectJob?.cancel()
        folderSelectJob = scope.launch(dispatcherProvider.io) {
            val result = runCatching {
                NotesSelectEnumeration.listFolders(
                    folderRelativePath = dialog.folderRelativePath,
                    showNested = false,
                    filterText = dialog.filterText,
                    listEntries = noteRepository::listEntries,
                )
            }.getOrElse {
                // Cancellation is rethrown so that a listing replaced by a newer one just ends.
                // Any other failure closes the dialog.
                if (it is CancellationException) throw it
                _state.update { it.copy(folderSelectDialog = null) }
                return@launch
            }
            // Results are merged only if the dialog is still open. If it was dismissed in the
            // meantime, the state is left unchanged.
            _state.update { state ->
                state.folderSelectDialog?.let { current ->
                    state.copy(
                        folderSelectDialog = current.copy(
                            folders = result.folders,
                            matchingFoldersCount = result.matchingFoldersCount,
                            totalFoldersCount = result.totalFoldersCount,
                            isLoading = false,
                            canNavigateUp = current.folderRelativePath.isNotEmpty(),
                        ),
                    )
                } ?: state
            }
        }
    }

    /**
     * Clicking a folder opens it and selects it in one step, then reloads its contents.
     */
    private fun onFolderSelectFolderClicked(folderRelativePath: String) {
        val dialog = _state.value.folderSelectDialog ?: return
        val next = NotePaths.normalizeRelative(folderRelativePath)
        _state.update {
            it.copy(
                folderSelectDialog = dialog.copy(
                    folderRelativePath = next,
                    selectedFolderRelativePath = next,
                    canNavigateUp = next.isNotEmpty(),
                    isLoading = true,
                ),
            )
        }
        reloadFolderSelectFolders()
    }

    /**
     * Does nothing at the root. Otherwise it moves to and selects the parent folder returned by
     * `NotePaths`.
     */
    private fun navigateFolderSelectUp() {
        val dialog = _state.value.folderSelectDialog ?: return
        if (dialog.folderRelativePath.isEmpty()) return
        val parent = NotePaths.parentFolderRelativePath(dialog.folderRelativePath)
        _state.update {
            it.copy(
                folderSelectDialog = dialog.copy(
                    folderRelativePath = parent,
                    selectedFolderRelativePath = parent,
                    canNavigateUp = parent.isNotEmpty(),
                    isLoading = true,
                ),
            )
        }
        reloadFolderSelectFolders()
    }

    /**
     * Does nothing until a folder is selected. A new folder changes the search scope, so results
     * and the cursor are cleared just as in the nested toggle. No new search is started.
     */
    private fun confirmFolderSelect() {
        val dialog = _state.value.folderSelectDialog ?: return
        val selected = dialog.selectedFolderRelativePath ?: return
        folderSelectJob?.cancel()
        cancelSearch()
        resumeAfterPath = null
        _state.update {
            it.copy(
                folderRelativePath = NotePaths.normalizeRelative(selected),
                folderSelectDialog = null,
                hasSearched = false,
                hits = emptyList(),
                canLoadMore = false,
                expandedIndexes = emptySet(),
                selectedIndexes = emptySet(),
            )
        }
    }

    /**
     * A blank query is ignored. Starting a search while one is running acts as a toggle and
     * cancels it. `LoadMore` needs a cursor and an idle engine. For example, with a cursor set and
     * no search running, `LoadMore` keeps the existing hits and appends all remaining ones.
     */
    private fun startSearch(more: Boolean) {
        val query = _state.value.queryText.trim()
        if (query.isEmpty()) return
        if (!more && _state.value.searchInProgress) {
            cancelSearch()
            return
        }
        if (more && (resumeAfterPath == null || _state.value.searchInProgress)) return

        // A new search clears hits, expansion and selection. Load more keeps them, and since new
        // hits are only appended, the stored indexes still point at the same rows.
        _state.update {
            it.copy(
                searchInProgress = true,
                hasSearched = true,
                hits = if (more) it.hits else emptyList(),
                canLoadMore = if (more) it.canLoadMore else false,
                expandedIndexes = if (more) it.expandedIndexes else emptySet(),
                selectedIndexes = if (more) it.selectedIndexes else emptySet(),
                showSearchHistory = false,
            )
        }

        // Only a fresh search resets the cursor, records the query in history and saves the
        // trimmed query as the last search text. The trimmed query is passed explicitly because
        // the default would save the raw field text.
        if (!more) {
            resumeAfterPath = null
            val history = appendNotesSearchHistory(_state.value.searchHistory, query)
            _state.update { it.copy(searchHistory = history) }
            persistProfile(lastSearchText = query, searchHistory = history)
        }

        // Cursor, folder and nested flag are captured before launching, so edits made while the
        // search runs do not change it.
        val resume = resumeAfterPath
        val snapshot = _state.value
        // The first page is limited; loading more fetches all remaining hits.
        val maxHits = if (more) Int.MAX_VALUE else 50
        searchJob?.cancel()
        searchJob = scope.launch(dispatcherProvider.io) {
            try {
                val page = searchEngine.search(
                    query = query,
                    folderRelativePath = snapshot.folderRelativePath,
                    includeNested = snapshot.showNested,
                    maxHits = maxHits,
                    resumeAfterPath = resume,
                )
                // The result is written on the main dispatcher because `resumeAfterPath` is a
                // plain field that main-thread handlers also read.
                withContext(dispatcherProvider.main) {
                    resumeAfterPath = page.resumeAfterPath
                    _state.update { current ->
                        val merged = if (more) current.hits + page.hits else page.hits
                        current.copy(
                            searchInProgress = false,
                            hits = merged,
                            canLoadMore = page.resumeAfterPath != null,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the job. `cancelSearch` has already cleared
                // the progress flag.
                throw e
            } catch (e: Throwable) {
                // Any other failure stops the progress indicator and hides load more, but the hits
                // already shown stay on screen.
                _state.update {
                    it.copy(
                        searchInProgress = false,
                        canLoadMore = false,
                    )
                }
            }
        }
    }

    /**
     * The progress flag is cleared here because a cancelled search job never reaches its own state
     * update.
     */
    private fun cancelSearch() {
        searchJob?.cancel()
        searchJob = null
        _state.update { it.copy(searchInProgress = false) }
    }

    /**
     * While any row is selected, a click only toggles selection. Otherwise `copyingOnClick` picks
     * the action: `true` copies the hit, `false` opens it at its first excerpt's occurrence (or 1
     * if it has none), and `null` does nothing.
     */
    private fun onItemClicked(index: Int) {
        val state = _state.value
        val hit = state.hits.getOrNull(index) ?: return
        if (state.selectedIndexes.isNotEmpty()) {
            toggleItemSelection(index)
            return
        }
        when (state.copyingOnClick) {
            true -> clipboard.copyText(hitCopyText(hit))
            false -> openHit(hit, hit.excerpts.firstOrNull()?.occurrence ?: 1)
            null -> Unit
        }
    }

    /**
     * Like a row click, but copy mode copies only the matching excerpt's sentence, and nothing is
     * copied if no excerpt has that occurrence.
     */
    private fun onExcerptClicked(index: Int, occurrence: Int) {
        val state = _state.value
        val hit = state.hits.getOrNull(index) ?: return
        if (state.selectedIndexes.isNotEmpty()) {
            toggleItemSelection(index)
            return
        }
        when (state.copyingOnClick) {
            true -> {
                val excerpt = hit.excerpts.firstOrNull { it.occurrence == occurrence }
                excerpt?.sentence?.let { clipboard.copyText(it) }
            }
            false -> openHit(hit, occurrence)
            null -> Unit
        }
    }

    /**
     * A long click on an existing row enters selection mode or toggles that row.
     */
    private fun onItemLongClicked(index: Int) {
        if (_state.value.hits.getOrNull(index) == null) return
        toggleItemSelection(index)
    }

    /**
     * `add` returns false when the index is already present, so the same call selects and
     * deselects.
     */
    private fun toggleItemSelection(index: Int) {
        _state.update {
            val next = it.selectedIndexes.toMutableSet()
            if (!next.add(index)) next.remove(index)
            it.copy(selectedIndexes = next)
        }
    }

    private fun toggleExpanded(index: Int) {
        _state.update {
            val next = it.expandedIndexes.toMutableSet()
            if (!next.add(index)) next.remove(index)
            it.copy(expandedIndexes = next)
        }
    }

    /**
     * With nothing selected, every row is selected. Otherwise the selection is copied and then
     * cleared.
     */
    private fun copyCheckboxLongClick() {
        if (_state.value.selectedIndexes.isEmpty()) {
            _state.update { it.copy(selectedIndexes = it.hits.indices.toSet()) }
        } else {
            copySelected()
            _state.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    /**
     * Indexes are sorted so the copied text follows list order, and indexes outside the hits are
     * skipped. For example, `{2, 0}` gives hit 0's text, a blank line, then hit 2's text.
     */
    private fun copySelected() {
        val state = _state.value
        val text = state.selectedIndexes.sorted()
            .mapNotNull { state.hits.getOrNull(it) }
            .joinToString("\n\n") { hitCopyText(it) }
            .trim()
        if (text.isNotEmpty()) {
            clipboard.copyText(text)
        }
    }

    /**
     * Builds the same text as `copySelected`, using the raw query field as the share subject, and
     * leaves the selection unchanged.
     */
    private fun shareSelected() {
        val state = _state.value
        val text = state.selectedIndexes.sorted()
            .mapNotNull { state.hits.getOrNull(it) }
            .joinToString("\n\n") { hitCopyText(it) }
            .trim()
        if (text.isNotEmpty()) {
            textShare.shareText(text, subject = state.queryText)
        }
    }

    /**
     * Opening needs a non-blank query, because the note is opened to highlight it. A command
     * dropped by `trySend` is not retried.
     */
    private fun openHit(hit: NoteSearchHit, occurrence: Int) {
        val query = _state.value.queryText.trim()
        if (query.isEmpty()) return
        _commands.trySend(
            NotesSearchUiCommand.OpenNote(
                path = hit.path,
                query = query,
                occurrence = occurrence,
            ),
        )
    }

    /**
     * Produces the display path followed by each excerpt sentence on its own line, or just the
     * path when the sentences are all blank. For example, "a/b.md" with sentences "x" and "y"
     * gives "a/b.md\nx\ny".
     */
    private fun hitCopyText(hit: NoteSearchHit): String {
        val body = hit.excerpts.joinToString("\n") { it.sentence }
        return if (body.isBlank()) hit.displayPath else "${hit.displayPath}\n$body"
    }

    /**
     * The defaults are read from the state at call time. The nested flag and search preferences
     * are folded into `noteProfile`, which is then handed out through the command channel for
     * saving.
     */
    private fun persistProfile(
        lastSearchText: String = _state.value.queryText,
        searchHistory: List<String> = _state.value.searchHistory,
    ) {
        val state = _state.value
        noteProfile = noteProfile.copy(showNestedNotesWhenSelecting = state.showNested).withNotesSearchPreferences(
            NotesSearchPreferences(
                lastSearchText = lastSearchText,
                searchHistory = searchHistory,
                copyingOnClick = state.copyingOnClick,
            ),
        )
        _commands.trySend(NotesSearchUiCommand.UpdateNoteProfile(noteProfile))
    }
}
