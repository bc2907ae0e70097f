package ua.fenvovan.mp.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.RingBufferFileLogger
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.common.ui.gesture.MenuPullTabSystemGestureShield
import ua.fenvovan.mp.common.ui.gesture.PlatformPointerGestures
import ua.fenvovan.mp.data.bible.module.BibleFootnotesModuleDataSource
import ua.fenvovan.mp.data.bible.module.BibleModuleStructureRepositoryImpl
import ua.fenvovan.mp.data.bible.module.BibleReferenceDataRepositoryCached
import ua.fenvovan.mp.data.bible.module.BundledBookNamesSource
import ua.fenvovan.mp.data.bible.randomverse.RandomVerseModuleAccessImpl
import ua.fenvovan.mp.data.bible.search.BibleSearchDependencies
import ua.fenvovan.mp.data.bible.versification.VersificationRepositoryCached
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.module.download.FenvoVanModuleDownloadRepository
import ua.fenvovan.mp.data.module.registry.FileModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.data.note.legacy.ClassicNotesImporter
import ua.fenvovan.mp.data.profile.ProfileJsonCodec
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sync.CloudSyncErrorIndicator
import ua.fenvovan.mp.data.sync.ModuleReadApplyQuiesce
import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.data.tts.lexicon.FilePronunciationLexiconRepository
import ua.fenvovan.mp.data.widget.WidgetContentAccessImpl
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.randomverse.RandomBiblePositionGenerator
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProviderFactory
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bible.versification.VersificationRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSetRepository
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCompanionResolver
import ua.fenvovan.mp.domain.exportpath.ExportEngine
import ua.fenvovan.mp.domain.favorite.FavoriteItemsRepository
import ua.fenvovan.mp.domain.importpath.ImportEngine
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModulesFirstStartTimestamp
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryRepository
import ua.fenvovan.mp.domain.module.share.ModuleShareArchiveCreator
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository
import ua.fenvovan.mp.domain.sync.SyncAppliedPathBus
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.lexicon.TtsTextPreparer
import ua.fenvovan.mp.domain.widget.WidgetController
import ua.fenvovan.mp.domain.widget.WidgetPaintSnapshotWriter
import ua.fenvovan.mp.domain.widget.WidgetSnapshotProvider
import ua.fenvovan.mp.feature.annotation.AnnotationsViewModel
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionViewModel
import ua.fenvovan.mp.feature.bible.search.BibleSearchViewModel
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.wordusage.WordUsageStatisticsViewModel
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchViewModel
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowViewModel
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchViewModel
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageViewModel
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupViewModel
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowViewModel
import ua.fenvovan.mp.feature.favorite.FavoriteItemsSession
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFullScreenController
import ua.fenvovan.mp.feature.note.browser.NoteListViewModel
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel
import ua.fenvovan.mp.feature.note.search.NotesSearchViewModel
import ua.fenvovan.mp.feature.note.selection.NotesSelectViewModel
import ua.fenvovan.mp.feature.style.AppearanceStyleAutoSelectViewModel
import ua.fenvovan.mp.feature.style.AppearanceStyleViewModel
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader
import ua.fenvovan.mp.feature.troubleshoot.StartupRecoveryViewModel
import ua.fenvovan.mp.feature.troubleshoot.TroubleshootViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

/**
 * The composition root. It takes the prepared objects from AppDependencies and builds a few
 * itself: the background scope, the loggers, the sync apply gate and the routing Bible module
 * repository. It also keeps the cached view models for as long as the graph lives.
 */
class AppGraph(private val dependencies: AppDependencies) {

    /**
     * Taken as-is from AppDependencies; this graph does not build its own codec.
     */
    private val profileJsonCodec: ProfileJsonCodec = dependencies.profileJsonCodec

    /**
     * Application-lifetime scope for background work. A [SupervisorJob] keeps one failed child
     * from cancelling the rest.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The pending Bible reference-data refresh job, if any. */
    private var bibleReferenceDataRefreshJob: Job? = null

    /** Set once the application has started exiting. */
    private var exiting: Boolean = false

