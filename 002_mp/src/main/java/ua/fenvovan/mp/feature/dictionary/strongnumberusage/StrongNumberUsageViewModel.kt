package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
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

/**
 * The default scope pairs a SupervisorJob with the main dispatcher, so one failing child coroutine
 * does not cancel the scope or its siblings. The logger, abbreviation resolver and lexicon
 * selector may be null.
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
     * Starts from the default state. Only this class writes it, and observers get the read-only
     * view below.
     */
    private val stateFlow: MutableStateFlow<StrongNumberUsageState> = MutableStateFlow(StrongNumberUsageState())
    /**
     * A new collector receives the latest value at once, and an update equal to the current value
     * is not emitted again.
     */
    public val state: StateFlow<StrongNumberUsageState> = stateFlow.asStateFlow()

    /**
     * Buffered channel: a send suspends only once the buffer is full, so commands sent while
     * nobody collects wait instead of being dropped.
     */
    private val commandsChannel: Channel<StrongNumberUsageUiCommand> = Channel(Channel.BUFFERED)

    /** One-shot UI commands. */
    public val commands: Flow<StrongNumberUsageUiCommand> = commandsChannel.receiveAsFlow()

    /** The in-flight search job. */
    internal var searchJob: Job? = null
    private var bookInfosJob: Job? = null

    /** The resolved main Bible translation; `null` until it is resolved. */
    private var bibleModuleInfo: BibleModuleInfo? = null
    private var openJob: Job? = null
    private var lexiconJob: Job? = null


    /** The resolved profile display prefs. */
    internal var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /** The active Bible reference. */
    private var currentBibleReference: BibleReference? = null


    /** Resolved reader appearance; `null` until it is resolved. */
    private var appearance: StrongNumberUsageAppearance? = null

    /** The per-word summary retained alongside the rendered results. */
    private var lastSummary: Map<String, Map<String, StrongNumberUsageWordInfo>>? = null

    /** The raw usage rows behind the rendered results. */
    private var lastFetchedRows: List<StrongNumberUsageVerseRow>? = null

    /** In-memory search history. */
    private val topicHistory: StrongNumberUsageTopicHistory = StrongNumberUsageTopicHistory()

    private var shareSubject: String = ""

    private var versesSharingPreferences: VersesSharingPreferences? = null

    /** Preallocated scratch for copying text. */
    private val copyTextScratch: StrongNumberUsageHighlight.Scratch = StrongNumberUsageHighlight.Scratch(512)
}
