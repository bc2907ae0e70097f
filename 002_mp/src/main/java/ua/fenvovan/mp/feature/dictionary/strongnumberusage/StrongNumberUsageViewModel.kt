/*
 * Backs the Strong's number usage view, which lists the verses where one or more Strong's numbers
 * occur alongside a lexicon article and a per-word summary. UI events enter through onEvent, which
 * updates one MutableStateFlow of StrongNumberUsageState and edits an in-memory ProfilePrefs copy.
 * It also sends one-shot commands, such as profile updates, verse navigation and sharing
 * preference changes, through a buffered channel. Opening runs first: it resets state and topic
 * history, resolves the Bible module and lexicon on the IO dispatcher, then loads the lexicon
 * article and starts the search. A search fetches raw verse rows, turns them into highlighted
 * items plus a summary, and caches the rows so option toggles can reprocess them without fetching
 * again. Open, search, lexicon and book-info work each keep their own Job and cancel the previous
 * one before relaunching, and clear cancels the whole scope.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageRepository
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageVerseRow
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowLoader
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowQuickSelectModule
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowRequest
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.hyperlink.cleanupHtmlContentHyperlink
import ua.fenvovan.mp.domain.modulehtml.toCssHex
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfo
import ua.fenvovan.mp.domain.bible.sharing.BibleVersesInfoFormatter
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingCopyTextProcessor
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import kotlinx.coroutines.cancel
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexicon

/**
 * The nullable collaborators are optional. Without a logger nothing is logged, without
 * bookAbbreviationResolver the module's own book short names are used, and without
 * strongReplacementLexiconSelector the lexicon choice sees no candidates. The default scope pairs
 * a SupervisorJob with the main dispatcher, so a failing child coroutine does not cancel its
 * siblings, and state updates run on main while heavy work switches to dispatcherProvider.io.
 */