    /**
     * Property initializers run top to bottom, and both the ring-buffer logger and the startup
     * process journal read this file system, so it has to stay declared above them.
     */
    private val diagnosticLogFileSystem: FileSystem = dependencies.diagnosticLogFileSystem

    /**
     * Writes into the diagnostic log file system declared just above. The logger below wraps this
     * instance, so it must be constructed before that logger.
     */
    private val ringBufferFileLogger: RingBufferFileLogger =
        RingBufferFileLogger(diagnosticLogFileSystem)

    /**
     * A RoutingLogger wrapped around a CompositeLogger that holds the ring-buffer file logger and
     * the platform non-fatal reporter. It reads ringBufferFileLogger during initialization, so it
     * must stay below that property. The startup process journal also receives this instance.
     */
    private val logger: Logger = RoutingLogger(
        CompositeLogger(ringBufferFileLogger, dependencies.platformNonFatalReporter),
    )

    /** The startup process journal. */
    private val startupProcessLogger: StartupProcessLogger =
        StartupProcessLogger.forFileSystem(diagnosticLogFileSystem, logger)

    /** The process-wide gate that sync applies go through. */
    private val syncApplyGate: SyncApplyGate = SyncApplyGate()

    /** Device-local TTS voice preferences. */
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences =
        dependencies.ttsDeviceVoicePreferences

    /**
     * Kept above bibleModuleRepository, whose initializer hands this value to
     * RoutingBibleModuleRepository. Initializers run in declaration order, so this field has to be
     * assigned first.
     */
    private val compositeBibleModules: CompositeBibleModules = dependencies.compositeBibleModules
    private val moduleSqliteReadCache: ModuleSqliteReadCache = dependencies.moduleSqliteReadCache
    /**
     * Like the two fields above, taken straight from AppDependencies and held for the life of the
     * graph.
     */
    private val installedModulesMetadataCache: InstalledModulesMetadataCache =
        dependencies.installedModulesMetadataCache

    /**
     * Routes a module-scoped read to the composite Bible modules where one exists, otherwise to
     * the single-module repository.
     */
    internal val bibleModuleRepository: BibleModuleRepository =
        RoutingBibleModuleRepository(dependencies.bibleModuleRepository, compositeBibleModules)

