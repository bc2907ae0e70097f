/*
 * Builds the app's object graph by hand: repositories, a text-to-speech session and Bible window
 * view models are created from an AppDependencies bundle and from other graph members. Each
 * BibleWindowViewModel gets lambdas that call back into this graph, so the graph decides how
 * modules are retained, how references resolve and how sync is requested. When a module read
 * session is retained, a few module data loads run and are timed, then more loads start on a
 * background scope. When a window's reading surface settles, the callback looks at every tracked
 * window and the current workspace view model, so those two fields are state shared across
 * windows.
 */
package ua.fenvovan.mp.di

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.tts.lexicon.FilePronunciationLexiconRepository
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextLoader
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.commentary.CommentariesInBibleTextLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesBalloonVerseTextLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextLoader
import ua.fenvovan.mp.workspace.WorkspaceViewModel

/** Manual DI. */
class AppGraph(
    private val dependencies: AppDependencies,
) {
    /**
     * SupervisorJob keeps one failed background load from cancelling its sibling coroutines; work
     * runs on the provider's default dispatcher.
     */
    private val backgroundScope = CoroutineScope(dependencies.dispatcherProvider.default + SupervisorJob())
    val logger: Logger = dependencies.logger

    /**
     * Both sync hooks are lambdas, so syncRepository is only read when an annotation mutation
     * requests sync or when the scheduled annotations revision is peeked, not while this property
     * is built.
     */
    internal val annotationCollectionRepository: AnnotationCollectionRepository =
        AnnotationCollectionRepositoryImpl(
            annotationsFileDataSource = annotationsFileDataSource,
            syncOnMutation = { syncRepository.requestSync() },
            syncPeekRev = { syncRepository.fileDomainScheduledMutationRevs.annotations },
        )

    private val pronunciationLexiconRepository: FilePronunciationLexiconRepository =
        FilePronunciationLexiconRepository(dependencies.files.pronunciationLexiconPath)

    private val ttsSession: TtsSession = TtsSession(dependencies.speechSynthesizer)

    /**
     * Read by the reading-surface callback; while it is null the cloud sync notification is
     * skipped through the safe call.
     */
    private var workspaceViewModelInstance: WorkspaceViewModel? = null

    /**
     * Only the values are used here: the settle callback scans them to see whether any window is
     * still reading.
     */
    private val bibleWindowViewModelInstances: MutableMap<String, BibleWindowViewModel> = mutableMapOf()

    /**
     * Each call builds a fresh view model and does not add it to bibleWindowViewModelInstances, so
     * it counts in the busy check only once it is put into that map.
     */
    private fun createBibleWindowViewModelInstance(): BibleWindowViewModel =
        BibleWindowViewModel(
            moduleReader = bibleModuleTextRepository,
            bibleReferenceNativeDecoder = bibleMarkupRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            gatherSelectedVerses = GatherSelectedVersesUseCase(),
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
            readingSurfaceSettleDelayMs = 50L,
            toLanguageName = { iso -> resolveLanguage(iso) },
            ensureModuleReady = { moduleAbbreviation: String -> versificationCoordinator.ensureModulePrepared(moduleAbbreviation) },
            resolveReference = { moduleAbbreviation, reference -> resolveReference(moduleAbbreviation, reference) },
            loadVerse = { module, book, chapter, verse -> loadVerse(module, book, chapter, verse) },
            syncStatusFlow = syncRepository.syncStatus,
            syncApplyGate = syncApplyGate,
            onBookOpened = { moduleAbbreviation, bookNumber -> onBookOpened(moduleAbbreviation, bookNumber) },
            moduleReadRetainSession = { abbreviation ->
                val t0 = Clock.System.now().toEpochMilliseconds()
                val success = bibleModuleRepository.retainReadSession(abbreviation)
                val tRetain = Clock.System.now().toEpochMilliseconds() - t0
                if (success) {
                    // Runs only after retainReadSession succeeds; each step is wrapped in
                    // runCatching, so a failing load is dropped and later steps still run, and the
                    // lambda still returns true.
                    val tInfo0 = Clock.System.now().toEpochMilliseconds()
                    runCatching { bibleModuleRepository.loadInfo(abbreviation) }
                    val tInfo = Clock.System.now().toEpochMilliseconds() - tInfo0
                    // Each timing is the difference of two epoch-millisecond reads around one
                    // call, so a step taking under a millisecond logs as 0ms.
                    val tDf0 = Clock.System.now().toEpochMilliseconds()
                    runCatching { bibleModuleRepository.loadContentFeatures(abbreviation) }
                    val tDf = Clock.System.now().toEpochMilliseconds() - tDf0
                    val tVer0 = Clock.System.now().toEpochMilliseconds()
                    runCatching { moduleCatalogRepository.bibleModuleVersificationId(abbreviation) }
                    val tVer = Clock.System.now().toEpochMilliseconds() - tVer0
                    val tBooks0 = Clock.System.now().toEpochMilliseconds()
                    runCatching { bibleModuleStructureRepository.listBookDescriptors(abbreviation) }
                    val tBooks = Clock.System.now().toEpochMilliseconds() - tBooks0
                    val tTotal = Clock.System.now().toEpochMilliseconds() - t0
                    // tTotal is measured from t0, so it covers the retain call too, e.g.
                    // session=12ms, info=3ms, features=5ms, versification=1ms, books=4ms gives
                    // about 25ms, plus any time between the clock reads.
                    logger.log(
                        "Bible retain module=$abbreviation session=${tRetain}ms info=${tInfo}ms features=${tDf}ms versification=${tVer}ms books=${tBooks}ms ($tTotal" + "ms)",
                    )
                    // Fire-and-forget: the lambda returns success without waiting for these loads,
                    // and failures inside them are swallowed by runCatching.
                    backgroundScope.launch {
                        runCatching { bibleModuleRepository.loadInfo(abbreviation) }
                        runCatching { bibleModuleRepository.loadCredits(abbreviation) }
                        runCatching { moduleCatalogRepository.readBibleModuleInfoFile(abbreviation) }
                    }
                }
                success
            },
            onModuleChanged = { abbreviation -> onModuleAbbreviationChanged(abbreviation) },
            crossReferencesLoader =
                CrossReferencesInBibleTextLoader(
                    crossReferencesRepository = crossReferencesRepository,
                    moduleCatalogRepository = moduleCatalogRepository,
                    strongShuffleSource = bibleModuleRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    bibleModuleStructureRepository = bibleModuleStructureRepository,
                    bookAbbreviationResolver = bookAbbreviationResolver,
                ),
            annotationsLoader =
                AnnotationsInBibleTextLoader(
                    annotationCollectionRepository = annotationCollectionRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    recognizeBibleReferences = recognizeBibleReferences,
                    languageTagForModuleAbbreviation = { abbr ->
                        runCatching { bibleModuleRepository.loadInfo(abbr)?.language } .getOrNull().orEmpty()
                    },
                ),
            crossReferencePopupVerseTextLoader = CrossReferencesBalloonVerseTextLoader(bibleModuleRepository, versificationCoordinator),
            commentariesLoader =
                CommentariesInBibleTextLoader(
                    commentaryRepository = commentaryRepository,
                    moduleCatalogRepository = moduleCatalogRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                ),
            commentaryWindowLoader = workspaceScreenDependencies.commentaryWindow.loader,
            commentaryHtmlBaseUrl = workspaceScreenDependencies.commentaryWindow.htmlBaseUrl,
            subheadingsLoader = subheadingsLoader,
            dictionaryRepository = dictionaryRepository,
            dictionaryLookupRepository = dictionaryLookupRepository,
            dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
            moduleCatalogRepository = moduleCatalogRepository,
            compositeBibleModules = compositeBibleModules,
            strongNumberReplacementProviderFactory = strongNumberReplacementProviderFactory,
            verseTextVersificationLookup = versificationLookup(versificationCoordinator),
            processMemoryMetrics = dependencies.processMemoryMonitor,
            ttsSession = ttsSession,
            pronunciationLexiconRepository = pronunciationLexiconRepository,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            pronunciationVersePinNumbering = versificationCoordinator.pronunciationVersePinNumbering(),
            ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
            speechSynthesizer = dependencies.speechSynthesizer,
            systemLocaleProvider = dependencies.systemLocaleProvider,
        ).also { vm ->
            vm.moduleSession.setOnReadingSurfaceSettled {
                // This window's settle is passed to moduleReadApplyQuiesce first, whatever the
                // other windows are doing; if that member is null the call is skipped.
                moduleReadApplyQuiesce?.onParticipantSettled()
                // Cloud sync is notified only once no Bible window is still busy reading.
                val anyBusy = bibleWindowViewModelInstances.values.any { it.moduleSession.isReadingSurfaceBusy }
                // any over an empty map is false, so with no tracked windows the workspace is
                // notified at once; with windows A settled and B busy it is not notified until B's
                // own settle callback finds none busy.
                if (!anyBusy) {
                    workspaceViewModelInstance?.cloudSync?.onBibleReadingSurfaceSettled()
                }
            }
            // Hands the new view model and its participant to moduleReadApplyQuiesce right after
            // construction; when that member is null nothing is watched.
            moduleReadApplyQuiesce?.watch(vm, bibleWindowParticipant(vm))
        }
}
