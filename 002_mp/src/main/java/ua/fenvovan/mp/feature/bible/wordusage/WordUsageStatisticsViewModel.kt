/*
 * Turns screen events into a word usage statistics state held in a StateFlow, and into one-shot
 * commands (profile updates, navigation, dismiss) sent through a buffered channel. Every event
 * enters through onEvent: settings changes go through updateSettings and saveSettings, which keep
 * a local ProfilePrefs copy and emit it to the host, while module and book set changes call
 * startProcessing, which runs the calculator on the io dispatcher. Background work is tracked per
 * kind (processing, book names, modules, dictionary lookups), so each new start cancels the job it
 * replaces. lastRequest records what the current statistics were computed for, so that Open can
 * reuse them. Open is expected first, since it sets the module, the prefs and the initial
 * settings.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageProgress
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageStatisticsCalculator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidates
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

class WordUsageStatisticsViewModel(
    private val calculator: WordUsageStatisticsCalculator,
    private val moduleRepository: BibleModuleRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val lookupRepository: DictionaryLookupRepository,
    private val bookAbbreviationResolver: BookAbbreviationResolver?,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * The SupervisorJob keeps one failed child from cancelling the others; launches run on the
     * main dispatcher unless they pass dispatcherProvider.io, as the background loads here do.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val mutableState = MutableStateFlow(WordUsageStatisticsState())
    val state: StateFlow<WordUsageStatisticsState> = mutableState.asStateFlow()

    /**
     * trySend on a BUFFERED channel never suspends, and receiveAsFlow hands each command to a
     * single collector, so a command is consumed only once.
     */
    private val commandsChannel = Channel<WordUsageStatisticsUiCommand>(Channel.BUFFERED)
    val commands: Flow<WordUsageStatisticsUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Local copy of the host's prefs; saveSettings builds on it and sends the updated copy back,
     * so it must be kept current through Open and the two prefs-changed events.
     */
    private var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT
    /**
     * Each job handle lets the matching loader cancel its previous run before starting a new one.
     */
    private var processingJob: Job? = null
    private var bookInfosJob: Job? = null
    private var modulesJob: Job? = null
    private var topicCandidatesJob: Job? = null
    /** The (module + book set) pair the current statistics were computed for. */
    private var lastRequest: ProcessingRequest? = null

    /**
     * Settings events are persisted through updateSettings but do not start a new scan; only Open,
     * ModuleSelected and BookSetApplied can do that.
     */
    fun onEvent(event: WordUsageStatisticsUiEvent) {
        when (event) {
            is WordUsageStatisticsUiEvent.Open -> open(event)
            WordUsageStatisticsUiEvent.Close -> close()
            is WordUsageStatisticsUiEvent.ModuleSelected -> moduleSelected(event.moduleAbbreviation)
            is WordUsageStatisticsUiEvent.ProfilePrefsChanged -> profilePrefs = event.profilePrefs
            is WordUsageStatisticsUiEvent.SourceSelected -> updateSettings { copy(source = event.source) }
            is WordUsageStatisticsUiEvent.PercentageBaseSelected -> updateSettings { copy(percentageBase = event.base) }
            is WordUsageStatisticsUiEvent.TopChanged -> updateSettings { copy(top = event.top.coerceIn(1, 50)) }
            is WordUsageStatisticsUiEvent.NormalizeWordFormsChanged -> normalizeWordFormsChanged(event.normalize)
            is WordUsageStatisticsUiEvent.IgnoreFunctionWordsChanged -> updateSettings {
                copy(ignoreFunctionWords = event.ignore)
            }
            is WordUsageStatisticsUiEvent.ItemCountedChanged -> updateSettings {
                // Exclusions are per module, and saveSettings stores them under the current module
                // abbreviation.
                copy(exclusions = exclusions.withCounted(event.key, event.counted))
            }
            is WordUsageStatisticsUiEvent.ShowExcludedChanged -> updateSettings {
                copy(showExcluded = event.show)
            }
            WordUsageStatisticsUiEvent.OpenStrongNumberShowingSettings ->
                mutableState.update { it.copy(strongNumberShowingSettingsOpen = true) }
            WordUsageStatisticsUiEvent.CloseStrongNumberShowingSettings ->
                mutableState.update { it.copy(strongNumberShowingSettingsOpen = false) }
            is WordUsageStatisticsUiEvent.OpenBookSetFlow ->
                mutableState.update { it.copy(bookSetFlowStart = event.start) }
            WordUsageStatisticsUiEvent.CloseBookSetFlow ->
                mutableState.update { it.copy(bookSetFlowStart = null) }
            is WordUsageStatisticsUiEvent.BookSetApplied -> bookSetApplied(
                selection = event.selection,
                customBookSets = event.customBookSets,
            )
            is WordUsageStatisticsUiEvent.BookSetProfilePrefsChanged -> {
                // The new prefs are adopted locally and forwarded unchanged, without going through
                // saveSettings.
                profilePrefs = event.profilePrefs
                emitCommand(WordUsageStatisticsUiCommand.UpdateProfilePrefs(event.profilePrefs))
            }
            WordUsageStatisticsUiEvent.Stop -> stop()
            is WordUsageStatisticsUiEvent.ItemClicked -> itemClicked(event.key)
            WordUsageStatisticsUiEvent.DismissTopicCandidates -> dismissTopicCandidates()
            is WordUsageStatisticsUiEvent.TopicCandidatePicked -> {
                // Dismissing first cancels any lookup still running, so it cannot put the
                // candidate list back after the topic opens.
                dismissTopicCandidates()
                emitCommand(
                    WordUsageStatisticsUiCommand.OpenDictionaryTopic(
                        event.moduleAbbreviation,
                        event.topic,
                    ),
                )
            }
            WordUsageStatisticsUiEvent.Dismiss ->
                emitCommand(WordUsageStatisticsUiCommand.Dismiss)
        }
    }

    /**
     * Reloads every setting from the passed prefs. Book names and statistics are kept only when
     * the module is unchanged. For example, reopening on the same module with no book set change
     * keeps both lists.
     */
    private fun open(event: WordUsageStatisticsUiEvent.Open) {
        profilePrefs = event.profilePrefs
        val moduleChanged = event.moduleAbbreviation != mutableState.value.moduleAbbreviation
        val settings = event.profilePrefs.bible.wordUsageStatistics
        mutableState.update {
            it.copy(
                moduleAbbreviation = event.moduleAbbreviation,
                currentBookNumber = event.currentBookNumber,
                // Invalidate the book name list when switching to another module.
                bookInfos = if (moduleChanged) emptyList() else it.bookInfos,
                bookSet = settings.bookSet,
                bookSetFlowStart = null,
                source = settings.source,
                percentageBase = settings.percentageBase,
                top = settings.top,
                normalizeWordForms = settings.normalizeWordForms,
                ignoreFunctionWords = settings.excludeFunctionWords,
                exclusions = settings.exclusionsFor(event.moduleAbbreviation),
                showExcluded = settings.showExcluded,
                statistics = if (moduleChanged) null else it.statistics,
                strongNumberShowingSettingsOpen = false,
                topicCandidates = null,
            )
        }
        loadModules()
        // The book name list is also reloaded when an earlier load for this module left it empty.
        if (moduleChanged || mutableState.value.bookInfos.isEmpty()) loadBookInfos()
        // Reopening with the exact parameters the statistics belong to reuses them;
        // otherwise recalculate. A change of book set alone still forces a fresh run.
        val current = mutableState.value
        // lastRequest is null before the first run, so the first Open always processes. Later, a
        // different module or a different resolved set of books counts as a change.
        val requestChanged = processingRequest() != lastRequest
        // Statistics with no running job mean an earlier run was stopped or failed, so the
        // calculation is redone even for the same request.
        if (requestChanged || (current.statistics == null && !current.processing)) {
            startProcessing()
        } else {
            // If the same request already has statistics, only the normalization step can still be
            // needed.
            normalizeIfNeeded()
        }
    }

    private fun moduleSelected(moduleAbbreviation: String) {
        // Selecting the current module again does nothing and keeps its statistics.
        if (moduleAbbreviation == mutableState.value.moduleAbbreviation) return
        mutableState.update {
            // Exclusions are read from the saved prefs for the new module, so edits made under the
            // old module stay with it.
            val exclusions = profilePrefs.bible.wordUsageStatistics.exclusionsFor(moduleAbbreviation)
            it.copy(
                moduleAbbreviation = moduleAbbreviation,
                bookInfos = emptyList(),          // invalidated; loaded for the new module
                moduleHasStrongNumbers = false,    // re-read from the module when processing starts
                exclusions = exclusions,
                statistics = null,
                topicCandidates = null,
            )
        }
        loadBookInfos()
        startProcessing()
    }

    /** The exact parameters the current statistics belong to. */
    private fun processingRequest(): ProcessingRequest {
        val current = mutableState.value
        // Book numbers are resolved from the book set, the custom sets in profilePrefs and the
        // current book, so editing a custom set also changes the request.
        return ProcessingRequest(
            moduleAbbreviation = current.moduleAbbreviation,
            bookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
                current.bookSet,
                profilePrefs.bookSets.customBookSets,
                current.currentBookNumber,
            ),
        )
    }

    /**
     * Data class equality compares both fields, and Set equality ignores order, which is what Open
     * relies on to detect a changed request.
     */
    private data class ProcessingRequest(
        val moduleAbbreviation: String,
        val bookNumbers: Set<Int>?,
    )

    /**
     * Stopping here keeps finished statistics and lastRequest, so a later Open with the same
     * request reuses them.
     */
    private fun close() {
        stop()
        bookInfosJob?.cancel()
        modulesJob?.cancel()
        dismissTopicCandidates()
        mutableState.update { it.copy(bookSetFlowStart = null, strongNumberShowingSettingsOpen = false) }
    }

    private fun bookSetApplied(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
    ) {
        val nextProfilePrefs = profilePrefs.copy(
            bookSets = profilePrefs.bookSets.copy(customBookSets = customBookSets),
        )
        // Only the custom book sets are replaced, so the prefs differ exactly when that list
        // changed.
        val customBookSetsChanged = nextProfilePrefs != profilePrefs
        profilePrefs = nextProfilePrefs
        mutableState.update { it.copy(bookSet = selection, bookSetFlowStart = null) }
        // Changed custom sets are saved even when the word usage settings themselves are unchanged.
        saveSettings(force = customBookSetsChanged)
        startProcessing()
    }

    /**
     * Topic candidates belong to the list as it was before the change, so they are cleared and
     * their lookup is cancelled before the new settings are saved.
     */
    private fun updateSettings(transform: WordUsageStatisticsState.() -> WordUsageStatisticsState) {
        mutableState.update {
            it.transform().copy(topicCandidates = null)
        }
        topicCandidatesJob?.cancel()
        saveSettings()
    }

    private fun saveSettings(force: Boolean = false) {
        val state = mutableState.value
        val previous = profilePrefs.bible.wordUsageStatistics
        // The new settings start from the saved ones, so fields this screen does not edit stay as
        // they were.
        val nextSettings = previous.copy(
            bookSet = state.bookSet,
            source = state.source,
            percentageBase = state.percentageBase,
            top = state.top,
            normalizeWordForms = state.normalizeWordForms,
            excludeFunctionWords = state.ignoreFunctionWords,
            showExcluded = state.showExcluded,
        ).let { settings ->
            if (state.moduleAbbreviation.isBlank()) {
                // Without a module there is no key to store exclusions under, so they are left
                // out.
                settings
            } else {
                settings.withExclusions(state.moduleAbbreviation, state.exclusions)
            }
        }.normalized()
        // Unchanged settings emit nothing unless forced, which avoids redundant prefs updates to
        // the host.
        if (nextSettings == previous && !force) return
        profilePrefs = profilePrefs.copy(
            bible = profilePrefs.bible.copy(wordUsageStatistics = nextSettings),
        )
        emitCommand(WordUsageStatisticsUiCommand.UpdateProfilePrefs(profilePrefs))
    }

    private fun startProcessing() {
        // Cancels the earlier scan and any lookup based on its results before starting again.
        processingJob?.cancel()
        topicCandidatesJob?.cancel()
        val request = processingRequest()
        // The request is recorded before the launch, so an Open during the run compares against
        // this request, not the previous one.
        lastRequest = request
        val moduleAbbreviation = request.moduleAbbreviation
        val bookNumbers = request.bookNumbers
        mutableState.update {
            it.copy(
                progress = if (moduleAbbreviation.isBlank()) {
                    null
                } else {
                    // Progress starts at zero verses, and statistics are cleared so that old
                    // results are not shown next to the new progress.
                    WordUsageProgress.Verses(0, 0)
                },
                statistics = null,
            )
        }
        // With a blank module, progress and statistics stay null and nothing is launched.
        if (moduleAbbreviation.isBlank()) return
        processingJob = scope.launch(dispatcherProvider.io) {
            // The job is captured so the calculator can poll it for cancellation and progress
            // writes can be skipped after a cancel.
            val job = coroutineContext.job
            // A failed info load yields null; the calculation still runs, with moduleInfo as null.
            val info = runCatching { moduleRepository.loadInfo(moduleAbbreviation) }.getOrNull()
            // Strong's numbers may be reported by either the module info or its content features.
            val features = runCatching {
                moduleRepository.loadContentFeatures(moduleAbbreviation)
            }.getOrNull()
            mutableState.update {
                it.copy(
                    moduleHasStrongNumbers = info?.containsStrongNumbers == true ||
                        features?.containsStrongNumbers == true,
                )
            }
            // A failed run is silent: the result simply does not appear instead of showing an error.
            val statistics = runCatching {
                // Book numbers come from the snapshot taken before launch, but normalizeWordForms
                // is read from state when the coroutine runs.
                calculator.calculate(
                    moduleAbbreviation = moduleAbbreviation,
                    moduleInfo = info,
                    spaceSeparated = features?.spaceSeparated ?: true,
                    bookNumbers = bookNumbers,
                    normalizeWordForms = mutableState.value.normalizeWordForms,
                    isCancelled = { job.isCancelled },
                    onProgress = { progress ->
                        if (!job.isCancelled) mutableState.update { it.copy(progress = progress) }
                    },
                )
            }.getOrNull()
            // A failed calculation stores null statistics and clears progress, so the screen shows
            // neither a result nor an error.
            if (!job.isCancelled) mutableState.update { it.copy(progress = null, statistics = statistics) }
        }
    }

    /** Toggling normalization on normalizes the existing statistics instead of a re-scan. */
    private fun normalizeWordFormsChanged(normalize: Boolean) {
        updateSettings { copy(normalizeWordForms = normalize) }
        normalizeIfNeeded()
    }

    /**
     * Runs only when normalization is on, nothing is processing, and the statistics report that
     * they still need it. A second pass cannot start while the first is running.
     */
    private fun normalizeIfNeeded() {
        val current = mutableState.value
        val statistics = current.statistics ?: return
        if (!current.normalizeWordForms || current.processing || !statistics.needsNormalizing) return
        // Any stale job is cancelled, and the progress is reset to zero verses for the
        // normalization pass.
        processingJob?.cancel()
        mutableState.update { it.copy(progress = WordUsageProgress.Verses(0, 0)) }
        processingJob = scope.launch(dispatcherProvider.io) {
            val job = coroutineContext.job
            // Works on the statistics snapshot taken before launch rather than on re-read state.
            val normalized = runCatching {
                calculator.normalized(
                    statistics = statistics,
                    isCancelled = { job.isCancelled },
                    onProgress = { progress ->
                        if (!job.isCancelled) mutableState.update { it.copy(progress = progress) }
                    },
                )
            }.getOrNull()
            if (!job.isCancelled) {
                // On failure the un-normalized statistics are kept, so the existing result is
                // never lost.
                mutableState.update { it.copy(progress = null, statistics = normalized ?: statistics) }
            }
        }
    }

    /**
     * Idle state is left as it is; a stopped run keeps any statistics it already had and only
     * clears progress.
     */
    private fun stop() {
        processingJob?.cancel()
        processingJob = null
        mutableState.update {
            when {
                !it.processing -> it
                it.statistics != null -> it.copy(progress = null)
                else -> it.copy(progress = null, statistics = null)
            }
        }
    }

    private fun itemClicked(key: String) {
        val state = mutableState.value
        // Strong's number items open their usage view directly; translation words first need a
        // dictionary lookup.
        when (state.effectiveSource) {
            WordUsageSource.STRONG_NUMBERS ->
                emitCommand(WordUsageStatisticsUiCommand.OpenStrongNumberUsage(key))
            WordUsageSource.TRANSLATION_WORDS ->
                loadTopicCandidates(key, state.statistics?.wordsLanguage)
        }
    }

    /**
     * Shows the candidate list immediately, then fills it with the
     * narrowed dictionary matches (stale results are dropped by item key).
     */
    private fun loadTopicCandidates(key: String, language: String?) {
        // A new click cancels the previous lookup and shows the list at once in a loading state.
        topicCandidatesJob?.cancel()
        mutableState.update {
            it.copy(topicCandidates = WordUsageTopicCandidates(itemKey = key, loading = true))
        }
        topicCandidatesJob = scope.launch(dispatcherProvider.io) {
            val hits = runCatching {
                // The language comes from the statistics and is null when there are none.
                lookupRepository.searchVerseNarrowedCandidates(
                    DictionaryLookupSearchRequest(word = key, bibleLanguage = language),
                )
            }.getOrDefault(emptyList())
            // Hits are reduced to topic and module before grouping.
            val candidateHits = hits.map { DictionaryTopicCandidateHit(it.topic, it.moduleAbbreviation) }
            val candidates = DictionaryTopicCandidates.groupHits(candidateHits)
            mutableState.update { state ->
                if (state.topicCandidates?.itemKey != key) {
                    state
                } else {
                    state.copy(
                        topicCandidates = WordUsageTopicCandidates(
                            itemKey = key,
                            loading = false,
                            groups = candidates,
                        ),
                    )
                }
            }
        }
    }

    private fun dismissTopicCandidates() {
        topicCandidatesJob?.cancel()
        mutableState.update { it.copy(topicCandidates = null) }
    }

    private fun loadModules() {
        // A failed listing yields an empty module list, and a cancelled load writes nothing.
        modulesJob?.cancel()
        modulesJob = scope.launch(dispatcherProvider.io) {
            val modules = runCatching {
                moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
            }.getOrDefault(emptyList())
            if (!coroutineContext.job.isCancelled) mutableState.update { it.copy(availableModules = modules) }
        }
    }

    /**
     * The module is read when the coroutine starts, not when it is launched.
     */
    private fun loadBookInfos() {
        bookInfosJob?.cancel()
        bookInfosJob = scope.launch(dispatcherProvider.io) {
            val moduleAbbreviation = mutableState.value.moduleAbbreviation
            val bookInfos = if (moduleAbbreviation.isBlank()) {
                emptyList()
            } else {
                runCatching {
                    val bookInfos = moduleRepository.listBookDescriptors(moduleAbbreviation).map { descriptor ->
                        BookSetBookInfo(
                            bookNumber = descriptor.bookNumber,
                            abbreviation = descriptor.shortName.ifBlank { descriptor.title.ifBlank { descriptor.longName } },
                            title = descriptor.longName.ifBlank { descriptor.title.ifBlank { descriptor.shortName } },
                        )
                    }
                    // Abbreviations from the resolver and the active abbreviation set names are
                    // applied on top of the module's own names.
                    BookSetBookInfo.overlayDesiredAbbreviations(
                        infos = bookInfos,
                        moduleAbbreviation = moduleAbbreviation,
                        resolver = bookAbbreviationResolver,
                        activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
                    )
                }.getOrDefault(emptyList())
            }
            // A newer load cancels this job first, so a cancelled load leaves the list to it.
            if (!coroutineContext.job.isCancelled) mutableState.update { it.copy(bookInfos = bookInfos) }
        }
    }

    private fun emitCommand(command: WordUsageStatisticsUiCommand) {
        // The trySend result is ignored, so a command is dropped if the buffer is full or the
        // channel is closed.
        commandsChannel.trySend(command)
    }
}