    private val bookAbbreviationSetRepository: BookAbbreviationSetRepository =
        dependencies.bookAbbreviationSetRepository
    private val bookAbbreviationResolver: BookAbbreviationResolver = dependencies.bookAbbreviationResolver
    private val bibleFootnotesModuleDataSource: BibleFootnotesModuleDataSource =
        dependencies.bibleFootnotesModuleDataSource
    private val crossReferencesRepository: CrossReferencesRepository = dependencies.crossReferencesRepository
    private val subheadingsRepository: SubheadingsRepository = dependencies.subheadingsRepository
    private val commentaryRepository: CommentaryRepository = dependencies.commentaryRepository
    private val dictionaryRepository: DictionaryRepository = dependencies.dictionaryRepository
    private val classicReadingPlansImporter: ClassicReadingPlansImporter =
        dependencies.classicReadingPlansImporter
    private val classicNotesImporter: ClassicNotesImporter = dependencies.classicNotesImporter
    private val readingPlanRepository: ReadingPlanRepository = dependencies.readingPlanRepository
    private val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory =
        dependencies.strongNumberReplacementProviderFactory
    /**
     * With by lazy, dependencies.strongReplacementLexiconSelector is not read during graph
     * construction, only on first access. The default lazy mode synchronizes that first read, and
     * every later read returns the stored value.
     */
    private val strongReplacementLexiconSelector by lazy { dependencies.strongReplacementLexiconSelector }
    private val dictionaryWindowDependencies: DictionaryWindowFeatureDependencies =
        dependencies.dictionaryWindowDependencies
    private val bibleModuleTextRepository: BibleModuleTextRepository = dependencies.bibleModuleTextRepository
    private val startupRecoveryCoordinator: StartupRecoveryCoordinator = dependencies.startupRecoveryCoordinator
    private val diagnosticLogReader: DiagnosticLogReader = dependencies.diagnosticLogReader
    private val appVersion: String = dependencies.appVersion
    private val appRestarter: AppRestarter = dependencies.appRestarter
    /**
     * A separate dependency from diagnosticLogFileSystem, so diagnostic logs and cache files are
     * reached through different FileSystem objects.
     */
    private val cacheFileSystem: FileSystem = dependencies.cacheFileSystem
    private val menuPullTabSystemGestureShield: MenuPullTabSystemGestureShield =
        dependencies.menuPullTabSystemGestureShield
    private val platformPointerGestures: PlatformPointerGestures = dependencies.platformPointerGestures
    /**
     * Nullable, so AppDependencies may supply no provider, and every use must cope with its
     * absence.
     */
    private val languageDisplayNameProvider: LanguageDisplayNameProvider? =
        dependencies.languageDisplayNameProvider
    private val bibleSearch: BibleSearchDependencies = dependencies.bibleSearch
    private val moduleCatalogRepository: ModuleCatalogRepository = dependencies.moduleCatalogRepository
    private val dictionaryLookupRepository: DictionaryLookupRepository = dependencies.dictionaryLookupRepository
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator =
        dependencies.dictionaryLookupIndexingCoordinator
    private val bibleReferenceDataBookNamesSource: BundledBookNamesSource =
        dependencies.bibleReferenceDataBookNamesSource
    private val versificationRepositoryCached: VersificationRepositoryCached =
        dependencies.versificationRepositoryCached
    /**
     * Refers to the same object as versificationRepositoryCached, typed by the domain interface.
     * Both fields point at one instance, so no second repository is built here.
     */
    private val versificationRepository: VersificationRepository = versificationRepositoryCached
    private val versificationCoordinator: VersificationCoordinator = dependencies.versificationCoordinator
    private val bibleReferenceCurrentVersification: CurrentVersification =
        dependencies.bibleReferenceCurrentVersification
    private val bibleVerseListPlainTextLoader: BibleVerseListPlainTextLoader =
        dependencies.bibleVerseListPlainTextLoader
    private val bibleReferenceDataRepositoryCached: BibleReferenceDataRepositoryCached =
        dependencies.bibleReferenceDataRepositoryCached
    /**
     * Same object as bibleReferenceDataRepositoryCached, seen through the domain interface. Code
     * holding either field reaches the one instance.
     */
    private val bibleReferenceDataRepository: BibleReferenceDataRepository = bibleReferenceDataRepositoryCached
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase = dependencies.recognizeBibleReferences
    private val modulesUpdateAcknowledgeDatesStore: FileModulesUpdateAcknowledgeDatesStore =
        dependencies.modulesUpdateAcknowledgeDatesStore
    private val modulesFirstStartTimestamp: ModulesFirstStartTimestamp = dependencies.modulesFirstStartTimestamp
    private val moduleDownloadRepository: FenvoVanModuleDownloadRepository = dependencies.moduleDownloadRepository
    private val moduleRegistryRepository: ModuleRegistryRepository = dependencies.moduleRegistryRepository
    private val moduleInstaller: ModuleInstaller = dependencies.moduleInstaller
    private val moduleUninstaller: ModuleUninstaller = dependencies.moduleUninstaller
    private val extraModuleRegistryRepository: ExtraModuleRegistryRepository =
        dependencies.extraModuleRegistryRepository
    private val wordFormsCompanionResolver: WordFormsCompanionResolver = dependencies.wordFormsCompanionResolver
    private val modulePendingOperationApplier: ModulePendingOperationApplier =
        dependencies.modulePendingOperationApplier
    private val initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator =
        dependencies.initialModuleDownloadCoordinator
    private val bibleModuleStructureRepositoryImpl: BibleModuleStructureRepositoryImpl =
        dependencies.bibleModuleStructureRepositoryImpl
    /**
     * Same object as bibleModuleStructureRepositoryImpl under its domain interface, so both names
     * share a single instance.
     */
    private val bibleModuleStructureRepository: BibleModuleStructureRepository = bibleModuleStructureRepositoryImpl
    private val randomVerseModuleAccess: RandomVerseModuleAccessImpl = dependencies.randomVerseModuleAccess
    private val randomBiblePositionGenerator: RandomBiblePositionGenerator =
        dependencies.randomBiblePositionGenerator
    private val subheadingsLoader: SubheadingsLoader = dependencies.subheadingsLoader
    private val syncRepository: SyncRepository = dependencies.syncRepository
    private val syncCoordinator: SyncCoordinator = dependencies.syncCoordinator
    private val actableNotificationCenter: ActableNotificationCenter = dependencies.actableNotificationCenter
    private val cloudSyncErrorIndicator: CloudSyncErrorIndicator = dependencies.cloudSyncErrorIndicator

