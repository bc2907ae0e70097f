/*
 * Runs the subheadings dialog as a state machine. onEvent applies each UI event to one
 * MutableStateFlow of SubheadingsState and sends navigation or persistence requests into a
 * buffered command channel. Open caches a ProfilePrefs snapshot and starts a book-catalog load and
 * a subheadings load as separate jobs on the injected scope. Every settings change first replaces
 * that snapshot and then calls reload, which cancels the running load. Filtering runs locally on
 * allItems after a debounce, and each finished load reseeds the accordion; close cancels all three
 * jobs, and clear also cancels the scope.
 */
package ua.fenvovan.mp.feature.subheading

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
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

private const val FILTER_DEBOUNCE_MS = 400L

/**
 * View-model of the subheadings dialog.
 *
 * **State** is loaded via [onEvent] ([SubheadingsUiEvent.Open]); filtering
 * happens locally in response to `FilterTextChanged`; per-book accordion
 * state is held in [SubheadingsState.expandedBookNumbers].
 *
 * **Commands** are emitted for the platform shell:
 * - `GoToReference` — open the Bible chapter at the row's verse.
 * - `UpdateProfileContent` — persist changed profile settings.
 */
public class SubheadingsViewModel(
    private val loader: SubheadingsLoader,
    private val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcherProvider.main),
    /**
     * Used to overlay the desired book abbreviations on the book infos.
     */
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    private val _state = MutableStateFlow(SubheadingsState())
    public val state: StateFlow<SubheadingsState> = _state.asStateFlow()

    /**
     * trySend never suspends the caller. A command sent while the buffer is full is not enqueued,
     * and receiveAsFlow hands each command to a single collector.
     */
    private val _commands = Channel<SubheadingsUiCommand>(Channel.BUFFERED)
    public val commands: Flow<SubheadingsUiCommand> = _commands.receiveAsFlow()

    /**
     * Handle of the running subheadings load; reload cancels it before starting another, so a
     * superseded load does not keep running.
     */
    private var loadJob: Job? = null
    /**
     * Each keystroke cancels this pending job, so only the last text entered within the delay gets
     * applied.
     */
    private var filterDebounceJob: Job? = null

    /**
     * Latest [ProfilePrefs] snapshot. Updated by [SubheadingsUiEvent.Open]
     * (initial), [SubheadingsUiEvent.ProfilePrefsChanged] (live updates
     * while the panel is open) and by the settings changed here.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /**
     * Handles each event synchronously. Visual events only copy the state. Settings events follow
     * a fixed order: return if the value is unchanged, replace the cached profilePrefs, mirror the
     * flag in state, send UpdateProfileContent, then reload the current request if there is one.
     */
    public fun onEvent(event: SubheadingsUiEvent) {
        when (event) {
            is SubheadingsUiEvent.Open -> open(event)
            is SubheadingsUiEvent.ProfilePrefsChanged -> profileContentChanged(event.profilePrefs)
            SubheadingsUiEvent.Close -> close()
            is SubheadingsUiEvent.ItemClick -> {
                _commands.trySend(
                    SubheadingsUiCommand.GoToReference(event.item.navigationReference),
                )
            }
            is SubheadingsUiEvent.FilterTextChanged -> filterTextChanged(event.text)
            // The settings popup and the book-set flow are plain state flags; a null
            // bookSetFlowStart hides the flow, and BookSetApplied also clears it.
            SubheadingsUiEvent.OpenSettings -> _state.update { it.copy(showSettings = true) }
            SubheadingsUiEvent.CloseSettings -> _state.update { it.copy(showSettings = false) }
            SubheadingsUiEvent.OpenBookSetSelector -> _state.update {
                it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR)
            }
            SubheadingsUiEvent.OpenIndividualBooks -> _state.update {
                it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL)
            }
            SubheadingsUiEvent.CloseBookSetFlow -> _state.update {
                it.copy(bookSetFlowStart = null)
            }
            is SubheadingsUiEvent.BookSetApplied -> bookSetApplied(event)
            is SubheadingsUiEvent.ToggleMatchingLanguageOnly -> {
                // Returning early on an unchanged value avoids persisting an identical profile and
                // restarting the load.
                if (profilePrefs.subheading.matchingLanguageOnly == event.enabled) return
                val newProfile = profilePrefs.copy(
                    subheading = profilePrefs.subheading.copy(
                        matchingLanguageOnly = event.enabled,
                    ),
                )
                // The snapshot must be replaced before reload, because the load hands profilePrefs
                // to the loader; in the reverse order it would load with the old setting. A null
                // request, as after close, skips the reload.
                profilePrefs = newProfile
                _state.update { it.copy(matchingLanguageOnly = event.enabled) }
                _commands.trySend(SubheadingsUiCommand.UpdateProfileContent(newProfile))
                _state.value.request?.let(::reload)
            }
            is SubheadingsUiEvent.ToggleBuiltinReplacing -> {
                if (profilePrefs.subheading.builtinReplacingOthers == event.enabled) return
                val newProfile = profilePrefs.copy(
                    subheading = profilePrefs.subheading.copy(
                        builtinReplacingOthers = event.enabled,
                    ),
                )
                profilePrefs = newProfile
                _state.update { it.copy(builtinReplacingOthers = event.enabled) }
                _commands.trySend(SubheadingsUiCommand.UpdateProfileContent(newProfile))
                _state.value.request?.let(::reload)
            }
            is SubheadingsUiEvent.ToggleShowSubheadings -> {
                // Flipping this doesn't change which subheading rows the
                // loader returns. We persist the change and reflect it on
                // the settings-popup checkbox.
                val current = profilePrefs.bible.interaction.bibleShownFeatures.showSubheadings
                if (current == event.enabled) return
                val newProfile = profilePrefs.copy(
                    bible = profilePrefs.bible.copy(
                        interaction = profilePrefs.bible.interaction.copy(
                            bibleShownFeatures = profilePrefs.bible.interaction
                                .bibleShownFeatures.copy(showSubheadings = event.enabled),
                        ),
                    ),
                )
                profilePrefs = newProfile
                _state.update { it.copy(showSubheadings = event.enabled) }
                _commands.trySend(SubheadingsUiCommand.UpdateProfileContent(newProfile))
                // No reload — the loaded subheadings list is unchanged.
            }
            is SubheadingsUiEvent.ModulesConfirmed -> modulesConfirmed(event)
            // ExpandAll uses the filtered items, so books hidden by the filter stay collapsed.
            SubheadingsUiEvent.ExpandAll -> expandAll()
            SubheadingsUiEvent.CollapseAll -> _state.update {
                it.copy(expandedBookNumbers = emptySet())
            }
            is SubheadingsUiEvent.ToggleBookExpansion -> toggleBookExpansion(event.bookNumber)
            // Clearing the one-shot scroll target once the UI reports it handled keeps later
            // emissions from carrying the same target.
            SubheadingsUiEvent.ScrollToBookConsumed -> _state.update {
                it.copy(scrollToBookNumber = null)
            }
        }
    }

    /**
     * Picks one of three outcomes: keep the loaded list, wait for a load already running, or reset
     * the dialog and load from scratch. Only the last outcome clears the filter text and fetches
     * the book catalog.
     */
    private fun open(event: SubheadingsUiEvent.Open) {
        // Cache the ProfilePrefs snapshot the dialog was opened with.
        profilePrefs = event.profilePrefs
        // The book set comes from the profile rather than from state, so a mismatch with the
        // state's book set forces a new load.
        val openBookSet = event.profilePrefs.subheading.bookSet
        val previousRequest = _state.value.request
        // Same request, same book set and a non-empty loaded list: the
        // existing list is still correct, so skip the reload.
        val alreadyLoaded = previousRequest == event.request &&
            !_state.value.loading && _state.value.allItems.isNotEmpty() &&
            _state.value.bookSet == openBookSet
        if (alreadyLoaded) {
            // Re-anchor the accordion on the new chapter; the list is intact.
            syncSettingsFlags(event.profilePrefs)
            resetExpandedToCurrentBook(event.request.currentBookNumber)
            return
        }
        // A load for the same request and book set is still running.
        if (previousRequest == event.request && loadJob?.isActive == true &&
            _state.value.bookSet == openBookSet
        ) {
            syncSettingsFlags(event.profilePrefs)
            return
        }
        // request and loading are left to reload, which runs right after. Because filterText is
        // cleared here first, reload carries the empty filter forward.
        _state.update {
            it.copy(
                filterText = "",
                debouncedFilterText = "",
                bookSet = openBookSet,
                showSettings = false,
                matchingLanguageOnly = event.profilePrefs.subheading.matchingLanguageOnly,
                builtinReplacingOthers = event.profilePrefs.subheading.builtinReplacingOthers,
                showSubheadings = event.profilePrefs.bible.interaction.bibleShownFeatures
                    .showSubheadings,
                // Stale accordion state from the previous load must not
                // carry over. The subsequent reload applies a fresh seed.
                expandedBookNumbers = emptySet(),
                scrollToBookNumber = null,
            )
        }
        // The catalog runs on its own job alongside the subheadings load, and a later settings
        // reload does not cancel it.
        loadBookInfos(event.request.bibleModuleAbbreviation)
        reload(event.request)
    }

    /**
     * Applies prefs pushed by the shell while the dialog is open. The checkbox flags are always
     * mirrored. At most one reload starts, even when the book set and the module filters change
     * together, because the load reads the whole new snapshot.
     */
    private fun profileContentChanged(content: ProfilePrefs) {
        val previous = profilePrefs
        profilePrefs = content
        syncSettingsFlags(content)
        // Both comparisons must differ. After bookSetApplied has stored the selection in
        // profilePrefs and in state, the echoed prefs match, so no second load starts. Example:
        // state X, previous prefs X, new prefs Y gives a reload with Y.
        if (content.subheading.bookSet != previous.subheading.bookSet &&
            content.subheading.bookSet != _state.value.bookSet
        ) {
            _state.update { it.copy(bookSet = content.subheading.bookSet) }
            _state.value.request?.let(::reload)
        } else if (content.subheading.matchingLanguageOnly != previous.subheading.matchingLanguageOnly ||
            content.subheading.builtinReplacingOthers != previous.subheading.builtinReplacingOthers ||
            content.subheading.excludedByLanguage != previous.subheading.excludedByLanguage
        ) {
            _state.value.request?.let(::reload)
        }
    }

    private fun syncSettingsFlags(content: ProfilePrefs) {
        _state.update {
            it.copy(
                matchingLanguageOnly = content.subheading.matchingLanguageOnly,
                builtinReplacingOthers = content.subheading.builtinReplacingOthers,
                showSubheadings = content.bible.interaction.bibleShownFeatures.showSubheadings,
            )
        }
    }

    /**
     * filterText updates at once so the field follows typing, while filtering waits for the
     * debounce. Example: typing a, b and c within 400 ms cancels the first two jobs and filters
     * once, with abc.
     */
    private fun filterTextChanged(text: String) {
        _state.update { it.copy(filterText = text) }
        filterDebounceJob?.cancel()
        filterDebounceJob = scope.launch {
            delay(FILTER_DEBOUNCE_MILLIS)
            // allItems and bookInfos are read when the delay ends. Text entered during a load
            // therefore filters an empty list now, and the load's completion reapplies it through
            // debouncedFilterText.
            _state.update { current ->
                val items = filterSubheadingsItems(current.allItems, text, current.bookInfos)
                current.copy(items = items, debouncedFilterText = text)
            }
        }
    }

    /**
     * Stores the selection and the event's custom book sets in one new profile, closes the
     * book-set flow and reloads with the new selection.
     */
    private fun bookSetApplied(event: SubheadingsUiEvent.BookSetApplied) {
        val updatedSubheading = profilePrefs.subheading.copy(
            bookSet = event.selection,
        )
        val newProfile = profilePrefs.copy(
            bookSets = profilePrefs.bookSets.copy(customBookSets = event.customBookSets),
            subheading = updatedSubheading,
        )
        profilePrefs = newProfile
        _state.update { it.copy(bookSet = event.selection, bookSetFlowStart = null) }
        _commands.trySend(SubheadingsUiCommand.UpdateProfileContent(newProfile))
        _state.value.request?.let(::reload)
    }

    private fun expandAll() {
        val allBookNumbers = _state.value.items.map { it.bookNumber }.toSet()
        _state.update { it.copy(expandedBookNumbers = allBookNumbers) }
    }

    private fun toggleBookExpansion(bookNumber: Int) {
        _state.update { current ->
            val next = if (bookNumber in current.expandedBookNumbers) {
                current.expandedBookNumbers - bookNumber
            } else {
                current.expandedBookNumbers + bookNumber
            }
            current.copy(expandedBookNumbers = next)
        }
    }

    /**
     * Reseeds the accordion from allItems, ignoring the filter, and aims the one-shot scroll at
     * the first element of the resulting set.
     */
    private fun resetExpandedToCurrentBook(currentBookNumber: Int?) {
        _state.update { current ->
            val present = current.allItems.map { it.bookNumber }.toSet()
            val expanded = initialExpandedBookNumbers(present, currentBookNumber)
            current.copy(
                expandedBookNumbers = expanded,
                scrollToBookNumber = expanded.firstOrNull(),
            )
        }
    }

    /**
     * Turns the picker result into the per-language exclusion list. Example: the picker lists A
     * and B, prior exclusions are B and C, and the user now excludes A. C is kept because the
     * picker did not list it, B is dropped, and the stored list becomes A, C.
     */
    private fun modulesConfirmed(event: SubheadingsUiEvent.ModulesConfirmed) {
        val languageKey = event.bibleLanguage
        // The picker reports the user's desired per-module state for the
        // modules in [SubheadingsState.modulesForSelection]. Prior exclusions
        // of modules not listed there are carried over, since the user
        // could not change them in the picker.
        val allAbbrs = _state.value.modulesForSelection.map { it.abbreviation }.toSet()
        val priorExcluded = profilePrefs.subheading.excludedByLanguage[languageKey].orEmpty()
        val hiddenSticky = priorExcluded.filterNot { it in allAbbrs }
        val finalExcluded = (event.excludedAbbreviations + hiddenSticky).sorted()
        val nextMap = profilePrefs.subheading.excludedByLanguage.toMutableMap().apply {
            // An empty result removes the key instead of storing an empty list. Clearing every
            // exclusion then yields a map equal to one that never had the key, and the equality
            // check below sees no change.
            if (finalExcluded.isEmpty()) {
                remove(languageKey)
            } else {
                put(languageKey, finalExcluded)
            }
        }
        val newProfile = profilePrefs.copy(
            subheading = profilePrefs.subheading.copy(excludedByLanguage = nextMap),
        )
        // Close the settings even when nothing changed.
        _state.update { it.copy(showSettings = false) }
        if (newProfile == profilePrefs) return
        profilePrefs = newProfile
        _commands.trySend(SubheadingsUiCommand.UpdateProfileContent(newProfile))
        _state.value.request?.let(::reload)
    }

    /**
     * Cancels the previous load, empties both lists and sets loading, so rows from a superseded
     * request are not shown while the new one runs.
     */
    private fun reload(request: SubheadingsRequest) {
        loadJob?.cancel()
        // Preserve the user's bookset pick and filter text across reloads.
        // Local filtering is applied at the end of the load pass.
        val keepBookSet = _state.value.bookSet
        val keepFilterText = _state.value.filterText
        val keepDebouncedFilter = _state.value.debouncedFilterText
        _state.update {
            it.copy(
                request = request,
                loading = true,
                allItems = emptyList(),
                items = emptyList(),
                filterText = keepFilterText,
                debouncedFilterText = keepDebouncedFilter,
                bookSet = keepBookSet,
            )
        }
        loadJob = scope.launch {
            try {
                // profilePrefs is read when the coroutine reaches this call, so the loader sees
                // the snapshot that is current at that moment.
                val allItems = loader.loadItems(
                    bibleModuleAbbreviation = request.bibleModuleAbbreviation,
                    profilePrefs = profilePrefs,
                    currentBookNumber = request.currentBookNumber,
                )
                // The filter text and book infos are taken from state at completion, not at start,
                // so a debounce or catalog load that finished meanwhile is applied. The accordion
                // is reseeded, which discards manual expansions.
                _state.update { current ->
                    val items = filterSubheadingsItems(allItems, current.debouncedFilterText, current.bookInfos)
                    val allBookNumbers = allItems.map { it.bookNumber }.toSet()
                    val expanded = initialExpandedBookNumbers(allBookNumbers, request.currentBookNumber)
                    current.copy(
                        loading = false,
                        allItems = allItems,
                        items = items,
                        expandedBookNumbers = expanded,
                        scrollToBookNumber = expanded.firstOrNull(),
                    )
                }
            } catch (cancelled: CancellationException) {
                // Structured concurrency requires CancellationException
                // to propagate; the next reload replaces the previous
                // job and sets loading=true on its own.
                throw cancelled
            } catch (throwable: Exception) {
                // Any other failure is logged and leaves an empty, not-loading list, which the
                // next open treats as not loaded and retries.
                logger?.log("Subheadings: failed to load — ${throwable.message}")
                _state.update {
                    it.copy(
                        loading = false,
                        allItems = emptyList(),
                        items = emptyList(),
                        expandedBookNumbers = emptySet(),
                        scrollToBookNumber = null,
                    )
                }
            }
        }
    }

    private fun loadBookInfos(bibleModuleAbbreviation: String) {
        // Separate job pointer for the book catalog so a reload doesn't
        // cancel it.
        bookDescriptorsJob?.cancel()
        bookDescriptorsJob = scope.launch {
            val infos: List<BookSetBookInfo> = if (bibleModuleAbbreviation.isBlank()) {
                emptyList()
            } else {
                try {
                    val descriptors = moduleDataSource.listBookDescriptors(bibleModuleAbbreviation)
                    // Each field falls back through the three descriptor names. The abbreviation
                    // prefers shortName, then title, then longName; the title prefers longName,
                    // then title, then shortName. For example, a blank shortName with a non-blank
                    // title gives the title as the abbreviation.
                    val rawInfos = descriptors.map { descriptor ->
                        BookSetBookInfo(
                            bookNumber = descriptor.bookNumber,
                            abbreviation = descriptor.shortName
                                .ifBlank { descriptor.title.ifBlank { descriptor.longName } },
                            title = descriptor.longName
                                .ifBlank { descriptor.title.ifBlank { descriptor.shortName } },
                        )
                    }
                    BookSetBookInfo.overlayDesiredAbbreviations(
                        infos = rawInfos,
                        moduleAbbreviation = bibleModuleAbbreviation,
                        resolver = bookAbbreviationResolver,
                        activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
                    )
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Throwable) {
                    // Any failure other than cancellation, including throwables that are not
                    // Exceptions, leaves the catalog empty, and the state update below still runs.
                    emptyList()
                }
            }
            // Items are refiltered because filterSubheadingsItems takes the book infos as input,
            // and the current items were filtered with the old ones.
            _state.update { current ->
                val reFiltered = filterSubheadingsItems(
                    current.allItems,
                    current.debouncedFilterText,
                    infos,
                )
                current.copy(items = reFiltered, bookInfos = infos)
            }
        }
    }

    /**
     * Only open starts a catalog load, so reloads triggered by settings keep the current book
     * infos.
     */
    private var bookDescriptorsJob: Job? = null

    /**
     * Cancels all three jobs and restores default state. The resulting null request makes later
     * settings changes skip their reload. The cached profilePrefs is kept until the next Open
     * replaces it.
     */
    private fun close() {
        loadJob?.cancel()
        loadJob = null
        bookDescriptorsJob?.cancel()
        bookDescriptorsJob = null
        filterDebounceJob?.cancel()
        filterDebounceJob = null
        _state.value = SubheadingsState()
    }

    /** Resets the state and cancels the scope. */
    public fun clear() {
        close()
        scope.cancel()
    }

    private companion object {
        const val FILTER_DEBOUNCE_MILLIS = 400L
    }
}
