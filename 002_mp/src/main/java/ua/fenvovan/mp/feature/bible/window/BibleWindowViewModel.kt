/*
 * Builds the logic for one Bible reading window. It creates a single BibleWindowStateStore and a
 * set of feature controllers. Each controller gets that same store, and most also get the shared
 * synced settings and this view model, so all of them read and update one BibleWindowState flow
 * and launch work in one scope. UI events enter through onEvent, which forwards each event to one
 * controller method; ScrollReferenceChanged is the only event that feeds two. The UI reads state
 * as a read-only flow, and it reads TTS engine and voice facts straight from the TTS controller.
 * bindAppearanceStyle writes into the shared settings, closeBalloonsForNavigation clears open
 * balloons before a jump, and close cancels pending jobs, stops owned TTS, clears the remark hold
 * and releases the retained read session before it cancels the scope.
 */
package ua.fenvovan.mp.feature.bible.window

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.common.port.UnknownProcessMemoryMonitor
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.markup.NoOpBibleMarkupRepository
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProviderFactory
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePinNumbering
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextLoader
import ua.fenvovan.mp.feature.bible.window.actionmode.BibleWindowActionModeController
import ua.fenvovan.mp.feature.bible.window.annotation.BibleWindowAnnotationController
import ua.fenvovan.mp.feature.bible.window.commentary.BibleWindowCommentaryController
import ua.fenvovan.mp.feature.bible.window.crossreference.BibleWindowCrossReferenceController
import ua.fenvovan.mp.feature.bible.window.dictionary.BibleWindowDictionaryCatalogLookup
import ua.fenvovan.mp.feature.bible.window.dictionary.BibleWindowDictionaryLookupController
import ua.fenvovan.mp.feature.bible.window.dictionary.BibleWindowDictionaryTopicController
import ua.fenvovan.mp.feature.bible.window.dictionary.BibleWindowDualDictionaryLookupController
import ua.fenvovan.mp.feature.bible.window.find.BibleWindowFindInBookController
import ua.fenvovan.mp.feature.bible.window.footnote.BibleWindowFootnoteController
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowContentLoader
import ua.fenvovan.mp.feature.bible.window.loading.BibleWindowMemoryWatch
import ua.fenvovan.mp.feature.bible.window.markup.BibleWindowMarkupController
import ua.fenvovan.mp.feature.bible.window.markup.BibleWindowRemarkController
import ua.fenvovan.mp.feature.bible.window.module.BibleWindowModuleSessionController
import ua.fenvovan.mp.feature.bible.window.request.BibleWindowRequestController
import ua.fenvovan.mp.feature.bible.window.sharing.BibleWindowVersesSharingController
import ua.fenvovan.mp.feature.bible.window.subheading.BibleWindowSubheadingController
import ua.fenvovan.mp.feature.bible.window.tts.BibleWindowTtsController
import ua.fenvovan.mp.feature.bible.window.tts.BibleWindowTtsQueueBuilder
import ua.fenvovan.mp.feature.bible.window.tts.BibleWindowWordPronunciationController
import ua.fenvovan.mp.feature.bible.window.tts.BibleWindowWordPronunciationPlaceController
import ua.fenvovan.mp.feature.bible.window.word.BibleWindowWordActivationController
import ua.fenvovan.mp.feature.commentary.CommentariesInBibleTextLoader
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesBalloonVerseTextLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextLoader
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader

/**
 * A reading window's UI-facing logic. It holds no Compose state and no
 * Android types. The work is split into controllers that all share one
 * [BibleWindowStateStore], which owns the window's [BibleWindowState] flow
 * and the window-scoped CoroutineScope; [onEvent] routes each UI event to
 * the controller that owns it.
 */