    private val bibleMarkupRepository: BibleMarkupRepository = dependencies.bibleMarkupRepository

    /**
     * Declared var and starts null. No initializer here assigns it, so any reader has to handle
     * the null case.
     */
    private var moduleReadApplyQuiesce: ModuleReadApplyQuiesce? = null
    private val syncAppliedPathBus: SyncAppliedPathBus = dependencies.syncAppliedPathBus
    private val deviceAppStateRepository: DeviceAppStateRepository = dependencies.deviceAppStateRepository
    private val favoriteItemsRepository: FavoriteItemsRepository = dependencies.favoriteItemsRepository
    private val favoriteItemsSession: FavoriteItemsSession = dependencies.favoriteItemsSession
    private val profileRepository: ProfileRepository = dependencies.profileRepository
    private val deviceWorkspaceRepository: DeviceWorkspaceRepository = dependencies.deviceWorkspaceRepository
    private val activeProfileRepository: ActiveProfileRepository = dependencies.activeProfileRepository
    private val appearanceStyleRepository: AppearanceStyleRepository = dependencies.appearanceStyleRepository
    private val annotationCollectionRepository: AnnotationCollectionRepository =
        dependencies.annotationCollectionRepository
    private val pronunciationLexiconRepository: FilePronunciationLexiconRepository =
        dependencies.pronunciationLexiconRepository
    private val ttsTextPreparer: TtsTextPreparer = dependencies.ttsTextPreparer
    private val widgetContentAccess: WidgetContentAccessImpl = dependencies.widgetContentAccess
    private val widgetSnapshotProvider: WidgetSnapshotProvider = dependencies.widgetSnapshotProvider
    private val widgetRefresher: WidgetRefresher = dependencies.widgetRefresher
    /**
     * Deferred the same way: dependencies.widgetProfileSettingsWriter is read on first access, not
     * while the graph is built, and the value is kept after that.
     */
    private val widgetProfileSettingsWriter by lazy { dependencies.widgetProfileSettingsWriter }
    private val widgetPaintSnapshotWriter: WidgetPaintSnapshotWriter = dependencies.widgetPaintSnapshotWriter
    private val widgetController: WidgetController = dependencies.widgetController
    private val memorizeCollectionRepository: MemorizeCollectionRepository =
        dependencies.memorizeCollectionRepository
    private val memorizeSpeechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository =
        dependencies.memorizeSpeechSubstitutionsRepository
    private val importEngine: ImportEngine = dependencies.importEngine
    private val importFeatureDependencies: ImportFeatureDependencies = dependencies.importFeatureDependencies
    private val exportEngine: ExportEngine = dependencies.exportEngine
    private val exportFeatureDependencies: ExportFeatureDependencies = dependencies.exportFeatureDependencies
    private val noteRepository: NoteRepository = dependencies.noteRepository
    private val noteDraftRegistry: NoteDraftRegistry = dependencies.noteDraftRegistry
    private val secureTokenStorage: SecureTokenStorage = dependencies.secureTokenStorage
    private val fontCatalogRepository: FontCatalogRepository = dependencies.fontCatalogRepository
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator =
        dependencies.profileSettingsRecoveryCoordinator
    private val moduleShareArchiveCreator: ModuleShareArchiveCreator = dependencies.moduleShareArchiveCreator
    private val moduleManagementDependencies: ModuleManagementDependencies =
        dependencies.moduleManagementDependencies
    private val bibleSession: BibleSession = dependencies.bibleSession
    private val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies =
        dependencies.modulesSelectionByLanguage
    private val moduleSelection: ModuleSelectionFeatureDependencies = dependencies.moduleSelection
    private val bibleModulesForComparison: BibleModulesForComparisonFeatureDependencies =
        dependencies.bibleModulesForComparison
    private val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies =
        dependencies.bibleModuleSetForComparison
    private val commentaryModulesForVerse: CommentaryModulesForVerseFeatureDependencies =
        dependencies.commentaryModulesForVerse
    private val moduleHtmlFullScreenController: ModuleHtmlFullScreenController =
        dependencies.moduleHtmlFullScreenController
    private val ttsSession: TtsSession = dependencies.ttsSession
    private val systemExitConfirmation: SystemExitConfirmation = dependencies.systemExitConfirmation
    /**
     * The last of the objects taken from AppDependencies. The fields below hold only view models
     * that this graph caches itself.
     */
    private val workspaceScreenDependencies: WorkspaceScreenDependencies = dependencies.workspaceScreenDependencies

