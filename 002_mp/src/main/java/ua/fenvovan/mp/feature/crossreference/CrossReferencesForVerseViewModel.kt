/*
 * Backs a screen that lists cross references for one verse. The UI sends events to onEvent, reads
 * a StateFlow of screen state, and collects one-shot commands (navigation, sharing, copied
 * notices, profile updates) from a buffered channel. Open stores the profile prefs and set ids,
 * then either keeps the current list or resets the filter and starts loadBookInfos and reload side
 * by side. reload cancels the previous load and streams partial and final results into
 * applyLoaded, which sorts and then filters them. Preference changes made here update the local
 * profilePrefs and go out as UpdateProfileContent. close cancels every job and resets state; clear
 * also cancels the scope.
 */
package ua.fenvovan.mp.feature.crossreference

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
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
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

private const val FILTER_DEBOUNCE_MS = 400L

/**
 * The default scope pairs a SupervisorJob with the main dispatcher, so one failed child coroutine
 * does not cancel the others. moduleDataSource and bookAbbreviationResolver are internal because
 * the book-info extension function reads them. When logger is null, load failures are dropped
 * without a trace.
 */
public class CrossReferencesForVerseViewModel(
    private val loader: CrossReferencesForVerseLoader,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    private val clipboard: Clipboard = NoOpClipboard,
    private val logger: Logger? = null,
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + dispatcherProvider.main,
    ),
    internal val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    /**
     * Single source of screen state. Every handler reads and writes it, and reload captures values
     * from it before launching work.
     */
    private val _state = MutableStateFlow(CrossReferencesForVerseState())
    /**
     * Mutable view kept for the extension functions in this package, which write bookInfos through
     * it.
     */
    internal val stateFlow: MutableStateFlow<CrossReferencesForVerseState> get() = _state
    public val state: StateFlow<CrossReferencesForVerseState> = _state.asStateFlow()

    /**
     * Commands go to a single collector through receiveAsFlow. Senders use trySend, which never
     * suspends, so handlers never wait for the UI.
     */
    private val _commands = Channel<CrossReferencesForVerseUiCommand>(capacity = Channel.BUFFERED)
    public val commands: Flow<CrossReferencesForVerseUiCommand> = _commands.receiveAsFlow()

    /**
     * The load currently in flight. reload, close and open's fast paths check or cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Pending delayed filter application. Each keystroke replaces it, and open and close cancel
     * it.
     */
    private var filterDebounceJob: Job? = null
    /**
     * Written by loadCrossReferencesForVerseBookInfos and passed into every built verses info. It
     * is null until that load finishes or when the module lookup fails.
     */
    internal var bibleModuleInfo: BibleModuleInfo? = null
    /**
     * Last applied exclusion list. profileContentChanged compares incoming prefs against it to
     * decide whether a reload is needed.
     */
    private var excludedAbbreviations: List<String> = emptyList()
    /**
     * This id and shareVersesSetId come from Open and pick the copy and share settings sets in
     * versesSharingPreferences.
     */
    private var clipboardCopyingSetId: String = ""
    private var shareVersesSetId: String = ""
    /**
     * Sent as the subject of every ShareText command.
     */
    private var shareSubject: String = ""

    /**
     * Dispatches each event synchronously on the caller's thread. Only loading, debounced
     * filtering and module listing run in scope coroutines.
     */
    public fun onEvent(event: CrossReferencesForVerseUiEvent) {
        when (event) {
            is CrossReferencesForVerseUiEvent.Open -> open(event)
            is CrossReferencesForVerseUiEvent.ProfilePrefsChanged ->
                profileContentChanged(event.profilePrefs)
            CrossReferencesForVerseUiEvent.Close -> close()
            is CrossReferencesForVerseUiEvent.CopyingOnClickChanged -> {
                // Changing the copy mode drops the selection first, so items picked under the old
                // mode are not copied under the new one.
                _state.update { it.copy(copyingOnClick = event.mode, selectedIndexes = emptySet()) }
                persistCopyingOnClick(event.mode)
            }
            CrossReferencesForVerseUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            CrossReferencesForVerseUiEvent.ShareSelected -> shareSelected()
            CrossReferencesForVerseUiEvent.CopyReferences -> copyReferences()
            CrossReferencesForVerseUiEvent.OpenShareSettings -> {
                // The share settings sheet opens only when something is selected, because applying
                // settings immediately shares the selection.
                if (_state.value.selectedIndexes.isNotEmpty()) {
                    _state.update { it.copy(showShareSettings = true) }
                }
            }
            CrossReferencesForVerseUiEvent.CloseShareSettings -> {
                _state.update { it.copy(showShareSettings = false) }
            }
            is CrossReferencesForVerseUiEvent.ShareSettingsApplied ->
                shareSettingsApplied(event.preferences)
            is CrossReferencesForVerseUiEvent.ItemAction ->
                handleItemAction(event.index, event.selectionAction)
            CrossReferencesForVerseUiEvent.SourceVerseClick -> goToSourceVerse()
            is CrossReferencesForVerseUiEvent.FilterTextChanged -> filterTextChanged(event.text)
            is CrossReferencesForVerseUiEvent.SortedByRelevanceChanged ->
                sortedByRelevanceChanged(event.sortedByRelevance)
            // bookSetFlowStart chooses which book-set screen is shown; null hides it.
            CrossReferencesForVerseUiEvent.OpenBookSetSelector -> {
                _state.update {
                    it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR)
                }
            }
            CrossReferencesForVerseUiEvent.OpenIndividualBooks -> {
                _state.update {
                    it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL)
                }
            }
            CrossReferencesForVerseUiEvent.CloseBookSetFlow -> {
                _state.update { it.copy(bookSetFlowStart = null) }
            }
            is CrossReferencesForVerseUiEvent.BookSetApplied -> bookSetApplied(event)
            CrossReferencesForVerseUiEvent.OpenModulesForWindow ->
                openModulesPicker(CrossReferencesModulesPicker.FOR_WINDOW)
            CrossReferencesForVerseUiEvent.OpenModulesInBibleText ->
                openModulesPicker(CrossReferencesModulesPicker.IN_BIBLE_TEXT)
            is CrossReferencesForVerseUiEvent.ModulesPickerConfirmed ->
                modulesPickerConfirmed(event.excludedAbbreviations)
            CrossReferencesForVerseUiEvent.ModulesPickerDismissed -> dismissModulesPicker()
        }
    }

    /**
     * Has two fast paths that keep the existing list. First, a finished non-empty load for the
     * same request, book set and sort order is kept, so reopening the same verse keeps its filter
     * text. Second, a load that is still running for the same request and settings is left
     * running. In both cases only copyingOnClick is refreshed. Any other case clears the filter
     * and starts a fresh load.
     */
    private fun open(event: CrossReferencesForVerseUiEvent.Open) {
        profilePrefs = event.profilePrefs
        clipboardCopyingSetId = event.copyingSetId
        shareVersesSetId = event.sharingSetId
        shareSubject = event.shareSubject
        excludedAbbreviations = event.profilePrefs.crossReference.abbreviationsExcludedInSeparateWindow
        val current = _state.value.request
        val bookSet = event.profilePrefs.crossReference.bookSet
        val sortedByRelevance = event.profilePrefs.crossReference.sortedByRelevance
        val copyingOnClick = event.profilePrefs.crossReference.copyingOnClickForVerse
        if (current == event.request && !_state.value.loading && _state.value.allItems.isNotEmpty() &&
            _state.value.bookSet == bookSet && _state.value.sortedByRelevance == sortedByRelevance
        ) {
            _state.update { it.copy(copyingOnClick = copyingOnClick) }
            return
        }
        if (current == event.request) {
            val job = loadJob
            if (job?.isActive == true && _state.value.bookSet == bookSet &&
                _state.value.sortedByRelevance == sortedByRelevance
            ) {
                _state.update { it.copy(copyingOnClick = copyingOnClick) }
                return
            }
        }
        // A pending filter must not apply old text to the new list.
        filterDebounceJob?.cancel()
        filterDebounceJob = null
        // This update has to come before reload, because reload reads bookSet, sortedByRelevance
        // and the filter fields back from state.
        _state.update {
            it.copy(
                showShareSettings = false,
                filterText = "",
                debouncedFilterText = "",
                bookSet = bookSet,
                sortedByRelevance = sortedByRelevance,
                copyingOnClick = copyingOnClick,
            )
        }
        // Book titles load in their own job, in parallel with the cross references.
        loadBookInfos(bibleModuleAbbreviation = event.request.bibleModuleAbbreviation)
        reload(event.request)
    }

    /**
     * Local copy of the profile that starts at DEFAULT until Open. Every change made here is
     * echoed out through UpdateProfileContent.
     */
    internal var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /**
     * Reloads only when the exclusions or the book set change. A new sort order is applied in
     * place, and a new copy mode is simply set. The book set is compared first with the previous
     * prefs and then with state. So after bookSetApplied, which already stored the new set in
     * both, an incoming echo of the same prefs does not reload a second time.
     */
    private fun profileContentChanged(content: ProfilePrefs) {
        val newEntries = content.crossReference.abbreviationsExcludedInSeparateWindow
        val previous = profilePrefs
        profilePrefs = content
        var shouldReload = false
        if (newEntries != excludedAbbreviations) {
            excludedAbbreviations = newEntries
            shouldReload = true
        }
        val newBookSet = content.crossReference.bookSet
        if (newBookSet != previous.crossReference.bookSet) {
            if (newBookSet != _state.value.bookSet) {
                _state.update { it.copy(bookSet = newBookSet) }
                shouldReload = true
            }
        }
        if (content.crossReference.sortedByRelevance != _state.value.sortedByRelevance) {
            // persist is false because this change came from outside and must not be sent back as
            // a command.
            applySortedByRelevance(content.crossReference.sortedByRelevance, persist = false)
        }
        val newCopyingOnClick = content.crossReference.copyingOnClickForVerse
        if (newCopyingOnClick != _state.value.copyingOnClick) {
            _state.update { it.copy(copyingOnClick = newCopyingOnClick) }
        }
        if (shouldReload) {
            val current = _state.value.request
            // Before Open there is no request, so changed prefs are only remembered.
            if (current != null) reload(current)
        }
    }

    /**
     * filterText updates at once for the input field, but the list is filtered only after 400 ms
     * without further typing. For example, typing "Jo" and then "Joh" within 400 ms cancels the
     * first job, and only "Joh" is applied. The selection is cleared both now and when the filter
     * lands, because indexes point into the filtered items.
     */
    private fun filterTextChanged(text: String) {
        _state.update { it.copy(filterText = text, selectedIndexes = emptySet()) }
        filterDebounceJob?.cancel()
        filterDebounceJob = scope.launch {
            delay(400)
            // Filters allItems as they stand when the delay ends, so items loaded meanwhile are
            // included.
            _state.update { current ->
                current.copy(
                    debouncedFilterText = text,
                    items = filterCrossReferencesForVerseItems(current.allItems, text),
                    selectedIndexes = emptySet(),
                )
            }
        }
    }

    private fun sortedByRelevanceChanged(sortedByRelevance: Boolean) {
        // Skipping an unchanged value avoids clearing the selection and sending a needless profile
        // update.
        if (_state.value.sortedByRelevance == sortedByRelevance) return
        applySortedByRelevance(sortedByRelevance, persist = true)
    }

    /**
     * Re-sorts the full list, then filters it with debouncedFilterText rather than filterText, so
     * the visible list still matches the last applied filter and not half-typed input.
     */
    private fun applySortedByRelevance(sortedByRelevance: Boolean, persist: Boolean) {
        _state.update { current ->
            val sorted = sortCrossReferencesForVerseItems(current.allItems, sortedByRelevance)
            current.copy(
                sortedByRelevance = sortedByRelevance,
                allItems = sorted,
                items = filterCrossReferencesForVerseItems(sorted, current.debouncedFilterText),
                selectedIndexes = emptySet(),
            )
        }
        // Only user-driven changes are written back. Changes that arrive with new prefs already
        // match them.
        if (persist) {
            profilePrefs = profilePrefs.copy(
                crossReference = profilePrefs.crossReference.copy(
                    sortedByRelevance = sortedByRelevance,
                ),
            )
            _commands.trySend(
                CrossReferencesForVerseUiCommand.UpdateProfileContent(profilePrefs),
            )
        }
    }

    /**
     * Stores the chosen book set and custom sets in the local prefs and state, closes the book-set
     * flow, sends the prefs out and reloads. Because profilePrefs already holds the new set, the
     * echoed ProfilePrefsChanged does not trigger another reload.
     */
    private fun bookSetApplied(event: CrossReferencesForVerseUiEvent.BookSetApplied) {
        val updated = profilePrefs.copy(
            bookSets = profilePrefs.bookSets.copy(
                customBookSets = event.customBookSets,
            ),
            crossReference = profilePrefs.crossReference.copy(
                bookSet = event.selection,
            ),
        )
        profilePrefs = updated
        _state.update { it.copy(bookSet = event.selection, bookSetFlowStart = null) }
        _commands.trySend(
            CrossReferencesForVerseUiCommand.UpdateProfileContent(updated),
        )
        // reload reads bookSet from state, so the state update above must come first.
        _state.value.request?.let { request -> reload(request) }
    }

    /**
     * Lists installed cross-reference modules for the FOR_WINDOW picker. dismissModulesPicker
     * cancels it.
     */
    private var modulesSelectionJob: Job? = null

    private fun openModulesPicker(picker: CrossReferencesModulesPicker) {
        // The old module list is cleared first so a stale list never shows while the new one
        // loads.
        _state.update {
            it.copy(
                modulesPicker = picker,
                modulesForSelection = emptyList(),
            )
        }
        // Only the FOR_WINDOW picker needs the installed module list; IN_BIBLE_TEXT just shows its
        // picker.
        if (picker != CrossReferencesModulesPicker.FOR_WINDOW) return
        modulesSelectionJob?.cancel()
        modulesSelectionJob = scope.launch {
            // Descriptions are shown in the language returned by
            // profilePrefs.appLocalizationLanguage for the current system language code.
            val languageCode = profilePrefs.appLocalizationLanguage(
                systemLanguageCode = systemLocaleProvider.systemLanguageCode(),
            )
            // A catalog failure leaves the picker with no modules instead of failing.
            val allModules = runCatching {
                moduleCatalogRepository.listInstalledModules(ModuleKind.CROSS_REFERENCES)
            }.getOrDefault(emptyList())
                .map { it.copy(description = it.descriptionForLanguage(languageCode)) }
            _state.update { it.copy(modulesForSelection = allModules) }
        }
    }

    /**
     * The checked abbreviations are the ones to exclude. For example, with A, B and C listed, a
     * stored exclusion list of [B, X], and only C checked, the result is [C, X]. B is dropped
     * because it is listed and unchecked, and X is kept because it is not listed.
     */
    private fun modulesPickerConfirmed(checkedAbbreviations: List<String>) {
        val prior = _state.value.modulesPicker
        val next = when (prior) {
            CrossReferencesModulesPicker.FOR_WINDOW -> {
                val allAbbreviations = _state.value.modulesForSelection.map { it.abbreviation }.toSet()
                // Exclusions for modules not listed in the picker are kept as they were.
                val alreadyExcludedMissingFromAll = profilePrefs.crossReference
                    .abbreviationsExcludedInSeparateWindow
                    .filterNot { allAbbreviations.contains(it) }
                profilePrefs.copy(
                    crossReference = profilePrefs.crossReference.copy(
                        abbreviationsExcludedInSeparateWindow = (
                            checkedAbbreviations + alreadyExcludedMissingFromAll
                        ).sorted(),
                    ),
                )
            }
            // These pickers produce no prefs change here, but they are still dismissed.
            CrossReferencesModulesPicker.IN_BIBLE_TEXT,
            CrossReferencesModulesPicker.NONE,
        -> null
        }
        // Runs after next is built, because dismissing empties modulesForSelection, which the
        // FOR_WINDOW branch reads.
        dismissModulesPicker()
        // An unchanged result sends no command and causes no reload.
        if (next != null && next != profilePrefs) {
            profilePrefs = next
            if (prior == CrossReferencesModulesPicker.FOR_WINDOW) {
                // Recording the new list here keeps the echoed ProfilePrefsChanged from reloading
                // a second time.
                excludedAbbreviations = next.crossReference.abbreviationsExcludedInSeparateWindow
            }
            _commands.trySend(
                CrossReferencesForVerseUiCommand.UpdateProfileContent(next),
            )
            if (prior == CrossReferencesModulesPicker.FOR_WINDOW) {
                _state.value.request?.let { request -> reload(request) }
            }
        }
    }

    /**
     * Cancels any module listing still running and hides the picker with an empty list.
     */
    private fun dismissModulesPicker() {
        modulesSelectionJob?.cancel()
        modulesSelectionJob = null
        _state.update {
            it.copy(
                modulesPicker = CrossReferencesModulesPicker.NONE,
                modulesForSelection = emptyList(),
            )
        }
    }

    /**
     * Cancels the previous load, empties the list and sets progress to 0, while keeping the
     * current book set, sort order and filter. Until data arrives, the source range shows the
     * requested verse (1 when there is none) with end 0. The loader's partial results go through
     * applyLoaded with loading still true, and the final result sets loading false and progress 1.
     * Cancellation is rethrown, so a superseded load ends quietly instead of wiping the list. Any
     * other exception is logged and leaves an empty, finished list.
     */
    private fun reload(request: CrossReferencesForVerseRequest) {
        loadJob?.cancel()
        // Captured before launching, so the loader uses the book set and sort order in effect when
        // this reload began.
        val currentBookSet = _state.value.bookSet
        val currentSortedByRelevance = _state.value.sortedByRelevance
        val currentFilterText = _state.value.filterText
        val currentDebouncedFilterText = _state.value.debouncedFilterText
        _state.update {
            it.copy(
                request = request,
                loading = true,
                progress = 0f,
                sourceVerseTextSpans = emptyList(),
                sourceVerseNumberStart = request.reference.verseNumber ?: 1,
                sourceVerseNumberEnd = 0,
                allItems = emptyList(),
                items = emptyList(),
                selectedIndexes = emptySet(),
                bookSet = currentBookSet,
                sortedByRelevance = currentSortedByRelevance,
                filterText = currentFilterText,
                debouncedFilterText = currentDebouncedFilterText,
            )
        }
        // The allowed book numbers come from the selected book set, the custom sets and the
        // request's own book.
        val allowedBookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
            selection = currentBookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = request.reference.bookNumber,
        )
        loadJob = scope.launch {
            try {
                val loaded = loader.load(
                    request = request,
                    profilePrefs = profilePrefs,
                    allowedBookNumbers = allowedBookNumbers,
                    sortedByRelevance = currentSortedByRelevance,
                    // Intermediate results are shown while loading continues.
                    { partial -> applyLoaded(loaded = partial, loading = true) },
                ) { progress ->
                    _state.update { it.copy(progress = progress) }
                }
                applyLoaded(loaded = loaded, loading = false)
                // Progress is forced to 1 after the final result, whatever the last reported value
                // was.
                _state.update { it.copy(progress = 1f) }
            } catch (e: CancellationException) {
                // Letting cancellation propagate keeps a cancelled load from reaching the failure
                // branch below.
                throw e
            } catch (e: Exception) {
                logger?.log("CrossReferencesForVerse: failed to load — ${e.message}")
                _state.update {
                    it.copy(
                        sourceVerseTextSpans = emptyList(),
                        sourceVerseNumberStart = request.reference.verseNumber ?: 1,
                        sourceVerseNumberEnd = 0,
                        allItems = emptyList(),
                        items = emptyList(),
                        loading = false,
                        progress = 0f,
                    )
                }
            }
        }
    }

    /**
     * Used for both partial and final results. It sorts by the sort order in state at apply time,
     * not the one passed to the loader, so a sort toggled mid-load still holds. It then filters
     * with the debounced text.
     */
    internal fun applyLoaded(
        loaded: CrossReferencesForVerseLoaded,
        loading: Boolean,
    ) {
        _state.update { current ->
            val sorted = sortCrossReferencesForVerseItems(loaded.items, current.sortedByRelevance)
            current.copy(
                loading = loading,
                sourceVerseTextSpans = loaded.sourceVerseTextSpans,
                sourceVerseNumberStart = loaded.sourceVerseNumberStart,
                sourceVerseNumberEnd = loaded.sourceVerseNumberEnd,
                allItems = sorted,
                items = filterCrossReferencesForVerseItems(sorted, current.debouncedFilterText),
            )
        }
    }

    private var bookInfosJob: Job? = null

    /**
     * Cancelling the earlier job ensures that only the latest module's book infos land in state.
     */
    private fun loadBookInfos(bibleModuleAbbreviation: String) {
        bookInfosJob?.cancel()
        bookInfosJob = scope.launch {
            loadCrossReferencesForVerseBookInfos(bibleModuleAbbreviation)
        }
    }

    /**
     * A null action is ignored, as is an index outside the filtered list. A true action toggles
     * the item and then copies the whole current selection; for example, tapping index 2 while {2}
     * is selected leaves an empty selection. A false action navigates to the item.
     */
    private fun handleItemAction(index: Int, selectionAction: Boolean?) {
        if (selectionAction == null) return
        val currentState = _state.value
        val item = currentState.items.getOrNull(index) ?: return
        if (selectionAction) {
            _state.update {
                val nextSelection = it.selectedIndexes.toMutableSet()
                // add returns false when the index is already present, so the same tap removes it
                // instead.
                if (!nextSelection.add(index)) nextSelection.remove(index)
                it.copy(selectedIndexes = nextSelection)
            }
            copySelected()
        } else {
            goToItem(item)
        }
    }

    /**
     * Selects and copies every visible item unless all are already selected, in which case it
     * clears the selection. For example, with 5 items and 3 selected, all 5 become selected and
     * are copied; with 5 of 5 selected, the selection empties and nothing is copied.
     */
    private fun copyCheckboxLongClick() {
        val state = _state.value
        if (state.selectedIndexes.size < state.items.size) {
            _state.update { it.copy(selectedIndexes = state.items.indices.toSet()) }
            copySelected()
        } else {
            _state.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    /**
     * Copies plain references without verse text. With no selection, every visible item is copied
     * in list order. Otherwise the tap order is used, because the selection sets are
     * LinkedHashSets and keep insertion order, or ascending order, as the copy settings say. Each
     * item becomes "<abbreviation> <chapter and verses label>", joined with ", "; for example "Gen
     * 1:1, John 3:16".
     */
    private fun copyReferences() {
        val state = _state.value
        val prefs = versesSharingPreferences()
        val copySettings = prefs.activeSettings(VersesSharingAction.COPY)
        val indexes = if (state.selectedIndexes.isEmpty()) {
            state.items.indices.toList()
        } else if (copySettings.preservingListItemsSelectionOrder) {
            state.selectedIndexes.toList()
        } else {
            state.selectedIndexes.sorted()
        }
        val references = indexes
            .mapNotNull { index -> state.items.getOrNull(index) }
            .joinToString(", ") { item ->
                "${item.bookAbbreviation} ${item.chapterAndVersesLabel}"
            }
        // Nothing to copy means no clipboard write and no ReferencesCopied command.
        if (references.isBlank()) return
        clipboard.copyText(references)
        _commands.trySend(
            CrossReferencesForVerseUiCommand.ReferencesCopied(references),
        )
    }

    /**
     * Uses the active share settings unless given new ones. When those settings enable auto-copy,
     * the selection is also copied with them. Blank text sends no ShareText.
     */
    private fun shareSelected(settingsOverride: VersesSharingSettings? = null) {
        val shareSettings = settingsOverride
            ?: versesSharingPreferences().activeSettings(VersesSharingAction.SHARE)
        if (shareSettings.autoCopyVerses) {
            copySelected(shareSettings)
        }
        val text = selectedItemsText(shareSettings)
        if (text.isBlank()) return
        _commands.trySend(
            CrossReferencesForVerseUiCommand.ShareText(
                text = text,
                subject = shareSubject,
            ),
        )
    }

    /**
     * The new preferences are only sent out, not stored in profilePrefs. That is why the share
     * below passes them explicitly instead of reading them back from the profile.
     */
    private fun shareSettingsApplied(preferences: VersesSharingPreferences) {
        _commands.trySend(
            CrossReferencesForVerseUiCommand.VersesSharingPreferencesChanged(
                preferences = preferences,
                action = VersesSharingAction.SHARE,
            ),
        )
        _state.update { it.copy(showShareSettings = false) }
        shareSelected(settingsOverride = preferences.activeSettings(VersesSharingAction.SHARE))
    }

    /**
     * Builds plain and HTML text for the selection using the copy settings, or the given override.
     * Blank plain text leaves the clipboard untouched.
     */
    private fun copySelected(settingsOverride: VersesSharingSettings? = null) {
        val copySettings = settingsOverride
            ?: versesSharingPreferences().activeSettings(VersesSharingAction.COPY)
        val versesInfos = selectedItemsVersesInfos(copySettings)
        val copyText = VersesSharingCopyTextProcessor.prepareCopyText(
            versesInfos = versesInfos,
            settings = copySettings,
        )
        if (copyText.plainText.isBlank()) return
        clipboard.copyText(
            plainText = copyText.plainText,
            htmlText = copyText.htmlText,
        )
    }

    /**
     * Plain text of the selection joined by joinPlainText, without the formatting that
     * prepareCopyText applies.
     */
    public fun selectedItemsText(settings: VersesSharingSettings): String {
        val versesInfos = selectedItemsVersesInfos(settings)
        return VersesSharingCopyTextProcessor.joinPlainText(versesInfos)
    }

    /**
     * Returns nothing before Open or after close, when there is no request. Indexes follow tap
     * order or ascending order per the settings, and any index no longer in the filtered list is
     * skipped.
     */
    private fun selectedItemsVersesInfos(settings: VersesSharingSettings): List<BibleVersesInfo> {
        val state = _state.value
        val request = state.request ?: return emptyList()
        val indexes = if (settings.preservingListItemsSelectionOrder) {
            state.selectedIndexes.toList()
        } else {
            state.selectedIndexes.sorted()
        }
        return indexes.mapNotNull { index ->
            state.items.getOrNull(index)?.let { item ->
                crossReferencesForVerseItemVersesInfo(
                    item,
                    settings,
                    request.bibleModuleAbbreviation,
                    bookTitleFor(item = item),
                    bibleModuleInfo,
                )
            }
        }
    }

    public fun sharePreviewText(settings: VersesSharingSettings): String =
        selectedItemsText(settings)

    /**
     * Matches on book number in the loaded book infos. Returns "" while they are still loading or
     * when the book is not listed.
     */
    private fun bookTitleFor(item: CrossReferencesForVerseItem): String =
        _state.value.bookInfos
            .firstOrNull { bookInfo -> bookInfo.bookNumber == item.targetReference.bookNumber }
            ?.title
            ?: ""

    /**
     * Sends an update only when the mode actually differs from the profile; null is stored like
     * any other mode.
     */
    private fun persistCopyingOnClick(mode: Boolean?) {
        if (profilePrefs.crossReference.copyingOnClickForVerse == mode) return
        profilePrefs = profilePrefs.copy(
            crossReference = profilePrefs.crossReference.copy(
                copyingOnClickForVerse = mode,
            ),
        )
        _commands.trySend(
            CrossReferencesForVerseUiCommand.UpdateProfileContent(profilePrefs),
        )
    }

    /**
     * Rebuilt from the current profilePrefs on each use, so it always reflects the latest local
     * profile.
     */
    private fun versesSharingPreferences(): VersesSharingPreferences =
        VersesSharingPreferences.fromProfilePrefs(
            content = profilePrefs,
            copyingSetId = clipboardCopyingSetId,
            sharingSetId = shareVersesSetId,
        )

    private fun goToItem(item: CrossReferencesForVerseItem) {
        _commands.trySend(
            CrossReferencesForVerseUiCommand.GoToReference(item.targetReference),
        )
    }

    /**
     * Prefers the verse start from loaded data. When that is not positive, it falls back to the
     * requested verse, or 1 when none was given. For example, before any load finishes, a request
     * with no verse opens verse 1.
     */
    private fun goToSourceVerse() {
        val state = _state.value
        val currentRequest = state.request ?: return
        val verseStart = if (state.sourceVerseNumberStart > 0) {
            state.sourceVerseNumberStart
        } else {
            currentRequest.reference.verseNumber ?: 1
        }
        _commands.trySend(
            CrossReferencesForVerseUiCommand.GoToReference(
                currentRequest.reference.copy(verseNumber = verseStart),
            ),
        )
    }

    /**
     * Cancels all four jobs and resets state to its defaults. The scope stays alive, so a later
     * Open still works.
     */
    private fun close() {
        loadJob?.cancel()
        loadJob = null
        filterDebounceJob?.cancel()
        filterDebounceJob = null
        bookInfosJob?.cancel()
        bookInfosJob = null
        modulesSelectionJob?.cancel()
        modulesSelectionJob = null
        _state.value = CrossReferencesForVerseState()
    }

    /**
     * After the scope is cancelled, coroutines launched in it no longer run, so this view model
     * cannot be reused.
     */
    public fun clear() {
        close()
        scope.cancel()
    }

}