class BibleWindowViewModel(
    private val bibleModuleTextRepository: BibleModuleTextRepository,
    private val bibleMarkupRepository: BibleMarkupRepository = NoOpBibleMarkupRepository,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger,
    private val gatherSelectedVersesUseCase: GatherSelectedVersesUseCase = GatherSelectedVersesUseCase(),
    private val clipboard: Clipboard = NoOpClipboard,
    private val textShare: TextShare = NoOpTextShare,
    private val highlightDurationMillis: Long = 350L,
    private val shownFeaturesDebounceMillis: Long = SHOWN_FEATURES_DEBOUNCE_MILLIS,
    private val firstLoadSettleMillis: Long = 0L,
    private val currentMarkupRemarkTimestamp: () -> String? = { null },
    private val formatRemarkTimestamp: (String?) -> String = { it.orEmpty() },
    private val ensureVersificationPrepared: suspend (String) -> Unit = { },
    private val toNativeLoadReference: (String, BibleReference) -> BibleReferenceNative = { module, reference ->
        // Default: identity conversion of the reference moved into the given module.
        CurrentVersification.identity().toNative(reference.copy(moduleAbbreviation = module), null)
    },
    /** Maps a module's (book, chapter, verse) to the current chapter and
     * verse; identity by default. */
    private val toCurrentChapterVerse: (String, Int, Int, Int) -> BibleChapterVerse =
        { _, _, chapterNumber, verseNumber -> BibleChapterVerse(chapterNumber, verseNumber) },
    private val syncStatus: Flow<SyncStatus> = MutableStateFlow(SyncStatus.LocalOnly),
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val ensurePositionStructurePrepared: (String, Int) -> Unit = { _, _ -> },
    private val retainBibleModuleReadSession: suspend (String) -> Boolean = { false },
    private val releaseBibleModuleReadSession: (String) -> Unit = { },
    // Optional loaders for in-text features; null by default.
    private val crossReferencesInBibleTextLoader: CrossReferencesInBibleTextLoader? = null,
    private val annotationsInBibleTextLoader: AnnotationsInBibleTextLoader? = null,
    private val crossReferencesBalloonVerseTextLoader: CrossReferencesBalloonVerseTextLoader? = null,
    private val commentariesInBibleTextLoader: CommentariesInBibleTextLoader? = null,
    private val commentaryWindowLoader: CommentaryWindowLoader? = null,
    private val commentaryHtmlBaseUrl: String? = null,
    private val subheadingsLoader: SubheadingsLoader? = null,
    // Optional dictionary and module catalog access; null by default.
    private val dictionaryRepository: DictionaryRepository? = null,
    private val dictionaryLookupRepository: DictionaryLookupRepository? = null,
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator? = null,
    private val moduleCatalogRepository: ModuleCatalogRepository? = null,
    private val compositeBibleModules: CompositeBibleModules = CompositeBibleModules(),
    private val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory? = null,
    /** Versification id of a module; null by default. */
    private val currentVersificationId: (String) -> String? = { null },
    private val processMemoryMonitor: ProcessMemoryMonitor = UnknownProcessMemoryMonitor,
    private val ttsSession: TtsSession = TtsSession(dispatcherProvider = dispatcherProvider),
    private val pronunciationLexiconRepository: PronunciationLexiconRepository? = null,
    private val languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
    private val pronunciationPinNumbering: PronunciationVersePinNumbering = PronunciationVersePinNumbering.identity,
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences? = null,
    private val speechSynthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
    private val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
) {
    /** Owns the window state flow and the window-scoped coroutine scope. */
    private val store = BibleWindowStateStore(
        this,
        bibleMarkupRepository,
        dispatcherProvider,
        logger,
        highlightDurationMillis,
        toCurrentChapterVerse,
        ttsDeviceVoicePreferences,
    )

    /** Settings shared by the controllers, such as the appearance bound in
     * [bindAppearanceStyle]. */
    private val syncedSettings = BibleWindowSyncedSettings()

    /** Displayed-module read session and module restore. */
    internal val moduleSession = BibleWindowModuleSessionController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        bibleModuleTextRepository = bibleModuleTextRepository,
        bibleMarkupRepository = bibleMarkupRepository,
        dispatcherProvider = dispatcherProvider,
        logger = logger,
        toNativeLoadReference = toNativeLoadReference,
        syncStatus = syncStatus,
        retainBibleModuleReadSession = retainBibleModuleReadSession,
        releaseBibleModuleReadSession = releaseBibleModuleReadSession,
    )

    /** Chapter content loading, reloads and shown-feature changes. */
    internal val contentLoader = BibleWindowContentLoader(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        bibleModuleTextRepository = bibleModuleTextRepository,
        bibleMarkupRepository = bibleMarkupRepository,
        dispatcherProvider = dispatcherProvider,
        logger = logger,
        shownFeaturesDebounceMillis = shownFeaturesDebounceMillis,
        firstLoadSettleMillis = firstLoadSettleMillis,
        ensureVersificationPrepared = ensureVersificationPrepared,
        toNativeLoadReference = toNativeLoadReference,
        syncStatus = syncStatus,
        ensurePositionStructurePrepared = ensurePositionStructurePrepared,
        subheadingsLoader = subheadingsLoader,
        strongNumberReplacementProviderFactory = strongNumberReplacementProviderFactory,
        processMemoryMonitor = processMemoryMonitor,
    )

    /** In-text cross-references and their balloon verse text. */
    internal val crossReferences = BibleWindowCrossReferenceController(
        store = store,
        viewModel = this,
        logger = logger,
        toNativeLoadReference = toNativeLoadReference,
        toCurrentChapterVerse = toCurrentChapterVerse,
        crossReferencesInBibleTextLoader = crossReferencesInBibleTextLoader,
        crossReferencesBalloonVerseTextLoader = crossReferencesBalloonVerseTextLoader,
    )

    /** Annotation gutter and annotation lists. */
    internal val annotations = BibleWindowAnnotationController(
        store = store,
        viewModel = this,
        logger = logger,
        toNativeLoadReference = toNativeLoadReference,
        annotationsInBibleTextLoader = annotationsInBibleTextLoader,
        currentVersificationId = currentVersificationId,
    )

    /** In-text commentaries and the commentary window. */
    internal val commentaries = BibleWindowCommentaryController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        logger = logger,
        toNativeLoadReference = toNativeLoadReference,
        toCurrentChapterVerse = toCurrentChapterVerse,
        commentariesInBibleTextLoader = commentariesInBibleTextLoader,
        commentaryWindowLoader = commentaryWindowLoader,
    )

    /** In-text subheadings. */
    internal val subheadings = BibleWindowSubheadingController(
        store = store,
        viewModel = this,
        logger = logger,
        toNativeLoadReference = toNativeLoadReference,
        subheadingsLoader = subheadingsLoader,
    )

    /** Find in book and the content width adjusters. */
    internal val find = BibleWindowFindInBookController(
        store = store,
        viewModel = this,
        processMemoryMonitor = processMemoryMonitor,
    )

    /** Word taps, balloon usage and word actions. */
    internal val wordActivation = BibleWindowWordActivationController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        logger = logger,
        clipboard = clipboard,
    )

    /** Dictionary lookup from the text. */
    internal val dictionaryLookup = BibleWindowDictionaryLookupController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        dispatcherProvider = dispatcherProvider,
        dictionaryRepository = dictionaryRepository,
    )

    /** Dual dictionary lookup. */
    internal val dualLookup = BibleWindowDualDictionaryLookupController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
    )

    /** Dictionary lookups across the module catalog. */
    internal val catalogLookup = BibleWindowDictionaryCatalogLookup(
        store = store,
        syncedSettings = syncedSettings,
        bibleModuleTextRepository = bibleModuleTextRepository,
        dispatcherProvider = dispatcherProvider,
        dictionaryRepository = dictionaryRepository,
        dictionaryLookupRepository = dictionaryLookupRepository,
        dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
        moduleCatalogRepository = moduleCatalogRepository,
        compositeBibleModules = compositeBibleModules,
    )

    /** Dictionary topic navigation and its miss message. */
    internal val dictionaryTopics = BibleWindowDictionaryTopicController(
        store = store,
        viewModel = this,
        dispatcherProvider = dispatcherProvider,
        logger = logger,
        dictionaryRepository = dictionaryRepository,
        dictionaryLookupRepository = dictionaryLookupRepository,
        dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
        moduleCatalogRepository = moduleCatalogRepository,
        compositeBibleModules = compositeBibleModules,
    )

    /** Action mode: verse and word selection and its buttons. */
    internal val actionMode = BibleWindowActionModeController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        logger = logger,
        toCurrentChapterVerse = toCurrentChapterVerse,
        toNativeLoadReference = toNativeLoadReference,
    )

    /** Highlight and underline markup tools. */
    internal val markup = BibleWindowMarkupController(
        store = store,
        bibleMarkupRepository = bibleMarkupRepository,
        dispatcherProvider = dispatcherProvider,
    )

    /** Remark editor. */
    internal val remarks = BibleWindowRemarkController(
        store = store,
        viewModel = this,
        currentMarkupRemarkTimestamp = currentMarkupRemarkTimestamp,
        formatRemarkTimestamp = formatRemarkTimestamp,
        syncApplyGate = syncApplyGate,
    )

    /** Sharing and copying selected verses, and module defect reports. */
    internal val sharing = BibleWindowVersesSharingController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        gatherSelectedVersesUseCase = gatherSelectedVersesUseCase,
        clipboard = clipboard,
        textShare = textShare,
        toCurrentChapterVerse = toCurrentChapterVerse,
    )

    /** Footnote viewer and footnote hyperlinks. */
    internal val footnotes = BibleWindowFootnoteController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        toNativeLoadReference = toNativeLoadReference,
        toCurrentChapterVerse = toCurrentChapterVerse,
    )

    /** Module requests and the reading place prompt and picker. */
    internal val requests = BibleWindowRequestController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        toNativeLoadReference = toNativeLoadReference,
        moduleCatalogRepository = moduleCatalogRepository,
        compositeBibleModules = compositeBibleModules,
        currentVersificationId = currentVersificationId,
    )

    /** Bible text-to-speech: engine, voice, language, rate and auto-off. */
    internal val tts = BibleWindowTtsController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        dispatcherProvider = dispatcherProvider,
        logger = logger,
        moduleCatalogRepository = moduleCatalogRepository,
        compositeBibleModules = compositeBibleModules,
        ttsSession = ttsSession,
        ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
        speechSynthesizer = speechSynthesizer,
        systemLocaleProvider = systemLocaleProvider,
    )

    /** Builds the text-to-speech queue. */
    internal val ttsQueue = BibleWindowTtsQueueBuilder(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        bibleModuleTextRepository = bibleModuleTextRepository,
        logger = logger,
        ttsSession = ttsSession,
    )

    /** Place (book, chapter, verse, occurrence) bound to a word pronunciation. */
    internal val wordPronunciationPlace = BibleWindowWordPronunciationPlaceController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        bibleModuleTextRepository = bibleModuleTextRepository,
        toNativeLoadReference = toNativeLoadReference,
        subheadingsLoader = subheadingsLoader,
        ttsSession = ttsSession,
        pronunciationPinNumbering = pronunciationPinNumbering,
    )

    /** Word pronunciation editor. */
    internal val wordPronunciation = BibleWindowWordPronunciationController(
        store = store,
        syncedSettings = syncedSettings,
        viewModel = this,
        toNativeLoadReference = toNativeLoadReference,
        ttsSession = ttsSession,
        pronunciationLexiconRepository = pronunciationLexiconRepository,
        languageDisplayNameProvider = languageDisplayNameProvider,
        pronunciationPinNumbering = pronunciationPinNumbering,
    )

    /** Process memory watch. */
    internal val memoryWatch = BibleWindowMemoryWatch(
        store = store,
        logger = logger,
        processMemoryMonitor = processMemoryMonitor,
    )

    /** The window-scoped coroutine scope — owned by [store]. */
    private val scope = store.scope

    // The store's mutable flow. It is kept private, and the UI gets only the read-only view below.
    // This class updates it directly in closeBalloonsForNavigation, and the controllers reach it
    // through the store they share, so every writer changes the same single state value.
    private val stateFlow = store.stateFlow

    /** Live state flow mirrored to the UI. */
    val state: StateFlow<BibleWindowState> = stateFlow.asStateFlow()

    /** Whether the TTS engine and voice can be chosen. */
    val ttsShowEngineSelection: Boolean get() = tts.ttsEngineVoicePickerController.supportsEngineSelection
    // Like ttsShowEngineSelection, this is a getter rather than a stored value. Each read asks the
    // picker controller again, so the answer follows that controller's current support flags
    // instead of a value captured when the view model was built.
    val ttsShowVoiceSelection: Boolean get() = tts.ttsEngineVoicePickerController.supportsVoiceSelection

    /** Display name of the TTS engine. */
    fun ttsEngineName(defaultEngineLabel: String): String =
        tts.ttsEngineVoicePickerController.engineName(defaultEngineLabel)

    /** Display name of the TTS voice. */
    fun ttsVoiceName(defaultVoiceLabel: String): String =
        tts.ttsEngineVoicePickerController.voiceName(defaultVoiceLabel)

    /** Routes a view event to the controller that owns it. */
    fun onEvent(event: BibleWindowUiEvent) {
        // Events written without `is` are singleton objects, matched by equality, and they carry
        // no data. Events written with `is` are typed cases, and the branch passes either the
        // whole event or the fields it needs. Each event type appears once, so only one branch
        // runs per event, and the order of branches does not matter.
        when (event) {
            is BibleWindowUiEvent.Load -> contentLoader.load(event)
            is BibleWindowUiEvent.WorkspaceActivationChanged -> contentLoader.onWorkspaceActivationChanged(event.active)
            is BibleWindowUiEvent.PrioritizeChapterRetrieval -> contentLoader.onPrioritizeChapterRetrieval(event)
            is BibleWindowUiEvent.WordActivated -> wordActivation.onWordActivated(event)
            is BibleWindowUiEvent.QueueShownFeaturesChange -> contentLoader.queueShownFeaturesChange(event)
            // ReloadContent carries no data and calls the loader's reload directly.
            // QueueShownFeaturesChange goes to a separate loader method, and the content loader
            // was given shownFeaturesDebounceMillis for its shown-features changes.
            BibleWindowUiEvent.ReloadContent -> contentLoader.reloadContent()
            is BibleWindowUiEvent.SyncBibleTapAndWordActions -> wordActivation.syncBibleTapAndWordActions(event)
            is BibleWindowUiEvent.SyncBalloonUsage -> wordActivation.syncBalloonUsage(event)
            is BibleWindowUiEvent.SyncStrongNumberDisplay -> contentLoader.syncStrongNumberDisplay(event)
            is BibleWindowUiEvent.ResolveLazyDictionaryFace -> dictionaryLookup.resolveLazyDictionaryFace(event)
            // The event name and the method name differ. AwaitWordFormsLookup calls
            // awaitWordFormsThenRevealDictionaryFace on the dictionary lookup controller, not on
            // the topic controller below.
            BibleWindowUiEvent.AwaitWordFormsLookup -> dictionaryLookup.awaitWordFormsThenRevealDictionaryFace()
            // This is one of several ClearPending events. Each one is sent to the controller that
            // owns that pending item, here the dictionary topic controller for its miss message,
            // so this class never touches those fields itself.
            BibleWindowUiEvent.ClearPendingDictionaryTopicMissMessage -> dictionaryTopics.clearPendingDictionaryTopicMissMessage()
            is BibleWindowUiEvent.RepeatLastDictionaryLookup -> dictionaryLookup.repeatLastDictionaryLookup(event)
            is BibleWindowUiEvent.SwitchDictionaryLookupFace -> dictionaryLookup.switchDictionaryLookupFace(event)
            is BibleWindowUiEvent.LookupDictionaryTopicFromHyperlink -> dictionaryLookup.lookupDictionaryTopicFromHyperlink(event)
            is BibleWindowUiEvent.ReadingPlacePrefsSynced -> requests.onReadingPlacePrefsSynced(event)
            // The prompt and the picker both belong to the request controller. The filter and
            // selection events that follow do not have methods of their own; they pass a copy
            // function to updateReadingPlacePicker.
            BibleWindowUiEvent.ReadingPlacePromptDismissed -> requests.dismissReadingPlacePrompt()
            is BibleWindowUiEvent.ReadingPlacePickerFilterChanged ->
                requests.updateReadingPlacePicker { it.copy(filter = event.text) }
            is BibleWindowUiEvent.ReadingPlacePickerSelectionChanged ->
                requests.updateReadingPlacePicker { it.copy(selectedId = event.id) }
            // Confirming comes after any filter or selection change. The two branches above apply
            // those changes as copies of the picker value, for example `it.copy(selectedId =
            // event.id)`, so the confirm step sees the latest filter and selected id.
            BibleWindowUiEvent.ReadingPlacePickerConfirmed -> requests.confirmReadingPlacePicker()
            // This clears the reading-place persistence item kept by the request controller. It is
            // one of the ClearPending events, each of which routes to the controller that owns
            // that item.
            BibleWindowUiEvent.ClearPendingReadingPlacePersistence -> requests.clearPendingReadingPlacePersistence()
            is BibleWindowUiEvent.SyncFingerSubmodes -> actionMode.syncFingerSubmodes(event)
            is BibleWindowUiEvent.SyncSelectionModePreferences -> actionMode.syncSelectionModePreferences(event)
            is BibleWindowUiEvent.SyncTtsPreferences -> tts.syncTtsPreferences(event)
            // This clears the TTS navigation item held by the TTS controller. This view model
            // keeps no copy of it.
            BibleWindowUiEvent.ClearPendingTtsNavigate -> tts.clearPendingTtsNavigate()
            // This clears the TTS profile persistence item, again on the TTS controller. The event
            // is separate from the navigation clear above, so each item can be cleared on its own.
            BibleWindowUiEvent.ClearPendingTtsProfilePersistence -> tts.clearPendingTtsProfilePersistence()
            // This event starts the word pronunciation editor group. Most editor events go to
            // wordPronunciation. The place-related events go to wordPronunciationPlace, and both
            // controllers were given the same ttsSession and pronunciationPinNumbering.
            BibleWindowUiEvent.DismissWordPronunciationEditor -> wordPronunciation.dismissWordPronunciationEditor()
            is BibleWindowUiEvent.SetWordPronunciationForm -> wordPronunciation.setWordPronunciationForm(event.form)
            is BibleWindowUiEvent.SetWordPronunciationSet -> wordPronunciation.setWordPronunciationSet(event.setId)
            is BibleWindowUiEvent.SetWordPronunciationFilter -> wordPronunciation.setWordPronunciationFilterText(event.text)
            is BibleWindowUiEvent.SetWordPronunciationFilterFromBeginning -> wordPronunciation.setWordPronunciationFilterFromBeginning(event.fromBeginning)
            is BibleWindowUiEvent.SelectWordPronunciationEntry -> wordPronunciation.selectWordPronunciationEntry(event.word, event.pin)
            is BibleWindowUiEvent.SetWordPronunciationWord -> wordPronunciation.setWordPronunciationWord(event.word)
            is BibleWindowUiEvent.SetWordPronunciationRespelling -> wordPronunciation.setWordPronunciationRespelling(event.value)
            is BibleWindowUiEvent.SetWordPronunciationIpa -> wordPronunciation.setWordPronunciationIpa(event.value)
            // Assigning a place is handled by the place controller, not the editor controller. The
            // place is the book, chapter, verse and occurrence that a word pronunciation is bound
            // to.
            BibleWindowUiEvent.AssignWordPronunciationPlace -> wordPronunciationPlace.assignWordPronunciationPlace()
            is BibleWindowUiEvent.SetWordPronunciationPlace -> wordPronunciationPlace.setWordPronunciationPlace(event.book, event.chapter, event.verse)
            // Clearing the place also goes to the place controller. Setting an explicit book,
            // chapter and verse and setting the occurrence go there too.
            BibleWindowUiEvent.ClearWordPronunciationPlace -> wordPronunciationPlace.clearWordPronunciationPlace()
            is BibleWindowUiEvent.SetWordPronunciationOccurrence -> wordPronunciationPlace.setWordPronunciationOccurrence(event.occurrence)
            // The pin-to-current default toggle is an editor setting, so it goes to
            // wordPronunciation even though it concerns pinning.
            BibleWindowUiEvent.ToggleWordPronunciationPinToCurrentByDefault -> wordPronunciation.toggleWordPronunciationPinToCurrentByDefault()
            // Accent placement has no payload. The editor controller works on its own current
            // editor values.
            BibleWindowUiEvent.PlaceWordPronunciationAccent -> wordPronunciation.placeWordPronunciationAccent()
            // Clearing emphasis also has no payload and acts on the editor controller's current
            // values.
            BibleWindowUiEvent.ClearWordPronunciationEmphasis -> wordPronunciation.clearWordPronunciationEmphasis()
            is BibleWindowUiEvent.InsertWordPronunciationIpaCharacter -> wordPronunciation.insertWordPronunciationIpaCharacter(event.character)
            // This toggles the editor's pronunciation list. The filter and entry-selection events
            // above feed the same list.
            BibleWindowUiEvent.ToggleWordPronunciationList -> wordPronunciation.toggleWordPronunciationList()
            // Saving goes through the editor controller, which was given
            // pronunciationLexiconRepository. The repository is nullable and null by default.
            BibleWindowUiEvent.SaveWordPronunciation -> wordPronunciation.saveWordPronunciation()
            // Deleting has no payload. The entry involved is whatever the editor controller
            // currently holds.
            BibleWindowUiEvent.DeleteWordPronunciation -> wordPronunciation.deleteWordPronunciation()
            // Both preview events call the same method, and only the flag differs.
            // PreviewWordPronunciationWord passes surfaceWord = true, and
            // PreviewWordPronunciationValue passes false.
            BibleWindowUiEvent.PreviewWordPronunciationWord -> wordPronunciation.previewWordPronunciation(surfaceWord = true)
            // This is the value preview. It is the same previewWordPronunciation call as above,
            // with surfaceWord = false.
            BibleWindowUiEvent.PreviewWordPronunciationValue -> wordPronunciation.previewWordPronunciation(surfaceWord = false)
            // Showing the verse text belongs to the place controller. That controller was given
            // bibleModuleTextRepository, subheadingsLoader and toNativeLoadReference.
            BibleWindowUiEvent.ShowWordPronunciationVerseText -> wordPronunciationPlace.showWordPronunciationVerseText()
            // Dismissing the verse text also goes to the place controller, which is the one that
            // shows it.
            BibleWindowUiEvent.DismissWordPronunciationVerseText -> wordPronunciationPlace.dismissWordPronunciationVerseText()
            // The in-verse preview is routed to the place controller, not to the editor's
            // previewWordPronunciation.
            BibleWindowUiEvent.PreviewWordPronunciationInVerse -> wordPronunciationPlace.previewWordPronunciationInVerse()
            // The event name and the method name differ. StartBibleTtsFromPosition calls
            // startBibleTtsFromHeader.
            BibleWindowUiEvent.StartBibleTtsFromPosition -> tts.startBibleTtsFromHeader()
            // This branch starts no speech. It only calls showTtsAutoOffDialog. The follow-up
            // comes later as ConfirmTtsAutoOffAndStart, which calls confirmTtsAutoOffAndStart with
            // the event, or as DismissTtsAutoOffDialog.
            BibleWindowUiEvent.StartBibleTtsWithDurationLimit -> tts.showTtsAutoOffDialog()
            is BibleWindowUiEvent.ChangeBibleTtsRateBy -> tts.changeBibleTtsRateBy(event.delta)
            // The engine and voice submenu is prepared as a separate step, before the
            // SelectTtsEngine and SelectTtsVoice events that follow it.
            BibleWindowUiEvent.PrepareTtsEngineVoiceSubmenu -> tts.prepareTtsEngineVoiceSubmenu()
            is BibleWindowUiEvent.SelectTtsEngine -> tts.selectTtsEngine(event.engineId)
            is BibleWindowUiEvent.SelectTtsVoice -> tts.selectTtsVoice(event.voiceId)
            // The language dialog is opened here. It is then closed by the dismiss event below, or
            // a language is set through SetTtsLanguagePreference.
            BibleWindowUiEvent.OpenTtsLanguageDialog -> tts.openTtsLanguageDialog()
            // This closes the language dialog on the TTS controller without setting a preference.
            BibleWindowUiEvent.DismissTtsLanguageDialog -> tts.dismissTtsLanguageDialog()
            is BibleWindowUiEvent.SetTtsLanguagePreference -> tts.setTtsLanguagePreference(event.preference)
            // This closes the auto-off dialog without starting TTS. That is the counterpart of
            // ConfirmTtsAutoOffAndStart.
            BibleWindowUiEvent.DismissTtsAutoOffDialog -> tts.dismissTtsAutoOffDialog()
            is BibleWindowUiEvent.ConfirmTtsAutoOffAndStart -> tts.confirmTtsAutoOffAndStart(event)
            is BibleWindowUiEvent.SyncRemarkEditingPreferences -> remarks.syncRemarkEditingPreferences(event)
            is BibleWindowUiEvent.SyncMarkupToolPreferences -> markup.syncMarkupToolPreferences(event)
            is BibleWindowUiEvent.HighlightColorSelected -> markup.onHighlightColorSelected(event.colorIndex)
            is BibleWindowUiEvent.UnderlineColorSelected -> markup.onUnderlineColorSelected(event.colorIndex)
            is BibleWindowUiEvent.UnderlineTypeSelected -> markup.onUnderlineTypeSelected(event.typeIndex)
            is BibleWindowUiEvent.RemarkMarkerTapped -> remarks.onRemarkMarkerTapped(event.wordKey)
            // This calls the same closeFootnoteViewer that closeBalloonsForNavigation uses. A user
            // dismissal and a navigation jump therefore close the footnote viewer the same way.
            BibleWindowUiEvent.FootnoteViewerDismissRequested -> footnotes.closeFootnoteViewer()
            is BibleWindowUiEvent.RemarkEditorDraftChanged -> remarks.onRemarkEditorDraftChanged(event.text)
            // The remark editor events all go to the remark controller. This controller was given
            // currentMarkupRemarkTimestamp, formatRemarkTimestamp and syncApplyGate.
            BibleWindowUiEvent.RemarkEditorEditRequested -> remarks.onRemarkEditorEditRequested()
            // A save request has no payload. The text saved is the draft gathered through
            // RemarkEditorDraftChanged.
            BibleWindowUiEvent.RemarkEditorSaveRequested -> remarks.onRemarkEditorSaveRequested()
            // Cancel is a separate event from dismiss. Dismiss can lead on to the discard
            // confirmation below.
            BibleWindowUiEvent.RemarkEditorCancelRequested -> remarks.onRemarkEditorCancelRequested()
            // Deleting takes two events. This one is the request, and the deletion itself comes
            // through RemarkEditorDeleteConfirmed.
            BibleWindowUiEvent.RemarkEditorDeleteRequested -> remarks.onRemarkEditorDeleteRequested()
            // This is the second step of deletion and is sent after RemarkEditorDeleteRequested.
            BibleWindowUiEvent.RemarkEditorDeleteConfirmed -> remarks.onRemarkEditorDeleteConfirmed()
            // Dismissing is also split. The request comes here, and discarding the draft arrives
            // as RemarkEditorDiscardConfirmed.
            BibleWindowUiEvent.RemarkEditorDismissRequested -> remarks.onRemarkEditorDismissRequested()
            // This is the confirmed discard that follows a dismiss request.
            BibleWindowUiEvent.RemarkEditorDiscardConfirmed -> remarks.onRemarkEditorDiscardConfirmed()
            // This closes the confirmation prompt itself, whether it was raised for delete or for
            // discard. The editor stays with the remark controller.
            BibleWindowUiEvent.RemarkEditorConfirmationDismissed -> remarks.onRemarkEditorConfirmationDismissed()
            is BibleWindowUiEvent.RemarkEditorAnchorMoved -> remarks.onRemarkEditorAnchorMoved(event.wordKey)
            is BibleWindowUiEvent.RemarkReferenceActivated -> remarks.onRemarkReferenceActivated(event.reference)
            is BibleWindowUiEvent.FootnoteBibleHyperlinkActivated -> footnotes.onFootnoteBibleHyperlinkActivated(event.reference)
            is BibleWindowUiEvent.FootnoteCommentaryHyperlinkActivated ->
                footnotes.onFootnoteCommentaryHyperlinkActivated(event.moduleAbbreviation, event.reference)
            is BibleWindowUiEvent.FootnoteDictionaryHyperlinkActivated -> footnotes.onFootnoteDictionaryHyperlinkActivated(event.topic)
            is BibleWindowUiEvent.SyncVersesSharingPreferences -> sharing.syncVersesSharingPreferences(event)
            is BibleWindowUiEvent.SyncShareVersesSubject -> sharing.syncShareVersesSubject(event)
            is BibleWindowUiEvent.SyncReportDefectSubject -> sharing.syncReportDefectSubject(event)
            is BibleWindowUiEvent.SyncReportDefectMessage -> sharing.syncReportDefectMessage(event)
            is BibleWindowUiEvent.ActionModeLongPress -> actionMode.onActionModeLongPress(event)
            is BibleWindowUiEvent.StartActionModeInSubmode -> actionMode.onStartActionModeInSubmode(event.submode)
            is BibleWindowUiEvent.ActionModeVerseToggled -> actionMode.applyActionModeVerseToggled(event)
            is BibleWindowUiEvent.ActionModeWordToggled -> actionMode.onActionModeWordToggled(event)
            is BibleWindowUiEvent.ActionModeWordsPainted -> actionMode.onActionModeWordsPainted(event)
            is BibleWindowUiEvent.ActionModeVersesPainted -> actionMode.applyActionModeVersesPainted(event)
            // Exiting action mode has no payload. The action mode controller was given
            // toCurrentChapterVerse and toNativeLoadReference for its selections.
            BibleWindowUiEvent.ActionModeExit -> actionMode.exitActionMode()
            is BibleWindowUiEvent.ActionModeSubmodeChanged -> actionMode.onActionModeSubmodeChanged(event.submode)
            // A click on the selection summary goes to the sharing controller, not the action mode
            // controller. It copies the selected verses' reference.
            BibleWindowUiEvent.ActionModeSelectionSummaryClicked -> sharing.copySelectedVersesReference()
            is BibleWindowUiEvent.ActionModeButtonClicked -> actionMode.onActionModeButtonClicked(event.buttonId)
            is BibleWindowUiEvent.ActionModeButtonLongPressed -> actionMode.onActionModeButtonLongPressed(event.buttonId)
            is BibleWindowUiEvent.VersesSharingPreferencesChanged ->
                sharing.onVersesSharingPreferencesChanged(event.preferences, event.expandedGroups)
            // This closes the verses sharing dialog through the sharing controller, without the
            // primary action.
            BibleWindowUiEvent.VersesSharingDialogDismissed -> sharing.dismissVersesSharingDialog()
            is BibleWindowUiEvent.VersesSharingDialogPrimaryAction ->
                sharing.onVersesSharingDialogPrimaryAction(event.preferences)
            // The defect report is handled by the sharing controller. That controller also handles
            // the report subject and message that arrive through SyncReportDefectSubject and
            // SyncReportDefectMessage.
            BibleWindowUiEvent.VersesSharingReportDefect -> sharing.reportModuleDefect()
            // This clears the sharing persistence item held by the sharing controller.
            BibleWindowUiEvent.ClearPendingVersesSharingPersistence -> sharing.clearPendingVersesSharingPersistence()
            // This clears the finger submode persistence item, which belongs to the action mode
            // controller.
            BibleWindowUiEvent.ClearPendingFingerSubmodePersistence -> actionMode.clearPendingFingerSubmodePersistence()
            // This clears the selection mode persistence item, also on the action mode controller.
            // It is separate from the finger submode item.
            BibleWindowUiEvent.ClearPendingSelectionModePersistence -> actionMode.clearPendingSelectionModePersistence()
            // This clears the markup tool persistence item on the markup controller. That
            // controller is built from only the store, bibleMarkupRepository and
            // dispatcherProvider.
            BibleWindowUiEvent.ClearPendingMarkupToolPersistence -> markup.clearPendingMarkupToolPersistence()
            is BibleWindowUiEvent.FindPanelToggled -> find.onFindPanelToggled(event.open)
            // The content width adjusters are handled by the find controller, together with the
            // find panel.
            BibleWindowUiEvent.ContentWidthAdjustersRevealRequested -> find.onContentWidthAdjustersRevealRequested()
            // This is the hide counterpart of the reveal request above, on the same find
            // controller.
            BibleWindowUiEvent.ContentWidthAdjustersHideRequested -> find.onContentWidthAdjustersHideRequested()
            is BibleWindowUiEvent.FindQueryChanged -> find.onFindQueryChanged(event.query)
            is BibleWindowUiEvent.FindSearchSubmitted -> find.onFindSearchSubmitted(event.query)
            is BibleWindowUiEvent.FindOptionToggled -> find.onFindOptionToggled(event.option)
            // Moving to the next match has no payload. The query comes from the FindQueryChanged
            // and FindSearchSubmitted events.
            BibleWindowUiEvent.FindGoToNext -> find.onFindGoToNext()
            // Moving to the previous match also has no payload and acts on the find controller's
            // current search.
            BibleWindowUiEvent.FindGoToPrevious -> find.onFindGoToPrevious()
            is BibleWindowUiEvent.ScrollPublishedChaptersUpdated -> find.onScrollPublishedChaptersUpdated(event.chapterNumbers)
            is BibleWindowUiEvent.ReadingGestureBusyChanged -> moduleSession.onReadingGestureBusyChanged(event.busy)
            is BibleWindowUiEvent.CrossReferencesInBibleTextFilterChanged ->
                crossReferences.onCrossReferencesInBibleTextFilterChanged(event.filter)
            is BibleWindowUiEvent.CrossReferencesSortedByRelevanceChanged ->
                crossReferences.onCrossReferencesSortedByRelevanceChanged(event.sortedByRelevance)
            is BibleWindowUiEvent.CrossReferencesContentReloadRequested ->
                crossReferences.onCrossReferencesContentReloadRequested(event)
            is BibleWindowUiEvent.SyncAnnotationCollectionId -> annotations.onSyncAnnotationCollectionId(event.collectionId)
            is BibleWindowUiEvent.SyncAnnotationCategoryId -> annotations.onSyncAnnotationCategoryId(event.categoryId)
            is BibleWindowUiEvent.AnnotationsContentReloadRequested -> annotations.onAnnotationsContentReloadRequested(event)
            is BibleWindowUiEvent.AnnotationsReloadLaidOut -> annotations.onAnnotationsReloadLaidOut(event.requestId)
            is BibleWindowUiEvent.AnnotationGutterTapped -> annotations.openAnnotationsForVerse(event.annotationId, null)
            is BibleWindowUiEvent.AnnotationGutterLongPressed -> annotations.openAnnotationsForVerse(event.annotationId, event.annotationId)
            is BibleWindowUiEvent.CommentariesInBibleTextSelectionChanged -> commentaries.onCommentariesInBibleTextSelectionChanged(event)
            is BibleWindowUiEvent.SyncUserDefinedCrossReferencesEditorOpen -> actionMode.syncUserDefinedCrossReferencesEditorOpen(event)
            // This clears a cross-reference item. The editor-open sync arrives as
            // SyncUserDefinedCrossReferencesEditorOpen and goes to the action mode controller
            // instead.
            BibleWindowUiEvent.ClearPendingOpenUserDefinedCrossReferences ->
                crossReferences.clearPendingOpenUserDefinedCrossReferences()
            // This clears the cross-references position item on the cross-reference controller,
            // separately from the open item above.
            BibleWindowUiEvent.ClearPendingUserDefinedCrossReferencesPosition ->
                crossReferences.clearPendingUserDefinedCrossReferencesPosition()
            is BibleWindowUiEvent.SubheadingsProfileChanged -> subheadings.onSubheadingsProfileChanged(event)
            is BibleWindowUiEvent.LiveReadingReferenceChanged -> contentLoader.onLiveReadingReferenceChanged(event)
            // A remeasure reports the reference under the viewport and the chapters now laid out.
            is BibleWindowUiEvent.ScrollReferenceChanged -> {
                // The reference is wrapped in a LiveReadingReferenceChanged, so the loader's one
                // handler serves both this event and the direct LiveReadingReferenceChanged branch
                // above.
                contentLoader.onLiveReadingReferenceChanged(BibleWindowUiEvent.LiveReadingReferenceChanged(event.reference))
                // The chapters now laid out go to the same find method as
                // ScrollPublishedChaptersUpdated. That call comes after the reference update
                // within the same branch.
                find.onScrollPublishedChaptersUpdated(event.insertedChapters)
            }
            // The current subheading balloon is shown through the subheading controller.
            BibleWindowUiEvent.ShowCurrentSubheading -> subheadings.showCurrentSubheading()
            // Dismissing the balloon calls the same method that closeBalloonsForNavigation calls.
            BibleWindowUiEvent.DismissCurrentSubheading -> subheadings.dismissCurrentSubheading()
            is BibleWindowUiEvent.DiagnosticLog -> logger.log(event.message)
        }
    }

    /** Cancels the window's pending work, stops the TTS it owns and releases
     * the retained module read session. */
    fun close() {
        // The settle job lives on the content loader and is public enough to reset here. It is
        // cancelled and set to null, so the loader finds no pending settle job after close.
        contentLoader.firstLoadSettleJob?.cancel(); contentLoader.firstLoadSettleJob = null
        // TTS owned by this window is stopped with clearSpeakingFlag = true, so the stop also
        // clears the speaking flag.
        tts.stopOwnedBibleTts(clearSpeakingFlag = true)
        // The remark controller holds the syncApplyGate it was given. Its remark-editor hold is
        // cleared here, before the scope is cancelled.
        remarks.clearRemarkEditorSyncApplyHold()
        // The abbreviation is read before the field is cleared, so the release below still knows
        // which module to release.
        val releaseModuleAbbreviation = moduleSession.retainedBibleModuleAbbreviation
        // The field is cleared before the release call. If close runs a second time, it reads null
        // and skips the release. For example, after a first close with a retained module, a second
        // close calls releaseBibleModuleReadSession zero times.
        moduleSession.retainedBibleModuleAbbreviation = null
        // If no module was retained, meaning the field was null, the release step is skipped and
        // nothing is called.
        if (releaseModuleAbbreviation != null) {
            // The release goes through the releaseBibleModuleReadSession function passed to the
            // constructor. By default that function does nothing.
            releaseBibleModuleReadSession(releaseModuleAbbreviation)
        }
        // The module restore wait job is owned by the module session controller. It is cancelled
        // here by name, before the scope as a whole is cancelled.
        moduleSession.moduleRestoreWaitJob?.cancel()
        // Cancelling the store's scope comes last. It cancels any coroutines still running in that
        // window-scoped scope, after the explicit steps above have already run in order on the
        // caller's thread.
        scope.cancel()
    }

    /** Pushes the appearance style, night mode and content scale percentage
     * into the synced settings. */
    fun bindAppearanceStyle(style: AppearanceStyle, nightMode: Boolean, contentScalePercentage: Int) {
        // The three values are written only into the shared synced settings. This call does not
        // update stateFlow, so nothing is emitted to the UI directly; controllers read these
        // values from syncedSettings.
        syncedSettings.appearanceStyle = style
        // The night mode flag is stored beside the style in the same settings object, which the
        // controllers share.
        syncedSettings.appearanceUseNightMode = nightMode
        // The scale percentage is stored as given, with no range check in this method.
        syncedSettings.appearanceContentScalePercentage = contentScalePercentage
    }

    /**
     * Closes the open balloons because the reader is about to jump to another
     * place. The remark editor and the footnote viewer close through their
     * controllers; the remaining balloons are cleared straight on the state.
     */
    fun closeBalloonsForNavigation() {
        // The remark editor is closed through its controller, not by editing the state, so that
        // controller's own close steps run.
        remarks.closeRemarkEditor()
        // This is the same close that handles FootnoteViewerDismissRequested, so navigating and
        // dismissing leave the footnote viewer in the same state.
        footnotes.closeFootnoteViewer()
        // The current-subheading balloon names the headings of the place being left.
        subheadings.dismissCurrentSubheading()
        // The commentary article balloon item has no controller call here. It is cleared by
        // copying the state with that field set to null.
        stateFlow.update { it.copy(pendingOpenCommentaryArticleBalloon = null) }
    }

    // SHOWN_FEATURES_DEBOUNCE_MILLIS is the default for shownFeaturesDebounceMillis.
    // firstLoadSettleMillis defaults to 0L instead, so the 50 ms settle applies only when a caller
    // passes FIRST_LOAD_SETTLE_MILLIS.
    companion object {
        /** Default quiet time before a shown-features change is applied. */
        const val SHOWN_FEATURES_DEBOUNCE_MILLIS = 300L

        /** Settle time after a window's first chapter load. */
        const val FIRST_LOAD_SETTLE_MILLIS = 50L
    }
}