    /**
     * Single-instance slots. Each holds null until a view model is stored and never holds more
     * than one instance of its type.
     */
    private var appearanceStyleViewModelInstance: AppearanceStyleViewModel? = null
    private var appearanceStyleAutoSelectViewModelInstance: AppearanceStyleAutoSelectViewModel? = null
    private var bibleSearchViewModelInstance: BibleSearchViewModel? = null
    private var wordUsageStatisticsViewModelInstance: WordUsageStatisticsViewModel? = null
    private var strongNumberUsageViewModelInstance: StrongNumberUsageViewModel? = null
    private var biblePositionSelectionViewModelInstance: BiblePositionSelectionViewModel? = null
    private var troubleshootViewModelInstance: TroubleshootViewModel? = null
    private var startupRecoveryViewModelInstance: StartupRecoveryViewModel? = null
    private var annotationsViewModelInstance: AnnotationsViewModel? = null
    /**
     * Keyed by a String, so each key maps to at most one commentary window view model while
     * several windows can exist side by side. mutableMapOf gives an unsynchronized LinkedHashMap,
     * so these maps must be used from one thread or under a lock.
     */
    private val commentaryWindowViewModelInstances: MutableMap<String, CommentaryWindowViewModel> = mutableMapOf()
    private val dictionaryWindowViewModelInstances: MutableMap<String, DictionaryWindowViewModel> = mutableMapOf()
    /**
     * The same one-per-key rule covers note lists, note selection and note editors. Each map holds
     * at most one view model per String key.
     */
    private val noteListViewModelInstances: MutableMap<String, NoteListViewModel> = mutableMapOf()
    private val notesSelectViewModelInstances: MutableMap<String, NotesSelectViewModel> = mutableMapOf()
    private val noteEditorViewModelInstances: MutableMap<String, NoteEditorViewModel> = mutableMapOf()
    private var notesSearchViewModelInstance: NotesSearchViewModel? = null
    private var commentarySearchViewModelInstance: CommentarySearchViewModel? = null
    private var dictionarySearchViewModelInstance: DictionarySearchViewModel? = null
    private var dictionaryTopicLookupViewModelInstance: DictionaryTopicLookupViewModel? = null
    private var userDefinedCrossReferencesViewModelInstance: UserDefinedCrossReferencesViewModel? = null
    /**
     * Built by createViewModel on first access and then kept for the lifetime of this graph. Later
     * reads return that same view model rather than a new one.
     */
    private val moduleManagementViewModel by lazy { moduleManagementDependencies.createViewModel() }
    /**
     * Bible window view models follow the same rule: one instance per String key, in an
     * unsynchronized map.
     */
    private val bibleWindowViewModelInstances: MutableMap<String, BibleWindowViewModel> = mutableMapOf()
    /**
     * The workspace view model has one slot like the others above. It stays null until an instance
     * is stored.
     */
    private var workspaceViewModelInstance: WorkspaceViewModel? = null
}