public class StrongNumberUsageViewModel(
    private val repository: StrongNumberUsageRepository,
    internal val moduleDataSource: BibleModuleRepository,
    internal val moduleCatalogRepository: ModuleCatalogRepository,
    private val dictionaryWindowLoader: DictionaryWindowLoader,
    private val htmlComposer: ModuleHtmlDocumentComposer,
    internal val dictionaryRepository: DictionaryRepository,
    private val clipboard: Clipboard,
    private val textShare: TextShare,
    internal val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main),
    internal val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    private val strongReplacementLexiconSelector: StrongReplacementLexiconSelector? = null,
) {
    /**
     * Single source of truth for the UI. Every change goes through update, except open, which
     * replaces the value as a whole; the read-only state below exposes it.
     */
    private val stateFlow: MutableStateFlow<StrongNumberUsageState> = MutableStateFlow(StrongNumberUsageState())

    public val state: StateFlow<StrongNumberUsageState> = stateFlow.asStateFlow()

    /**
     * Buffered so that trySend from the main thread never suspends. If the buffer is full, trySend
     * fails and the command is dropped. receiveAsFlow hands each command to only one collector.
     */
    private val commandsChannel: Channel<StrongNumberUsageUiCommand> = Channel(Channel.BUFFERED)

    /** One-shot UI commands. */
    public val commands: Flow<StrongNumberUsageUiCommand> = commandsChannel.receiveAsFlow()

    /** The in-flight search job. */
    internal var searchJob: Job? = null

    /**
     * Replaced by loadBookInfos after cancelling the old job, so only the latest module's book
     * list lands in state.
     */
    private var bookInfosJob: Job? = null

    /** The resolved main Bible translation; `null` until it is resolved. */
    private var bibleModuleInfo: BibleModuleInfo? = null

    /**
     * Set by open and cancelled on the next open or on close, so a stale module and lexicon
     * resolution cannot overwrite newer state.
     */
    private var openJob: Job? = null

    /**
     * Held by loadLexiconArticle; each reload cancels the previous article load.
     */
    private var lexiconJob: Job? = null

    /** The resolved profile display prefs. */
    internal var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /** The active Bible reference. */
    private var currentBibleReference: BibleReference? = null

    /** Resolved reader appearance; `null` until it is resolved. */
    private var appearance: StrongNumberUsageAppearance? = null

    /** The per-word summary retained alongside the rendered results. */
    private var lastSummary: StrongNumberUsageSummaryData? = null

    /** The raw usage rows behind the rendered results. */
    private var lastFetchedRows: List<StrongNumberUsageVerseRow>? = null

    /** In-memory search history. */
    private val topicHistory: StrongNumberUsageTopicHistory = StrongNumberUsageTopicHistory()

    /**
     * Passed as the subject of shared text; set on each open.
     */
    private var shareSubject: String = ""

    /**
     * Sharing preferences synced from outside or applied in the share settings dialog. While this
     * is null, activeSharingSettings derives them from profilePrefs.
     */
    private var versesSharingPreferences: VersesSharingPreferences? = null

    /** Preallocated scratch for copying text. */
    private val copyTextScratch: StrongNumberUsageHighlight.Scratch = StrongNumberUsageHighlight.Scratch(512)

    // Routes each UI event to its handler.
    fun onEvent(event: StrongNumberUsageUiEvent) {
        // Events that change what is fetched (module, book set, topic, AND combination) end in a
        // new search. Events that only change presentation reprocess the cached rows or rebuild
        // the summary instead.
        when (event) {
            is StrongNumberUsageUiEvent.Open -> open(event)
            StrongNumberUsageUiEvent.Close -> close()
            is StrongNumberUsageUiEvent.SyncVersesSharingPreferences -> {
                // Only stored here; it takes effect the next time items are copied or shared.
                versesSharingPreferences = event.preferences
            }
            is StrongNumberUsageUiEvent.ProfilePrefsChanged -> applyProfileContent(event.profilePrefs)
            is StrongNumberUsageUiEvent.AppearanceChanged -> applyAppearance(event.appearance)
            is StrongNumberUsageUiEvent.BookSetProfileContentChanged -> applyBookSetProfile(event.content)
            is StrongNumberUsageUiEvent.BookSetApplied -> applyBookSet(event)
            // bookSetFlowStart tells the UI which book set screen to show; null closes the flow.
            StrongNumberUsageUiEvent.OpenBookSetSelector -> stateFlow.update {
                it.copy(bookSetFlowStart = BookSetSelectionFlowStart.SELECTOR)
            }
            StrongNumberUsageUiEvent.OpenIndividualBooks -> stateFlow.update {
                it.copy(bookSetFlowStart = BookSetSelectionFlowStart.INDIVIDUAL)
            }
            StrongNumberUsageUiEvent.CloseBookSetFlow -> stateFlow.update {
                it.copy(bookSetFlowStart = null)
            }
            is StrongNumberUsageUiEvent.ModuleSelected -> selectModule(event.abbreviation)
            // Only forwarded to the host as a command; no state changes here.
            StrongNumberUsageUiEvent.OpenBibleModuleDownload -> {
                commandsChannel.trySend(StrongNumberUsageUiCommand.OpenBibleModuleDownload)
            }
            is StrongNumberUsageUiEvent.ItemAction -> handleItemAction(event.index, event.selectionAction)
            is StrongNumberUsageUiEvent.CopyingOnClickChanged -> changeCopyingOnClick(event.copyingOnClick)
            StrongNumberUsageUiEvent.CopyCheckboxLongClick -> copyCheckboxLongClick()
            StrongNumberUsageUiEvent.ShareSelected -> shareSelectedItems()
            // The share settings dialog opens only when at least one item is selected.
            StrongNumberUsageUiEvent.OpenShareSettings ->
                if (stateFlow.value.selectedIndexes.isNotEmpty()) stateFlow.update { it.copy(showShareSettings = true) }
            StrongNumberUsageUiEvent.CloseShareSettings -> stateFlow.update { it.copy(showShareSettings = false) }
            is StrongNumberUsageUiEvent.ShareSettingsApplied -> shareSettingsApplied(event.preferences)
            is StrongNumberUsageUiEvent.SummaryHyperlinkClicked -> summaryHyperlinkClicked(event.href)
            StrongNumberUsageUiEvent.ToggleSummary -> toggleSummary()
            StrongNumberUsageUiEvent.OpenOtherTranslations -> openOtherTranslations()
            StrongNumberUsageUiEvent.OpenTopicEditor -> stateFlow.update { it.copy(showTopicEditor = true) }
            StrongNumberUsageUiEvent.CloseTopicEditor -> stateFlow.update { it.copy(showTopicEditor = false) }
            is StrongNumberUsageUiEvent.TopicEdited -> topicEdited(event.topic)
            // Clears the persisted entry history in the profile. The in-memory topicHistory used
            // by back and forward navigation is left as it is.
            StrongNumberUsageUiEvent.ClearEntryHistory -> updateProfile(::clearStrongUsageTopicHistory)
            is StrongNumberUsageUiEvent.StrongNumberUsageByAndChanged -> {
                updateOptions { withStrongUsageByAnd(event, it) }
                // The combination decides which verses are fetched, so the search runs again.
                search()
            }
            // Each option passes the flag for the work it affects: single nearest word, morphology
            // and explanations pass needSearch; summary sorting and column layout pass
            // needSummarize; the copy-with-Strong-numbers option passes neither.
            StrongNumberUsageUiEvent.ToggleSingleNearestWord ->
                updateOptions(reprocessHits = true) { toggleShowingSingleWords(it) }
            StrongNumberUsageUiEvent.ToggleUseMorphology ->
                updateOptions(reprocessHits = true) { toggleUsingMorphology(it) }
            StrongNumberUsageUiEvent.ToggleSortSummaryAlphabetically ->
                updateOptions(recomposeSummary = true) { toggleSortingSummaryAlphabetically(it) }
            StrongNumberUsageUiEvent.ToggleSortSummaryByMorphologyFirst ->
                updateOptions(recomposeSummary = true) { toggleSortingSummaryByMorphologyFirst(it) }
            StrongNumberUsageUiEvent.ToggleSummaryInColumn ->
                updateOptions(recomposeSummary = true) { toggleSummaryInColumn(it) }
            StrongNumberUsageUiEvent.ToggleCopyWithStrongNumbers ->
                updateOptions { toggleCopyWithStrongNumbers(it) }
            StrongNumberUsageUiEvent.ToggleShowExplanations ->
                updateOptions(reprocessHits = true) { it.onEventToggleExplanations() }
            // The history navigators return the topic at the new position as a nullable string,
            // and navigateLexicon ignores null or blank results.
            StrongNumberUsageUiEvent.NavigateLexiconBack ->
                navigateLexicon(topicHistory.navigateBack())
            StrongNumberUsageUiEvent.NavigateLexiconForward ->
                navigateLexicon(topicHistory.navigateForward())
            is StrongNumberUsageUiEvent.NavigateLexiconToHistoryIndex ->
                navigateLexicon(topicHistory.navigateTo(event.index))
            is StrongNumberUsageUiEvent.LexiconHyperlinkClicked ->
                lexiconHyperlinkClicked(event.href)
            StrongNumberUsageUiEvent.CloseLexiconModuleMenu ->
                stateFlow.update { it.copy(showLexiconModuleMenu = false) }
            is StrongNumberUsageUiEvent.LexiconModuleSelected -> {
                stateFlow.update { it.copy(showLexiconModuleMenu = false) }
                selectLexiconModule(event.abbreviation)
            }
        }
    }

    @Suppress("LongMethod")
    private fun open(event: StrongNumberUsageUiEvent.Open) {
        // Cancels an unfinished open so its late results cannot overwrite this one.
        openJob?.cancel()
        profilePrefs = event.profilePrefs
        appearance = event.appearance
        currentBibleReference = event.currentBibleReference
        shareSubject = event.shareSubject

        // Canonical form of the requested topics. When canonicalisation yields a blank string, the
        // trimmed raw topic is kept instead.
        val topic = StrongNumberUsageQuery.canonicalTopicsString(event.strongTopic)
            .ifBlank { event.strongTopic.trim() }
        // Each open starts a fresh navigation history whose only entry is this topic.
        topicHistory.clear()
        topicHistory.pushTopic(topic)
        // Replaces the whole state rather than copying it, so nothing from a previous entry
        // (items, selection, lexicon HTML, dialogs) survives. loading stays true until the search
        // ends.
        stateFlow.value = StrongNumberUsageState(
            strongTopic = topic,
            showingSummary = profilePrefs.dictionary.strongUsage.showingSummary,
            copyingOnClick = profilePrefs.dictionary.strongUsage.copyingOnClick,
            activeFilterItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
            bookSet = profilePrefs.dictionary.strongUsage.bookSet,
            loading = true,
            options = strongNumberUsageOptionsOf(profilePrefs),
        )
        // Module and lexicon are resolved together on the IO dispatcher; both feed the state
        // update and the profile copy below.
        openJob = scope.launch {
            val (
                resolvedModule,
                lexicon,
            ) = withContext(
                context = dispatcherProvider.io,
            ) {
                resolveInitialBibleModule(
                    profile = event.profilePrefs,
                    currentBibleModuleAbbreviation = event.currentBibleModuleAbbreviation,
                    currentBibleContainsStrongNumbers = moduleContainsStrongNumbers(event.currentBibleModuleAbbreviation),
                ) to resolveLexicon(
                    profile = event.profilePrefs,
                    uiLanguageCode = event.uiLanguageCode,
                )
            }
            // The first topic parseTopics yields, or the trimmed string when it yields none; it is
            // the key the remembered morphology belongs to.
            val primaryTopic = primaryTopicOf(topic)
            val morphologyFromPayload = morphologyFromStrongUsagePayload(
                rawTopic = event.strongTopic,
                canonicalTopic = primaryTopic,
            )

            // The abbreviations must be in state before loadLexiconArticle and search run, because
            // both read them from stateFlow.
            stateFlow.update { state ->
                state.copy(
                    bibleModuleAbbreviation = resolvedModule,
                    lexiconModuleAbbreviation = lexicon,
                ).withTopicHistory()
            }
            // Assigned directly instead of through updateProfile, so no UpdateProfileContent
            // command is sent here. The stored morphology comes from the opening payload when it
            // has one and morphology is in use. Otherwise topicWithMorphology keeps the previously
            // stored morphology, but only if it belongs to the same topic.
            profilePrefs = profilePrefs.copy(
                dictionary = profilePrefs.dictionary.copy(
                    strongUsage = profilePrefs.dictionary.strongUsage.copy(
                        bibleModuleAbbreviation = resolvedModule,
                        bibleModuleInBibleWindow = event.currentBibleModuleAbbreviation.trim(),
                        lastStrongNumberWithMorphology = if (
                            morphologyFromPayload.isNotEmpty() &&
                            profilePrefs.dictionary.strongUsage.usingMorphology
                        ) {
                            "$primaryTopic,$morphologyFromPayload"
                        } else {
                            topicWithMorphology(
                                topic = primaryTopic,
                                profile = profilePrefs,
                            )
                        },
                        lastStrongNumberLexicon = lexicon,
                    ),
                ),
            )
            // Runs after profilePrefs is updated, because the first lexicon request takes its
            // morphology from lastStrongNumberWithMorphology.
            loadLexiconArticle()
            search(
                afterSearch = { },
            )
        }
    }

    /**
     * Cancels the four tracked jobs but keeps the scope alive, so the instance can be opened
     * again. clear also cancels the scope.
     */
    private fun close() {
        openJob?.cancel()
        searchJob?.cancel()
        bookInfosJob?.cancel()
        lexiconJob?.cancel()
    }

    // Keeps the stored module unless the Bible window now shows another module with Strong numbers.
    internal fun resolveInitialBibleModule(
        profile: ProfilePrefs,
        currentBibleModuleAbbreviation: String,
        currentBibleContainsStrongNumbers: Boolean,
    ): String {
        val current = currentBibleModuleAbbreviation.trim()
        val stored = profile.dictionary.strongUsage.bibleModuleAbbreviation.trim()
        val lastInWindow = profile.dictionary.strongUsage.bibleModuleInBibleWindow.trim()
        // Example: stored "A", last module seen in the Bible window "B", window now showing "B".
        // The window has not changed, so "A" is kept. If the window now shows "C" and it has
        // Strong numbers, "C" wins. With nothing stored, the current module is returned, blank or
        // not.
        return if (stored.isNotEmpty() &&
            (!currentBibleContainsStrongNumbers || current.isEmpty() || current == lastInWindow)
        ) {
            stored.ifBlank { current }
        } else {
            current.ifBlank { stored }
        }
    }

    /**
     * Delegates to chooseLexicon. The selector's candidates are listed only when no lexicon is
     * remembered, and a null choice becomes an empty string.
     */
    internal suspend fun resolveLexicon(
        profile: ProfilePrefs,
        uiLanguageCode: String,
    ): String {
        return chooseLexicon(profile, uiLanguageCode) {
            strongReplacementLexiconSelector?.listCandidates() ?: emptyList()
        }.orEmpty()
    }

    /**
     * Reduces a topic string to its first parsed topic, falling back to the trimmed input when
     * nothing parses, such as an empty or unrecognised string.
     */
    private fun primaryTopicOf(
        topicString: String,
    ): String {
        return StrongNumberUsageQuery.parseTopics(topicString).firstOrNull() ?: topicString.trim()
    }

    // Adds the stored morphology when it was saved for the same topic.
    private fun topicWithMorphology(
        topic: String,
        profile: ProfilePrefs,
    ): String {
        // With morphology off, the bare topic is returned whatever is stored.
        if (!profile.dictionary.strongUsage.usingMorphology) {
            return topic
        }
        // The stored value has the form topic,morphology. For example, a stored "G3056,N-NSM" with
        // topic "g3056" gives "g3056,N-NSM", while a stored "G25,V" leaves "G3056" unchanged.
        val stored = profile.dictionary.strongUsage.lastStrongNumberWithMorphology.trim()
        val storedTopic = stored.substringBefore(",")
        val morphology = stored.substringAfter(",", "")
        return if (storedTopic.equals(topic, ignoreCase = true) && morphology.isNotEmpty()) {
            "$topic,$morphology"
        } else {
            topic
        }
    }

    // Takes the morphology attached to the segment of the raw topic that matches the canonical topic.
    private fun morphologyFromStrongUsagePayload(
        rawTopic: String,
        canonicalTopic: String,
    ): String {
        // A blank canonical topic cannot match any segment, so the scan is skipped.
        if (canonicalTopic.isBlank()) {
            return ""
        }
        // Splits on pipes and spaces and keeps the first segment whose canonical Strong topic
        // equals the canonical one, ignoring case. Segments without a canonical form never match,
        // and no match yields an empty string.
        val firstSegment = rawTopic.trim()
            .split("|", " ")
            .map { it.trim() }
            .firstOrNull { segment ->
                StrongNumberUsageQuery.canonicalStrongTopic(segment)
                    ?.equals(canonicalTopic, ignoreCase = true) ?: false
            } ?: return ""
        // Example: a matching segment "G3056,N-NSM" yields "N-NSM"; a segment without a comma
        // yields nothing here.
        val commaMorph = firstSegment.substringAfter(",", "")
        if (commaMorph.isNotEmpty() && commaMorph != firstSegment) {
            return commaMorph.trim()
        }
        val pipeMorph = firstSegment.substringAfter('|', "")
        return pipeMorph.takeIf { it.isNotEmpty() && it != firstSegment }?.trim() ?: ""
    }

    private fun applyProfileContent(content: ProfilePrefs) {
        // Compared before profilePrefs is replaced, because after the assignment the old value is
        // gone.
        val explanationsChanged = content.dictionary.strongUsage.showingExplanations !=
            profilePrefs.dictionary.strongUsage.showingExplanations
        profilePrefs = content
        // Mirrors the profile's display settings into state, including the active summary filter
        // and the options.
        stateFlow.update { state ->
            state.copy(
                showingSummary = content.dictionary.strongUsage.showingSummary,
                copyingOnClick = content.dictionary.strongUsage.copyingOnClick,
                activeFilterItem = content.dictionary.strongUsage.lastSummaryItem,
                options = strongNumberUsageOptionsOf(content),
            )
        }
        // Only a change in the explanations setting forces reprocessing of the cached rows here;
        // other profile changes just refresh the state fields above. Nothing is reprocessed while
        // no topic is open.
        if (explanationsChanged && stateFlow.value.strongTopic.isNotBlank()) {
            reprocessCachedHits()
        }
    }

    private fun updateOptions(
        reprocessHits: Boolean = false,
        recomposeSummary: Boolean = false,
        transform: (ProfilePrefs) -> ProfilePrefs,
    ) {
        // The profile is updated first so that strongNumberUsageOptionsOf below reads the new
        // values.
        updateProfile(transform = transform)
        stateFlow.update { state ->
            val options = strongNumberUsageOptionsOf(profilePrefs)
            state.copy(
                activeFilterItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
                options = options,
            )
        }

        // reprocessHits wins when both flags are set, since reprocessing also writes a new summary
        // document.
        if (reprocessHits) {
            reprocessCachedHits()
        } else if (recomposeSummary) {
            refreshSummaryPresentation()
        }
    }

    private fun applyAppearance(next: StrongNumberUsageAppearance) {
        // Equal appearances are ignored, so repeated identical notifications do not reload the
        // article.
        if (appearance == next) {
            return
        }
        appearance = next
        if (stateFlow.value.strongTopic.isBlank()) {
            return
        }
        // The lexicon article and the summary HTML embed colors and scale, so both are rebuilt;
        // the items themselves are not reprocessed.
        loadLexiconArticle()
        scope.launch {
            refreshSummaryDocument()
        }
    }

  private fun selectModule(abbreviation: String) {
    val trimmed = abbreviation.trim()
    // Blank abbreviations are ignored.
    if (trimmed.isEmpty()) return
    updateProfile { it.selectModuleWithNumber(trimmed) }
    // Book infos belong to the previous module, so they are cleared here and reloaded only after
    // the search, through afterSearch.
    stateFlow.update { it.copy(bibleModuleAbbreviation = trimmed, bookInfos = emptyList()) }
    search { loadBookInfos() }
  }

  private fun applyBookSetProfile(content: ProfilePrefs) {
    // Unlike updateProfile, this forwards the content as UpdateProfileContent even when it equals
    // the current profile.
    profilePrefs = content
    commandsChannel.trySend(StrongNumberUsageUiCommand.UpdateProfileContent(content))
    stateFlow.update { it.copy(bookSet = content.dictionary.strongUsage.bookSet) }
    // A new book set changes which rows are fetched, so a full search runs.
    search()
  }

  private fun applyBookSet(event: StrongNumberUsageUiEvent.BookSetApplied) {
    // Stores both the selection and the custom book sets, because fetchHitsForSearch hands the
    // custom sets to the book set resolver.
    updateProfile { it.applyBookSetEvent(event) }
    // Clearing bookSetFlowStart closes the book set flow.
    stateFlow.update { it.copy(bookSet = event.selection, bookSetFlowStart = null) }
    search()
  }

  internal fun loadBookInfos() {
    bookInfosJob?.cancel()
    bookInfosJob =
      scope.launch {
        // The abbreviation is read when the coroutine starts, not when loadBookInfos is called.
        val abbreviation = stateFlow.value.bibleModuleAbbreviation
        val books = withContext(dispatcherProvider.io) { loadBookSetInfos(abbreviation) }
        // Kept for the quote rules used when formatting shared verses in selectedItemsVersesInfos.
        bibleModuleInfo = withContext(dispatcherProvider.io) { moduleDataSource.loadInfo(abbreviation) }
        stateFlow.update { it.copy(bookInfos = books) }
      }
  }

  /**
   * Builds the list of installed Bible modules offered for the search, sorted by abbreviation
   * ignoring case. A failure to list modules yields an empty list. A module whose info fails to
   * load is skipped instead of aborting the list, and a missing description becomes an empty
   * string.
   */
  internal suspend fun refreshStrongBibleModules() {
    val abbreviations =
      runCatching { moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE) }
        .getOrDefault(emptyList())
    // Only modules that carry Strong's numbers (flag or prefix) are offered
    val modules =
      abbreviations
        .mapNotNull { abbreviation ->
          runCatching { moduleDataSource.loadInfo(abbreviation) }
            .getOrNull()
            ?.takeIf { info -> info.containsStrongNumbers || !info.strongNumbersPrefix.isNullOrBlank() }
            ?.let { info -> WindowQuickSelectModule(abbreviation, info.description ?: "") }
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { module -> module.abbreviation })
    stateFlow.update {
      it.copy(strongBibleModules = modules)
    }
  }

    /**
     * Uses the same test as refreshStrongBibleModules: a containsStrongNumbers flag or a non-blank
     * strongNumbersPrefix. A blank abbreviation or a failed info load counts as no Strong numbers.
     */
    internal suspend fun moduleContainsStrongNumbers(abbreviation: String): Boolean {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return false
        val info = runCatching { moduleDataSource.loadInfo(trimmed) }.getOrNull() ?: return false
        return info.containsStrongNumbers || !info.strongNumbersPrefix.isNullOrBlank()
    }

    private fun loadLexiconArticle() {
        // Any previous load is cancelled first, so an older article cannot replace a newer one.
        lexiconJob?.cancel()
        // Appearance and lexicon are captured now; later changes to either trigger their own
        // reload.
        val appearanceSnapshot = appearance
        val lexiconAbbreviation = stateFlow.value.lexiconModuleAbbreviation
        val rawTopics = StrongNumberUsageQuery.parseTopics(stateFlow.value.strongTopic)
        // Fall back to the primary topic when no topics were parsed.
        val topics = (if (rawTopics.isNotEmpty()) rawTopics else listOf(primaryTopicOf(stateFlow.value.strongTopic)))
            .filter { it.isNotBlank() }
        // Without an appearance, a lexicon or a topic there is nothing to render, so the article
        // is cleared and loading ends at once.
        if (appearanceSnapshot == null || lexiconAbbreviation.isBlank() || topics.isEmpty()) {
            stateFlow.update { it.copy(lexiconDocumentHtml = "", lexiconLoading = false) }
            return
        }
        stateFlow.update { it.copy(lexiconLoading = true) }
        // Builds one request per topic and sends them all to loadStacked in a single call.
        lexiconJob = scope.launch {
            // Only the first topic is looked up together with its morphology.
            val requests = topics.mapIndexed { index, topic ->
                DictionaryWindowRequest(
                    moduleAbbreviation = lexiconAbbreviation,
                    topic = if (index == 0) topicWithMorphology(topic, profilePrefs) else topic,
                    topicAbbreviationHeader = DictionaryTopicAbbreviationHeaderHtml.Request(
                        linkTopicToStrongNumberUsage = true,
                        currentDictionaryAbbreviation = profilePrefs.dictionary.preferredDictionaryAbbreviation(emptyList()),
                        currentLexiconAbbreviation = profilePrefs.dictionary.currentLexiconAbbreviation,
                    ),
                    bibleModuleAbbreviation = stateFlow.value.bibleModuleAbbreviation,
                    uiLanguageCode = profilePrefs.appLocalizationLanguage(""),
                )
            }
            val stacked = runCatching {
                dictionaryWindowLoader.loadStacked(
                    requests = requests,
                    appearanceStyle = appearanceSnapshot.appearanceStyle,
                    useNightMode = appearanceSnapshot.useNightMode,
                    contentScalePercentage = appearanceSnapshot.contentScalePercentage,
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation is rethrown just above so a cancelled load ends quietly. Any other
                // failure is logged and leaves an empty article.
                logger?.log("StrongNumberUsage: lexicon article failed — ${throwable.message}")
            }.getOrNull()
            // lexiconLoading is cleared on success and on failure alike.
            stateFlow.update {
                it.copy(lexiconDocumentHtml = stacked?.documentHtml ?: "", lexiconLoading = false)
            }
        }
    }

    /**
     * Alias used by the search methods; both names refer to the same flow.
     */
    private val _state get() = stateFlow

    private fun search(afterSearch: (suspend () -> Unit)? = null) {
        // search and reprocessCachedHits share searchJob, so starting either one cancels whichever
        // was running.
        searchJob?.cancel()
        val topics = StrongNumberUsageQuery.parseTopics(_state.value.strongTopic)
        val module = _state.value.bibleModuleAbbreviation
        // With no parsed topic or no module, the results are cleared at once. The cached rows and
        // summary are dropped too, so later reprocessing cannot show stale data.
        if (topics.isEmpty() || module.isBlank()) {
            lastSummary = null
            lastFetchedRows = null
            _state.update { it.copy(summaryDocumentHtml = "", items = emptyList(), activeFilterItem = null, loading = false) }
            // afterSearch still runs, in its own coroutine, so callers such as selectModule get
            // their follow-up even without a search.
            if (afterSearch != null) scope.launch { afterSearch() }
            return
        }
        // Old items and the filter are cleared while loading, so the list never shows results for
        // the previous inputs.
        _state.update { it.copy(loading = true, items = emptyList(), activeFilterItem = null) }
        searchJob = scope.launch {
            try {
                val currentAppearance = appearance
                val searchStartedMs = TimeSource.Monotonic.markNow()
                val result = withContext(dispatcherProvider.io) {
                    fetchAndProcessHits(topics, module, currentAppearance)
                }
                // A null result leaves state as it is.
                if (result != null) {
                    // The triple holds the processed result, the rendered summary HTML and the raw
                    // rows; the rows are cached for reprocessCachedHits.
                    val (usageResult, summaryHtml, fetchedRows) = result
                    logger?.log("StrongNumberUsage: search done in ${searchStartedMs.elapsedNow().inWholeMilliseconds}ms, items=${usageResult.items.size}")
                    lastFetchedRows = fetchedRows
                    lastSummary = usageResult.summary
                    _state.update {
                        it.copy(
                            summaryDocumentHtml = summaryHtml,
                            items = usageResult.items,
                            loading = false,
                        )
                    }
                }
            } catch (@Suppress("CancellationException") e: CancellationException) {
                // Rethrown so that cancellation is not logged as a failure by the handler below.
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                logger?.log("StrongNumberUsage: search failed — ${e.message}")
                // On failure both caches are cleared, so the next option toggle falls back to a
                // full search.
                lastSummary = null
                lastFetchedRows = null
                _state.update { it.copy(summaryDocumentHtml = "", items = emptyList(), loading = false) }
            } finally {
                // Runs in finally, so the follow-up happens after success, failure or
                // cancellation.
                afterSearch?.invoke()
            }
        }
    }

    /** Recomputes the results from the cached verse rows without fetching them again. */
    private fun reprocessCachedHits() {
        // Also cancels a running search, since both use searchJob.
        searchJob?.cancel()
        val cachedRows = lastFetchedRows
        val topics = StrongNumberUsageQuery.parseTopics(_state.value.strongTopic)
        val module = _state.value.bibleModuleAbbreviation
        // Without cached rows, topics or a module there is nothing to reprocess, so a full search
        // runs instead.
        if (cachedRows == null || topics.isEmpty() || module.isBlank()) {
            search()
            return
        }
        _state.update { it.copy(loading = true, items = emptyList(), activeFilterItem = null) }
        searchJob = scope.launch {
            try {
                val currentAppearance = appearance
                val reprocessStartedMs = TimeSource.Monotonic.markNow()
                val result = withContext(dispatcherProvider.io) {
                    reprocessCachedHit(cachedRows, topics, module, currentAppearance)
                } ?: return@launch
                val (usageResult, summaryHtml) = result
                logger?.log("StrongNumberUsage: reprocess done in ${reprocessStartedMs.elapsedNow().inWholeMilliseconds}ms, items=${usageResult.items.size}")
                lastSummary = usageResult.summary
                _state.update {
                    it.copy(
                        summaryDocumentHtml = summaryHtml,
                        items = usageResult.items,
                        loading = false,
                    )
                }
            } catch (@Suppress("CancellationException") e: CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                logger?.log("StrongNumberUsage: reprocess failed — ${e.message}")
                // Only the summary is dropped on failure. The cached rows stay, so a later toggle
                // can try again without fetching.
                lastSummary = null
                _state.update { it.copy(summaryDocumentHtml = "", items = emptyList(), loading = false) }
            }
        }
    }

    /**
     * Refreshes the visible summary document in the background.
     */
    private fun refreshSummaryPresentation() {
        // Launched without a stored job, so close does not cancel it; clear cancels it together
        // with the scope.
        scope.launch {
            refreshSummaryDocument()
        }
    }

    /**
     * Fetches raw verse rows for one search without processing them.
     * A failure to load the module info is ignored and the fetch runs without it.
     * Returns null when cancelled.
     */
    suspend fun fetchHitsForSearch(
        topics: List<String>,
        module: String,
        isCancelled: () -> Boolean,
    ): List<StrongNumberUsageVerseRow>? {
        // Checked before any work, so a cancelled search skips the module lookup and the fetch.
        if (isCancelled()) return null
        val bookSet = stateFlow.value.bookSet
        // Resolves the selected book set into book numbers, using the profile's custom sets and
        // the book of the current reference, which may be null.
        val bookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
            bookSet,
            profilePrefs.bookSets.customBookSets,
            currentBibleReference?.bookNumber,
        )
        // Module info is optional here: a load failure leaves it null and the fetch still runs.
        val moduleInfo = runCatching { moduleDataSource.loadInfo(module) }.getOrNull()
        // byAnd from the profile is passed as combineWithAnd, deciding how several topics are
        // combined in the repository query.
        val options = profilePrefs.dictionary.strongUsage.byAnd
        return repository.fetchHits(
            moduleAbbreviation = module,
            topics = topics,
            bookSetNumbers = bookNumbers,
            moduleInfo = moduleInfo,
            combineWithAnd = options,
            isCancelled = isCancelled,
        )
    }

    /**
     * Processes the raw rows fetchHitsForSearch collected into result items plus the summary.
     * Modules without cached content features are treated as space separated.
     * Returns null when cancelled.
     */
    suspend fun processFetchedRows(
        fetchedRows: List<StrongNumberUsageVerseRow>,
        topics: List<String>,
        module: String,
        isCancelled: () -> Boolean,
    ): StrongNumberUsageSearchResult? {
        if (isCancelled()) return null
        // Without cached content features, the module is treated as separating words by spaces.
        val spaceSeparated = moduleDataSource.peekCachedContentFeatures(module)
            ?.spaceSeparated
            ?: true

        // One summary instance is passed to every process call below, so it collects data from all
        // rows.
        val topicsSummary = StrongNumberUsageSummary.emptySummary()
        // prefixLetter comes from the first topic, so topics must not be empty; 'H' is used when
        // that topic yields no prefix letter. morphologyFirst applies only when alphabetical
        // sorting is also on.
        val options = StrongNumberUsageHighlight.Options(
            topics = topics,
            prefixLetter = StrongNumberUsageQuery.prefixLetterFromTopic(topics.first()) ?: 'H',
            isSpaceSeparated = spaceSeparated,
            singleNearestWordOnly = profilePrefs.dictionary.strongUsage.showingSingleWords,
            keepMorphology = profilePrefs.dictionary.strongUsage.usingMorphology,
            morphologyFirst = profilePrefs.dictionary.strongUsage.let {
                it.sortingSummaryAlphabetically && it.sortingSummaryByMorphologyFirst
            },
            activeFilterItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
            showExplanations = profilePrefs.dictionary.strongUsage.showingExplanations,
        )
        // A fresh scratch for each call, separate from the copyTextScratch field used when
        // copying.
        val scratch = StrongNumberUsageHighlight.Scratch(initialCapacity = 2048)
        // Book short names from the module, replaced by the active abbreviation sets where available.
        val translationBookAbbreviationOverlay = bookAbbreviationResolver?.overlayForModule(
            module,
            fetchedRows.associate { row ->
                row.bookNumber to row.bookShortName.ifBlank { row.bookNumber.toString() }
            },
            profilePrefs.bookAbbreviation.activeSetNames,
        ) ?: emptyMap()

        // Presized to the row count. Rows that process rejects with null are skipped, so there may
        // be fewer items than rows.
        val items = ArrayList<StrongNumberUsageItem>(fetchedRows.size)
        // Cancellation is checked for each row, so a long result list stops early and the partial
        // items are discarded.
        fetchedRows.forEach { row ->
            if (isCancelled()) return null
            val highlighted = StrongNumberUsageHighlight.process(
                verseText = row.verseText,
                options = options,
                summary = topicsSummary,
                scratch = scratch,
            ) ?: return@forEach
            // The book name prefers the overlay, then the row's short name, then the book number
            // as text. For example, book 40 with a blank short name and no overlay entry shows
            // "40".
            items += StrongNumberUsageItem(
                bookNumber = row.bookNumber,
                chapterNumber = row.chapterNumber,
                verseNumber = row.verseNumber,
                bookShortName = translationBookAbbreviationOverlay[row.bookNumber]
                    ?: (row.bookShortName.ifBlank { row.bookNumber.toString() }),
                plainText = highlighted.plainText,
                highlightedText = highlighted.displayText,
            )
        }
        // A final check after the loop, so a cancel during the last row still yields null.
        if (isCancelled()) return null

        return StrongNumberUsageSearchResult(items = items, summary = topicsSummary)
    }

    private suspend fun refreshSummaryDocument() {
        // Summary and appearance are read once, so the IO work uses a consistent pair.
        val summary = lastSummary
        val currentAppearance = appearance
        // With no summary or no appearance, the summary document is cleared.
        if (summary.isNullOrEmpty() || currentAppearance == null) {
            stateFlow.update { it.copy(summaryDocumentHtml = "") }
            return
        }
        val summaryHtml = withContext(dispatcherProvider.io) {
            composeSummaryDocumentHtml(summary, currentAppearance)
        }
        stateFlow.update { it.copy(summaryDocumentHtml = summaryHtml) }
    }

    internal fun composeSummaryDocumentHtml(
        summary: StrongNumberUsageSummaryData,
        appearance: StrongNumberUsageAppearance?,
    ): String {
        // Returns an empty string with no summary or no appearance, matching the cleared state.
        if (summary.isEmpty() || appearance == null) return ""
        // Colors are resolved for the current night mode and turned into CSS hex strings for the
        // found and ancillary text.
        val interfaceColors = appearance.appearanceStyle.interfaceAppearance.colors
        val useNightMode = appearance.useNightMode
        val bodyHtml = StrongNumberUsageSummary.buildBodyHtml(
            summary = summary,
            activeFilterItem = profilePrefs.dictionary.strongUsage.lastSummaryItem,
            foundTextColorCss = interfaceColors.selectionForegroundColor.resolve(useNightMode).toCssHex(),
            ancillaryTextColorCss = interfaceColors.ancillaryTextColor.resolve(useNightMode).toCssHex(),
            sortAlphabetically = profilePrefs.dictionary.strongUsage.sortingSummaryAlphabetically,
            morphologyFirst = (
                profilePrefs.dictionary.strongUsage.sortingSummaryAlphabetically &&
                    profilePrefs.dictionary.strongUsage.sortingSummaryByMorphologyFirst
                ),
            summaryInColumn = profilePrefs.dictionary.strongUsage.summaryInColumn,
        )
        // Wraps the body in the chrome-only document; any failure is logged and yields an empty
        // document.
        return runCatching {
            htmlComposer.buildChromeOnlyDocument(
                bodyHtml = bodyHtml,
                appearanceStyle = appearance.appearanceStyle,
                useNightMode = useNightMode,
                contentScalePercentage = appearance.contentScalePercentage,
            )
        }.onFailure { error ->
            logger?.log("StrongNumberUsage: summary document failed — ${error.message}")
        }.getOrDefault("")
    }

    /**
     * Returns the first topic, expanded to a space-separated list of its cognate Strong numbers
     * when the lexicon lists more than one.
     */
    suspend fun spaceSeparatedCognateStrongNumbersForFirst(topicString: String): String {
        val lexiconModuleAbbreviation = stateFlow.value.lexiconModuleAbbreviation
        // When no topic parses, falls back to the uppercased text before the first space.
        val firstTopic = StrongNumberUsageQuery.parseTopics(topicString).firstOrNull()
            ?: topicString.trim().substringBefore(' ').uppercase()
        // Without a lexicon there is no cognate lookup, and a blank first topic is returned as is.
        if (lexiconModuleAbbreviation.isBlank() || firstTopic.isBlank()) return firstTopic
        val cognateCodes = withContext(dispatcherProvider.io) {
            dictionaryRepository.loadCognateStrongNumbers(lexiconModuleAbbreviation, firstTopic)
        }
        // Example: if the lexicon lists G25 and G26 for G25, the result is "G25 G26"; a list with
        // one entry or none returns the first topic unchanged.
        return if (cognateCodes.size > 1) cognateCodes.joinToString(separator = " ") else firstTopic
    }

    private fun summaryHyperlinkClicked(href: String) {
        // cleanupHtmlContentHyperlink writes the link's scheme into this builder and returns the
        // link's parameters.
        val scheme = StringBuilder()
        val parameters = cleanupHtmlContentHyperlink(href, scheme)
        // Scheme S toggles the summary and clears the active filter item.
        if (scheme.toString().equals("S", ignoreCase = true)) {
            updateProfile { profile ->
                profile.copy(
                    dictionary = profile.dictionary.copy(
                        strongUsage = profile.dictionary.strongUsage.copy(
                            showingSummary = !profile.dictionary.strongUsage.showingSummary,
                            lastSummaryItem = null,
                        ),
                    ),
                )
            }
            stateFlow.update {
                it.copy(activeFilterItem = null, showingSummary = profilePrefs.dictionary.strongUsage.showingSummary)
            }
            // processFetchedRows reads the filter item from profilePrefs, so the cached rows are
            // reprocessed after it changes.
            reprocessCachedHits()
            return
        }
        // Scheme W hides the summary and filters the items by the clicked summary entry; other
        // schemes are ignored.
        if (scheme.toString().equals("W", ignoreCase = true)) {
            updateProfile { profile ->
                profile.copy(
                    dictionary = profile.dictionary.copy(
                        strongUsage = profile.dictionary.strongUsage.copy(
                            showingSummary = false,
                            lastSummaryItem = parameters,
                        ),
                    ),
                )
            }
            stateFlow.update {
                it.copy(activeFilterItem = parameters)
            }
            reprocessCachedHits()
        }
    }

    private fun toggleSummary() {
        // The new value is derived from state, not the profile, and then written to both; no
        // reprocessing is needed.
        val new = !stateFlow.value.showingSummary
        stateFlow.update { it.copy(showingSummary = new) }
        updateProfile { profile ->
            profile.copy(
                dictionary = profile.dictionary.copy(
                    strongUsage = profile.dictionary.strongUsage.copy(showingSummary = new),
                ),
            )
        }
    }

    private fun changeCopyingOnClick(copyingOnClick: Boolean?) {
        // Local button state first, then the persisted setting.
        stateFlow.update {
            // Switching the mode also drops the current selection.
            it.copy(
                copyingOnClick = copyingOnClick,
                selectedIndexes = emptySet(),
            )
        }
        updateProfile { it.changeCopyingOnClickPreference(copyingOnClick) }
    }

    private fun handleItemAction(index: Int, selectionAction: Boolean?) {
        // A null action does nothing.
        if (selectionAction == null) return
        val current = stateFlow.value
        // An index outside the current items is ignored, for example after the list was replaced.
        val item = current.items.getOrNull(index) ?: return
        if (selectionAction) {
            stateFlow.update {
                // Toggles the item's selection.
                val newSelection = LinkedHashSet(it.selectedIndexes).apply {
                    if (!add(index)) remove(index)
                }
                it.copy(selectedIndexes = newSelection)
            }
            // Copies after every toggle. If the last selected item is deselected, the set is empty
            // and the copy takes all items.
            copySelectedItems()
        } else {
            // A plain tap navigates to the verse, but only when a module is known.
            val moduleAbbreviation = current.bibleModuleAbbreviation
            if (moduleAbbreviation.isNotBlank()) {
                commandsChannel.trySend(StrongNumberUsageUiCommand.NavigateToVerse(
                    moduleAbbreviation = moduleAbbreviation,
                    reference = item.reference,
                ))
            }
        }
    }

    private fun copyCheckboxLongClick() {
        val current = stateFlow.value
        // Example: with 5 items and 2 selected, every item is selected and copied; with all 5
        // selected, the selection is cleared and nothing is copied.
        if (current.selectedIndexes.size < current.items.size) {
            stateFlow.update { it.copy(selectedIndexes = current.items.indices.toSet()) }
            copySelectedItems()
        } else {
            stateFlow.update { it.copy(selectedIndexes = emptySet()) }
        }
    }

    // With nothing selected, all items are taken.
    private fun selectedItemIndexes(
        state: StrongNumberUsageState,
        preservingListItemsSelectionOrder: Boolean = true,
    ): List<Int> {
        // Example: taps on items 4 then 1 give [4, 1] when order is preserved and [1, 4]
        // otherwise. An empty selection gives every index from 0 to the last.
        val sourceIndexes =
            if (state.selectedIndexes.isEmpty()) state.items.indices.toList()
            else state.selectedIndexes.toList()
        return if (preservingListItemsSelectionOrder) sourceIndexes else sourceIndexes.sorted()
    }

    /**
     * Renders an item's highlighted text to HTML, with or without Strong numbers as the profile
     * says, reusing the shared copy scratch.
     */
    private fun itemVerseHtmlText(item: StrongNumberUsageItem): String =
        StrongNumberUsageHighlight.htmlTextFromDisplay(
            displayText = item.highlightedText,
            includeStrongNumbers = profilePrefs.dictionary.strongUsage.copyWithStrongNumbers,
            scratch = copyTextScratch,
        )

    private fun selectedItemsText(
        sharingSettings: VersesSharingSettings,
    ): String =
        VersesSharingCopyTextProcessor.joinPlainText(selectedItemsVersesInfos(sharingSettings))

    private fun selectedItemsVersesInfos(
        sharingSettings: VersesSharingSettings,
    ): List<BibleVersesInfo> {
        val state = stateFlow.value
        val indexes = selectedItemIndexes(
            state = state,
            preservingListItemsSelectionOrder = sharingSettings.preservingListItemsSelectionOrder,
        )
        // Indexes that no longer exist in items are dropped.
        val items = indexes.mapNotNull { state.items.getOrNull(it) }
        return items.map { item ->
            val verseText = itemVerseHtmlText(item).trim()
            val bookShortName = item.bookShortName
            // The long book name comes from bookInfos. A missing or blank title falls back to the
            // short name, for example before loadBookInfos has finished.
            val bookLongName = state.bookInfos.firstOrNull { it.bookNumber == item.bookNumber }?.title
                ?.ifBlank { item.bookShortName }
                ?: item.bookShortName
            // Text containing Hebrew is formatted right to left. The quote rules come from the
            // module info and default to false while it is not loaded.
            val versesInfoFormatter = BibleVersesInfoFormatter(
                bookAbbreviation = bookShortName,
                bookName = bookLongName,
                moduleAbbreviation = state.bibleModuleAbbreviation,
                rightToLeftWriting = VersesSharingCopyTextProcessor.containsHebrew(verseText),
                leftDoubleQuoteIsClosing = bibleModuleInfo?.leftDoubleQuoteIsClosingForBook(item.bookNumber) == true,
                leftGuillemetOnTheRight = bibleModuleInfo?.leftGuillemetOnTheRightForBook(item.bookNumber) == true,
            )
            versesInfoFormatter.makeSingleVerseInfo(
                bookNumber = item.bookNumber,
                chapterNumber = item.chapterNumber,
                verseNumber = item.verseNumber,
                verseText = verseText,
                settings = sharingSettings,
            )
        }
    }

    /**
     * Uses the settings adjusted for the copy and share dialog preview.
     */
    fun sharePreviewText(
        settings: VersesSharingSettings,
    ): String =
        selectedItemsText(settings.forCopyShareDialogPreview())

    /**
     * Preferences synced through events take priority over those derived from profilePrefs; the
     * action picks the copy or share settings.
     */
    private fun activeSharingSettings(
        action: VersesSharingAction,
    ): VersesSharingSettings =
        (versesSharingPreferences ?: VersesSharingPreferences.fromProfilePrefs(
            content = profilePrefs,
        )).activeSettings(action)

    private fun copySelectedItems(
        sharingSettings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.COPY),
    ) {
        val copyText = VersesSharingCopyTextProcessor.prepareCopyText(
            versesInfos = selectedItemsVersesInfos(sharingSettings),
            settings = sharingSettings,
        )
        // Nothing is written to the clipboard when the text is blank, such as when there are no
        // items.
        if (copyText.plainText.isBlank()) return
        clipboard.copyText(
            plainText = copyText.plainText,
            htmlText = copyText.htmlText,
        )
    }

    private fun shareSelectedItems(
        sharingSettings: VersesSharingSettings = activeSharingSettings(VersesSharingAction.SHARE),
    ) {
        // With autoCopyVerses, the same settings are used for the clipboard copy before sharing.
        if (sharingSettings.autoCopyVerses) copySelectedItems(sharingSettings)
        val shareText = selectedItemsText(sharingSettings)
        if (shareText.isBlank()) return
        textShare.shareText(text = shareText, subject = shareSubject)
    }

    private fun shareSettingsApplied(preferences: VersesSharingPreferences) {
        // Stored locally, reported to the host, then used at once to share the current selection.
        versesSharingPreferences = preferences
        commandsChannel.trySend(StrongNumberUsageUiCommand.VersesSharingPreferencesChanged(
            preferences = preferences,
            action = VersesSharingAction.SHARE,
        ))
        stateFlow.update { it.copy(showShareSettings = false) }
        shareSelectedItems(preferences.activeSettings(VersesSharingAction.SHARE))
    }

    private fun topicEdited(topic: String) {
        // An input that yields no canonical topic only closes the editor.
        val canonical = StrongNumberUsageQuery.canonicalTopicsString(topic)
        if (canonical.isEmpty()) {
            stateFlow.update { it.copy(showTopicEditor = false) }
            return
        }
        topicHistory.pushTopic(canonical)
        goToTopic(canonical, closeTopicEditor = true)
    }

    private fun navigateLexicon(topic: String?) {
        // Null or blank means navigation had nowhere to go; nothing changes.
        if (topic.isNullOrBlank()) return
        goToTopic(topic, closeTopicEditor = false)
    }

    /**
     * Ignores blank input. Otherwise it remembers the choice as lastStrongNumberLexicon, shows it
     * in state and reloads the article.
     */
    fun selectLexiconModule(abbreviation: String) {
        val trimmed = abbreviation.trim()
        if (trimmed.isEmpty()) return
        updateProfile { it.selectLexiconModuleWithName(trimmed) }
        stateFlow.update { it.copy(lexiconModuleAbbreviation = trimmed) }
        loadLexiconArticle()
    }

    private fun togglePreferredLexiconModule() {
        val abbreviation = stateFlow.value.lexiconModuleAbbreviation.trim()
        if (abbreviation.isEmpty()) return
        val currentPreferred = profilePrefs.dictionary.currentLexiconAbbreviation.trim()
        // Example: preferred "ABC" and shown "abc" clears the preference to an empty string; any
        // other shown lexicon becomes the preferred one. The shown lexicon is remembered either
        // way.
        val nextPreferred = if (currentPreferred.equals(abbreviation, ignoreCase = true)) "" else abbreviation
        updateProfile {
            it.copy(
                dictionary = it.dictionary.copy(
                    currentLexiconAbbreviation = nextPreferred,
                    strongUsage = it.dictionary.strongUsage.copy(lastStrongNumberLexicon = abbreviation),
                ),
            )
        }
        loadLexiconArticle()
    }

    private fun lexiconHyperlinkClicked(href: String) {
        // Header links for choosing or preferring a lexicon are handled before general link
        // resolution.
        if (DictionaryTopicAbbreviationHeaderHtml.isCurrentDictionarySelectionHref(href)) {
            openLexiconModuleMenu()
            return
        }
        if (DictionaryTopicAbbreviationHeaderHtml.isPreferredDictionaryHref(href)) {
            togglePreferredLexiconModule()
            return
        }
        val action = resolveHtmlContentHyperlinkAction(href)
        // Only dictionary and Strong usage links lead to a new topic; every other action is
        // ignored. The target is canonicalised, and an empty result is ignored.
        val topicString = when (action) {
            is HtmlContentHyperlinkAction.OpenDictionary -> action.topic
            is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> action.strongNumber
            else -> return
        }.let(StrongNumberUsageQuery::canonicalTopicsString)
        if (topicString.isEmpty()) return
        val isStrongUsageLink = action is HtmlContentHyperlinkAction.OpenStrongNumberUsage
        // A Strong usage link to the topic already shown opens the topic editor instead of
        // reloading the same topic.
        if (
            isStrongUsageLink &&
            primaryTopicOf(topicString).equals(
                primaryTopicOf(stateFlow.value.strongTopic),
                ignoreCase = true,
            )
        ) {
            stateFlow.update { it.copy(showTopicEditor = true) }
            return
        }
        topicHistory.pushTopic(topicString)
        goToTopic(topicString, closeTopicEditor = false)
    }

    /**
     * Shared by topic editing, history navigation and lexicon links. It records the topic in the
     * profile, resets per-topic state, then reloads the article and reruns the search.
     */
    private fun goToTopic(canonicalTopics: String, closeTopicEditor: Boolean) {
        updateProfile { prefs ->
            topicHistory.pushTopic(canonicalTopics)
            prefs.goToTopicWithHistory(canonicalTopics)
        }
        // The old article and selection belong to the previous topic, so they are cleared; the
        // editor closes only when asked.
        stateFlow.update { it.copy(
            strongTopic = canonicalTopics,
            lexiconDocumentHtml = "",
            selectedIndexes = emptySet(),
            showTopicEditor = if (closeTopicEditor) false else it.showTopicEditor,
        ).withTopicHistory() }
        // Runs after the state update because both loaders read strongTopic from stateFlow.
        loadLexiconArticle()
        search()
    }

    /**
     * Copies the history's position and its back and forward availability into state. It must run
     * after the history changes, or the flags go stale.
     */
    private fun StrongNumberUsageState.withTopicHistory(): StrongNumberUsageState =
        copy(
            canNavigateLexiconBack = topicHistory.isNavigationBackPossible(),
            canNavigateLexiconForward = topicHistory.isNavigationForwardPossible(),
            lexiconHistory = topicHistory.topics,
            lexiconHistoryIndex = topicHistory.currentIndex,
        )

    private fun openLexiconModuleMenu() {
        // The lexicon list is loaded once and then reused; a list that came back empty is loaded
        // again on the next open.
        if (stateFlow.value.lexiconModules.isNotEmpty()) {
            stateFlow.update { it.copy(showLexiconModuleMenu = true) }
            return
        }

        scope.launch {
            val lexiconItems = withContext(dispatcherProvider.io) {
                loadLexiconModules()
            }

            stateFlow.update {
                it.copy(
                    lexiconModules = lexiconItems,
                    showLexiconModuleMenu = true,
                )
            }
        }
    }

    private fun openOtherTranslations() {
        val currentState = stateFlow.value
        // Selected items in list order. With nothing selected, no command is sent.
        val selectedItems = currentState.selectedIndexes
            .sorted()
            .mapNotNull { currentState.items.getOrNull(it) }
        if (selectedItems.isEmpty()) {
            return
        }

        val destinationBibleModuleAbbreviation = currentState.bibleModuleAbbreviation
        // The first selected item decides the book for the request.
        val selectedParagraphStructure = selectedItems.first()
        val bookNumbers = selectedItems.map { it.bookNumber }.toSet()
        val bibleReferences = selectedItems.map {
            it.reference.copy(moduleAbbreviation = destinationBibleModuleAbbreviation)
        }
        // Only verses from that book go into the verse selection, each with an empty word set.
        val requestedVerses = selectedItems
            .filter { it.bookNumber == selectedParagraphStructure.bookNumber }
            .associate { BibleChapterVerse(it.chapterNumber, it.verseNumber) to emptySet<Int>() }
            .let(::BibleVerseSelection)
        val selectedBookInfo = currentState.bookInfos.firstOrNull { it.bookNumber == selectedParagraphStructure.bookNumber }

        // versePositions carries every selected reference only when the selection spans more than
        // one book; otherwise it is empty. For example, items from books 40 and 43 fill it with
        // all references, while the verse selection holds only the book 40 verses.
        commandsChannel.trySend(
            StrongNumberUsageUiCommand.OpenVersesInDifferentModules(
                request = VersesInDifferentModulesRequest(
                    windowId = "",
                    moduleAbbreviation = destinationBibleModuleAbbreviation,
                    bookNumber = selectedParagraphStructure.bookNumber,
                    bookAbbreviation = selectedParagraphStructure.bookShortName.ifBlank {
                        selectedBookInfo?.abbreviation.orEmpty()
                    },
                    bookTitle = selectedBookInfo?.title?.takeIf(String::isNotBlank)
                        ?: selectedParagraphStructure.bookShortName,
                    verseSelection = requestedVerses,
                    selectingIndividualWords = false,
                    versePositions = bibleReferences.takeIf { bookNumbers.size > 1 }.orEmpty(),
                ),
            ),
        )
    }

    internal fun updateProfile(transform: (ProfilePrefs) -> ProfilePrefs) {
        // Only a changed profile is stored and announced, so a transform that changes nothing
        // sends no UpdateProfileContent command.
        val nextProfilePrefs = transform(profilePrefs)
        if (nextProfilePrefs == profilePrefs) return

        profilePrefs = nextProfilePrefs
        commandsChannel.trySend(StrongNumberUsageUiCommand.UpdateProfileContent(nextProfilePrefs))
    }

    fun clear() {
        // Once the scope is cancelled, later launches are cancelled at once, so the instance
        // cannot be used again.
        close()
        scope.cancel()
    }

    private fun clearStrongUsageTopicHistory(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(entryHistory = emptyList()),
            ),
        )

    private fun withStrongUsageByAnd(
        event: StrongNumberUsageUiEvent.StrongNumberUsageByAndChanged,
        prefs: ProfilePrefs,
    ): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(byAnd = event.byAnd),
            ),
        )

    /**
     * Each toggle helper flips one boolean in strongUsage, leaves the rest of the profile as it
     * is, and is passed to updateOptions from onEvent.
     */
    private fun toggleShowingSingleWords(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    showingSingleWords = !prefs.dictionary.strongUsage.showingSingleWords,
                ),
            ),
        )

    // Switching morphology on or off also drops the morphology filter.
    private fun toggleUsingMorphology(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    usingMorphology = !prefs.dictionary.strongUsage.usingMorphology,
                ),
            ),
        )

    private fun toggleSortingSummaryAlphabetically(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    sortingSummaryAlphabetically = !prefs.dictionary.strongUsage.sortingSummaryAlphabetically,
                ),
            ),
        )

    private fun toggleSortingSummaryByMorphologyFirst(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    sortingSummaryByMorphologyFirst = !prefs.dictionary.strongUsage.sortingSummaryByMorphologyFirst,
                ),
            ),
        )

    private fun toggleSummaryInColumn(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    summaryInColumn = !prefs.dictionary.strongUsage.summaryInColumn,
                ),
            ),
        )

    private fun toggleCopyWithStrongNumbers(prefs: ProfilePrefs): ProfilePrefs =
        prefs.copy(
            dictionary = prefs.dictionary.copy(
                strongUsage = prefs.dictionary.strongUsage.copy(
                    copyWithStrongNumbers = !prefs.dictionary.strongUsage.copyWithStrongNumbers,
                ),
            ),
        )

    private fun ProfilePrefs.onEventToggleExplanations() =
        copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    showingExplanations = !dictionary.strongUsage.showingExplanations,
                ),
            ),
        )

    private fun ProfilePrefs.selectModuleWithNumber(
        trimmed: String,
    ) =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(bibleModuleAbbreviation = trimmed)),
        )

    private fun ProfilePrefs.applyBookSetEvent(
        event: StrongNumberUsageUiEvent.BookSetApplied,
    ) =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(bookSet = event.selection)),
            bookSets = bookSets.copy(customBookSets = event.customBookSets),
        )

    private fun ProfilePrefs.summaryHyperlinkClickedStripped() =
        copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    lastStrongNumberWithMorphology = if (dictionary.strongUsage.usingMorphology) {
                        dictionary.strongUsage.lastStrongNumberWithMorphology.substringBefore(",")
                    } else {
                        dictionary.strongUsage.lastStrongNumberWithMorphology
                    },
                ),
            ),
        )

    private fun ProfilePrefs.summaryHyperlinkClicked(
        payload: String?,
        morphology: String?,
    ): ProfilePrefs {
        // Morphology is only appended when morphology is in use; otherwise the stored value is kept as is.
        val last =
            if (dictionary.strongUsage.usingMorphology) {
                val currentWithMorphology = dictionary.strongUsage.lastStrongNumberWithMorphology
                    .substringBefore(",")
                    .ifBlank { primaryTopicOf(stateFlow.value.strongTopic) }
                if (morphology == null) {
                    currentWithMorphology
                } else {
                    "$currentWithMorphology,$morphology"
                }
            } else {
                dictionary.strongUsage.lastStrongNumberWithMorphology
            }
        return copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    lastStrongNumberWithMorphology = last,
                    lastSummaryItem = payload,
                ),
            ),
        )
    }

    private fun ProfilePrefs.toggleSummary(
        showing: Boolean,
    ): ProfilePrefs =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(showingSummary = showing)),
        )

    private fun ProfilePrefs.changeCopyingOnClickPreference(
        copyingOnClick: Boolean?,
    ) =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(copyingOnClick = copyingOnClick)),
        )

    private fun ProfilePrefs.selectLexiconModuleWithName(
        trimmed: String,
    ): ProfilePrefs =
        copy(
            dictionary = dictionary.copy(strongUsage = dictionary.strongUsage.copy(lastStrongNumberLexicon = trimmed)),
        )

    private fun ProfilePrefs.togglePreferredLexiconModuleValue(
        nextPreferred: String,
    ): ProfilePrefs =
        copy(dictionary = dictionary.copy(currentLexiconAbbreviation = nextPreferred))

    /**
     * Stores the primary topic, without morphology, as lastStrongNumberWithMorphology and adds the
     * topics to entryHistory through StrongNumberEntryHistory.remembering.
     */
    private fun ProfilePrefs.goToTopicWithHistory(
        canonicalTopics: String,
    ): ProfilePrefs =
        copy(
            dictionary = dictionary.copy(
                strongUsage = dictionary.strongUsage.copy(
                    lastStrongNumberWithMorphology = primaryTopicOf(canonicalTopics),
                    entryHistory = StrongNumberEntryHistory.remembering(
                        savedEntries = dictionary.strongUsage.entryHistory,
                        topics = canonicalTopics,
                    ),
                ),
            ),
        )

    companion object {
        /**
         * Picks the lexicon for this entry: the one remembered for the last Strong's number, else the current
         * lexicon, else the one the selector picks from the configured replacement lexicon and the candidates.
         */
        internal suspend fun chooseLexicon(
            profile: ProfilePrefs,
            uiLanguageCode: String,
            candidates: suspend () -> List<StrongReplacementLexicon>,
        ): String? {
            // Example: an empty lastStrongNumberLexicon with currentLexiconAbbreviation "ABC"
            // returns "ABC". Only when both are blank is candidates called and the selector
            // consulted.
            val remembered = profile.dictionary.strongUsage.lastStrongNumberLexicon.trim()
                .ifBlank { profile.dictionary.currentLexiconAbbreviation.trim() }
            if (remembered.isNotEmpty()) return remembered
            return StrongReplacementLexiconSelector.choose(
                storedAbbreviation = profile.bible.strongShowing.replacementLexiconAbbreviation,
                candidates = candidates(),
                uiLanguageCode = uiLanguageCode,
            )
        }
    }
}


/**
 * Pairs the processed items with the summary their processing filled; processFetchedRows returns
 * it.
 */
data class StrongNumberUsageSearchResult(
    val items: List<StrongNumberUsageItem>,
    val summary: StrongNumberUsageSummaryData,
)
