/*
 * Builds the application's object graph once, inside the AppGraph constructor, from the platform
 * services in AppDependencies. The order is fixed: diagnostic logging, then the shared sync apply
 * gate and module caches, the module repositories, versification and reference recognition, module
 * download and install, cloud sync, user-data repositories, widgets, import and export, and last
 * the bundle handed to the workspace screen. Most file and SQLite repositories share one
 * syncApplyGate, and the module SQLite repositories share one read cache and one metadata cache.
 * Many lambdas read the live profile preferences through workspaceViewModelInstance when called,
 * using defaults while it is null.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.coroutines.platformRunBlocking
import ua.fenvovan.mp.common.diagnostics.CompositeLogger
import ua.fenvovan.mp.common.diagnostics.CrashLogRecorder
import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.RingBufferFileLogger
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.port.ActableNotificationDeepLink
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.ui.gesture.MenuPullTabSystemGestureShield
import ua.fenvovan.mp.common.ui.gesture.PlatformPointerGestures
import ua.fenvovan.mp.data.annotation.FileAnnotationCollectionRepository
import ua.fenvovan.mp.data.annotation.bundled.BundledAnnotationCollectionSeeder
import ua.fenvovan.mp.data.bible.markup.BibleMarkupRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleFootnotesModuleDataSource
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleStructureRepositoryImpl
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.bible.module.BibleReferenceDataRepositoryCached
import ua.fenvovan.mp.data.bible.module.BundledBookNamesSource
import ua.fenvovan.mp.data.bible.module.CompositeBibleModuleRepository
import ua.fenvovan.mp.data.bible.randomverse.RandomVerseModuleAccessImpl
import ua.fenvovan.mp.data.bible.search.BibleSearchDependencies
import ua.fenvovan.mp.data.bible.strong.StrongNumberUsageRepositorySqlite
import ua.fenvovan.mp.data.bible.versification.VersificationRepositoryCached
import ua.fenvovan.mp.data.bookabbreviation.FileBookAbbreviationSetRepository
import ua.fenvovan.mp.data.commentary.CommentaryRepositorySqlite
import ua.fenvovan.mp.data.crossreference.CrossReferencesRepositorySqlite
import ua.fenvovan.mp.data.dictionary.DictionaryRepositorySqlite
import ua.fenvovan.mp.data.dictionary.lookup.DictionaryLookupRepositorySqlite
import ua.fenvovan.mp.data.dictionary.wordforms.InstalledWordFormsCompanionResolver
import ua.fenvovan.mp.data.exportpath.ExportEngineImpl
import ua.fenvovan.mp.data.favorite.FileFavoriteItemsRepository
import ua.fenvovan.mp.data.importpath.ImportEngineImpl
import ua.fenvovan.mp.data.memorize.FileMemorizeCollectionRepository
import ua.fenvovan.mp.data.memorize.FileMemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.data.module.catalog.InstalledModuleCatalogRepository
import ua.fenvovan.mp.data.module.catalog.InstalledModulesMetadataCache
import ua.fenvovan.mp.data.module.download.DefaultModulePendingOperationApplier
import ua.fenvovan.mp.data.module.download.FileSystemBundleExtraFileUsageProvider
import ua.fenvovan.mp.data.module.download.FileSystemBundleExtraFilesQuery
import ua.fenvovan.mp.data.module.download.FenvoVanModuleDownloadRepository
import ua.fenvovan.mp.data.module.download.FenvoVanRegistrySources
import ua.fenvovan.mp.data.module.initial.InitialModuleDownloadCoordinatorImpl
import ua.fenvovan.mp.data.module.registry.FileModulesUpdateAcknowledgeDatesStore
import ua.fenvovan.mp.data.module.registry.SqliteModuleRegistryCache
import ua.fenvovan.mp.data.module.registry.extra.FileExtraModuleRegistryRepository
import ua.fenvovan.mp.data.module.share.FileModuleShareArchiveCreator
import ua.fenvovan.mp.data.note.FileNoteRepository
import ua.fenvovan.mp.data.note.legacy.ClassicNotesImporter
import ua.fenvovan.mp.data.profile.FileActiveProfileRepository
import ua.fenvovan.mp.data.profile.FileDeviceAppStateRepository
import ua.fenvovan.mp.data.profile.FileDeviceWorkspaceRepository
import ua.fenvovan.mp.data.profile.FileProfileRepository
import ua.fenvovan.mp.data.profile.ProfileJsonCodec
import ua.fenvovan.mp.data.readingplan.FileReadingPlanRepository
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.style.FileAppearanceStyleRepository
import ua.fenvovan.mp.data.style.FileFontCatalogRepository
import ua.fenvovan.mp.data.subheading.SubheadingsRepositorySqlite
import ua.fenvovan.mp.data.sync.CloudSyncErrorIndicator
import ua.fenvovan.mp.data.sync.ModuleReadApplyQuiesce
import ua.fenvovan.mp.data.sync.RoutingCloudStorageProvider
import ua.fenvovan.mp.data.sync.SyncApplyGateImpl
import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.data.sync.SyncRepositoryImpl
import ua.fenvovan.mp.data.tts.lexicon.FilePronunciationLexiconRepository
import ua.fenvovan.mp.data.widget.FileWidgetPaintSnapshotWriter
import ua.fenvovan.mp.data.widget.WidgetContentAccessImpl
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.module.UnavailableBibleModuleRepository
import ua.fenvovan.mp.domain.bible.randomverse.RandomBiblePositionGenerator
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProviderFactory
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrder
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.bible.versification.VersificationRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSetRepository
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCompanionResolver
import ua.fenvovan.mp.domain.module.DefaultModuleSelector
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.module.download.ModuleInstaller
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.download.ModuleUninstaller
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.module.registry.ModulesFirstStartTimestamp
import ua.fenvovan.mp.domain.module.registry.extra.ExtraModuleRegistryRepository
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository
import ua.fenvovan.mp.domain.sync.SyncAppliedPathBus
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.lexicon.TtsTextPreparer
import ua.fenvovan.mp.domain.widget.WidgetController
import ua.fenvovan.mp.domain.widget.WidgetSnapshotProvider
import ua.fenvovan.mp.feature.bible.introduction.BibleModuleIntroductionLoader
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.exportpath.ExportViewModel
import ua.fenvovan.mp.feature.favorite.FavoriteItemsSession
import ua.fenvovan.mp.feature.importpath.ImportViewModel
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFullScreenController
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Holds every long-lived service of the app. All of the vals below are assigned in the single init
 * block, in dependency order. A val that is read by an eager constructor argument must already be
 * assigned at that point. A val that is read only inside a lambda may be assigned later, as long
 * as that lambda does not run before the assignment.
 */
class AppGraph(
    private val dependencies: AppDependencies,
) {
    /**
     * One codec instance is shared by the device app state, profile, device workspace and active
     * profile repositories, so all of them read and write profile JSON in the same way.
     */
    private val profileJsonCodec: ProfileJsonCodec = dependencies.profileJsonCodec
    /**
     * SupervisorJob keeps a failing child from cancelling the scope or its sibling jobs. This
     * matters because log migration, session restore, collection seeding, archive migration and
     * sync applies all run as independent fire-and-forget launches here. Launches use the default
     * dispatcher unless they pass io or sync explicitly.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + dependencies.dispatcherProvider.default)
    /**
     * Holds the job returned by the "ensure" launch at the end of init. It is a nullable var
     * because it can only be assigned after the reference data repository exists.
     */
    private var bibleReferenceDataRefreshJob: Job? = null
    /**
     * Set to the durable dependencies.fileSystem, and only after the blocking migration has
     * finished. The ring buffer logger, crash recorder and diagnostic log reader all use this one
     * file system, so the reader sees what the loggers wrote.
     */
    private val diagnosticLogFileSystem: FileSystem
    private val ringBufferFileLogger: RingBufferFileLogger
    /**
     * Sends each entry to the platform logger and to the ring buffer file. Services built with
     * dependencies.logger instead of this field skip ringBufferFileLogger, so their messages stay
     * out of the diagnostic file.
     */
    private val logger: Logger
    /**
     * Startup lines take their own path: to the platform logger, and straight into the ring
     * buffer's startup record. They do not pass through the composite logger.
     */
    private val startupProcessLogger: StartupProcessLogger
    /**
     * One gate is shared by nearly every repository that touches synced files or module databases,
     * and by the sync repository that applies cloud changes. When it reports idle, pending sync
     * applies are retried.
     */
    private val syncApplyGate: SyncApplyGate
    /**
     * Voice preferences live in dependencies.keyValueStorage, not in the profile.
     */
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences
    /**
     * Its preference lambda runs on every query and walks workspaceViewModelInstance down to
     * profile prefs. A null at any step yields null prefs, which is the case before the workspace
     * view model exists.
     */
    private val compositeBibleModules: CompositeBibleModules
    /**
     * Shared read cache for module SQLite files. Sync apply and quiescing evict idle entries by
     * path, and pending module operations wait for eviction before they take writable access.
     */
    private val moduleSqliteReadCache: ModuleSqliteReadCache
    /**
     * Cached on dependencies.cacheFileSystem and logged through the platform logger only. Every
     * module repository that accepts a metadataCache receives this same instance.
     */
    private val installedModulesMetadataCache: InstalledModulesMetadataCache
    /**
     * Internal so other code in the same module can reach the composite Bible repository that the
     * whole graph uses.
     */
    internal val bibleModuleRepository: BibleModuleRepository
    private val bookAbbreviationSetRepository: BookAbbreviationSetRepository
    private val bookAbbreviationResolver: BookAbbreviationResolver
    private val bibleFootnotesModuleDataSource: BibleFootnotesModuleDataSource
    private val crossReferencesRepository: CrossReferencesRepository
    private val subheadingsRepository: SubheadingsRepository
    private val commentaryRepository: CommentaryRepository
    private val dictionaryRepository: DictionaryRepository
    private val classicReadingPlansImporter: ClassicReadingPlansImporter
    private val classicNotesImporter: ClassicNotesImporter
    private val readingPlanRepository: ReadingPlanRepository
    private val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory
    /**
     * Resolved on first access. That first access happens while init builds the Bible search and
     * workspace dependencies, so in practice the value is read before construction ends.
     */
    private val strongReplacementLexiconSelector by lazy { dependencies.strongReplacementLexiconSelector }
    /**
     * Built early because several later features reuse its loader, htmlComposer and htmlBaseUrl,
     * in particular the Strong number usage feature.
     */
    private val dictionaryWindowDependencies: DictionaryWindowFeatureDependencies
    private val bibleModuleTextRepository: BibleModuleTextRepository
    private val startupRecoveryCoordinator: StartupRecoveryCoordinator
    private val diagnosticLogReader: DiagnosticLogReader
    private val appVersion: String
    private val appRestarter: AppRestarter
    private val cacheFileSystem: FileSystem
    private val menuPullTabSystemGestureShield: MenuPullTabSystemGestureShield
    private val platformPointerGestures: PlatformPointerGestures
    /**
     * Nullable, and passed along unchanged to every feature that takes it, so each consumer has to
     * handle a missing provider.
     */
    private val languageDisplayNameProvider: LanguageDisplayNameProvider?
    private val bibleSearch: BibleSearchDependencies
    private val moduleCatalogRepository: ModuleCatalogRepository
    private val dictionaryLookupRepository: DictionaryLookupRepository
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator
    /**
     * One bundled book-names source feeds both the versification repository and the bundled
     * abbreviations lambda of the reference data cache.
     */
    private val bibleReferenceDataBookNamesSource: BundledBookNamesSource
    private val versificationRepositoryCached: VersificationRepositoryCached
    /**
     * Same object as versificationRepositoryCached. The concrete field keeps access to the caching
     * type, and this one is the interface handed to the coordinator.
     */
    private val versificationRepository: VersificationRepository
    private val versificationCoordinator: VersificationCoordinator
    /**
     * currentVersification is read once, at construction. The lambda given to
     * BibleModuleTextRepositoryImpl reads the same property again on every call instead.
     */
    private val bibleReferenceCurrentVersification: CurrentVersification
    private val bibleVerseListPlainTextLoader: BibleVerseListPlainTextLoader
    private val bibleReferenceDataRepositoryCached: BibleReferenceDataRepositoryCached

    /**
     * Same object as bibleReferenceDataRepositoryCached. Init calls ensureCurrent on this
     * interface view.
     */
    private val bibleReferenceDataRepository: BibleReferenceDataRepository

    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase
    private val modulesUpdateAcknowledgeDatesStore: FileModulesUpdateAcknowledgeDatesStore
    private val modulesFirstStartTimestamp: ModulesFirstStartTimestamp
    /**
     * One download repository object serves three roles. It is also assigned to
     * moduleRegistryRepository, moduleInstaller and moduleUninstaller.
     */
    private val moduleDownloadRepository: FenvoVanModuleDownloadRepository
    private val moduleRegistryRepository: ModuleRegistryRepository
    private val moduleInstaller: ModuleInstaller
    private val moduleUninstaller: ModuleUninstaller
    private val extraModuleRegistryRepository: ExtraModuleRegistryRepository
    private val wordFormsCompanionResolver: WordFormsCompanionResolver
    private val modulePendingOperationApplier: ModulePendingOperationApplier
    private val initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator
    private val bibleModuleStructureRepository: BibleModuleStructureRepository

    private val randomVerseModuleAccess: RandomVerseModuleAccessImpl
    private val randomBiblePositionGenerator: RandomBiblePositionGenerator
    private val subheadingsLoader: SubheadingsLoader
    private val syncAppliedPathBus: SyncAppliedPathBus
    private val ttsTextPreparer: TtsTextPreparer
    private val widgetContentAccess: WidgetContentAccessImpl
    /**
     * Either the platform writer or, when none is supplied, a file-based writer on the cache file
     * system.
     */
    private val widgetPaintSnapshotWriter: WidgetPaintSnapshotWriter
    private val importFeatureDependencies: ImportFeatureDependencies
    private val exportFeatureDependencies: ExportFeatureDependencies
    private val noteDraftRegistry: NoteDraftRegistry
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator
    private val moduleShareArchiveCreator: ModuleShareArchiveCreator
    private val moduleManagementDependencies: ModuleManagementDependencies
    private val moduleHtmlFullScreenController: ModuleHtmlFullScreenController

    /**
     * Statement order matters: loggers come first so that construction is logged, the sync gate
     * and caches come before every repository that takes them, and the large feature bundle comes
     * last because it reads almost every field.
     */
    init {
        val durableDiagnosticLogFileSystem = dependencies.fileSystem
        // Runs the migration to completion on the constructing thread before any logger writes to
        // the durable file system. The same migration is launched again on the io dispatcher once
        // the loggers exist.
        platformRunBlocking { migrateDiagnosticLogsToDurable(durableDiagnosticLogFileSystem) }
        diagnosticLogFileSystem = durableDiagnosticLogFileSystem
        // Its writes are launched on backgroundScope with the io dispatcher, so a logging call
        // does not wait for file I/O.
        ringBufferFileLogger = RingBufferFileLogger(
            delegate = diagnosticLogFileSystem,
            writeScope = backgroundScope,
            writeDispatcher = dependencies.dispatcherProvider.io,
        )
        // Order of delegates is the platform logger first, then the ring buffer file.
        logger = CompositeLogger(
            listOf(
                dependencies.logger,
                ringBufferFileLogger,
            ),
        )
        startupProcessLogger = StartupProcessLogger(
            delegate = dependencies.logger,
            diagnosticSink = ringBufferFileLogger::recordStartupLine,
        )
        // Second migration pass, in the background, after the loggers are in place. Construction
        // does not wait for it.
        backgroundScope.launch(dependencies.dispatcherProvider.io) {
            migrateDiagnosticLogsToDurable(diagnosticLogFileSystem)
        }
        startupProcessLogger.log("AppGraph construction started (version ${dependencies.appVersion})")
        // Installed right after logging is ready and before the rest of the graph is built. The
        // recorder writes to the same diagnostic file system and is tagged with the app version.
        dependencies.crashDiagnosticsInstaller.install(CrashLogRecorder(diagnosticLogFileSystem, dependencies.appVersion))
        // Created before any repository, because nearly all of them take this gate as a
        // constructor argument.
        syncApplyGate = SyncApplyGateImpl()
        ttsDeviceVoicePreferences = TtsDeviceVoicePreferences(dependencies.keyValueStorage)
        // Resolves prefs lazily each time it is asked. When no profile is loaded yet, it gets null
        // instead of failing.
        compositeBibleModules = CompositeBibleModules {
            workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs
        }
        // Reads go through the module storage database provider under the shared gate, so cached
        // connections follow the same apply rules as the repositories.
        moduleSqliteReadCache = ModuleSqliteReadCache(dependencies.moduleStorageDatabaseProvider, syncApplyGate)
        installedModulesMetadataCache = InstalledModulesMetadataCache(
            fileSystem = dependencies.cacheFileSystem,
            dispatcher = dependencies.dispatcherProvider.io,
            logger = dependencies.logger,
        )
        // The delegate is chosen by reference identity. If the platform supplies any repository
        // other than the UnavailableBibleModuleRepository object, that one is used. Otherwise a
        // SQLite repository is built on the shared provider, gate and caches. Book order comes
        // from the profile's book sets when a profile is loaded, and is BibleBooksOrder.DEFAULT
        // otherwise.
        bibleModuleRepository = CompositeBibleModuleRepository(
            delegate = if (dependencies.bibleModuleRepository !== UnavailableBibleModuleRepository) {
                dependencies.bibleModuleRepository
            } else {
                BibleModuleRepositorySqlite(
                    databaseProvider = dependencies.moduleStorageDatabaseProvider,
                    syncApplyGate = syncApplyGate,
                    cache = moduleSqliteReadCache,
                    metadataCache = installedModulesMetadataCache,
                    logger = dependencies.logger,
                )
            },
            local = compositeBibleModules,
            userOrder = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bookSets?.booksOrder()
                    ?: BibleBooksOrder.DEFAULT
            },
        )
        bookAbbreviationSetRepository = FileBookAbbreviationSetRepository(dependencies.fileSystem, syncApplyGate)
        // The language lambda loads module info on each call. For an abbreviation that has no
        // installed module, info is null, so the resolver receives ModuleLanguages(null,
        // emptyMap()) rather than an error.
        bookAbbreviationResolver = BookAbbreviationResolver(bookAbbreviationSetRepository) { abbreviation ->
            val info = bibleModuleRepository.loadInfo(abbreviation)
            BookAbbreviationResolver.ModuleLanguages(info?.language, info?.languageByBookNumber() ?: emptyMap())
        }
        // Footnotes read from module storage and also consult compositeBibleModules, so composite
        // modules are covered the same way the Bible repository covers them.
        bibleFootnotesModuleDataSource = BibleFootnotesModuleDataSource(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            compositeModules = compositeBibleModules,
        )
        // The cross reference, subheading and commentary repositories share the one read cache and
        // metadata cache. The dictionary repository below takes the metadata cache but no read
        // cache.
        crossReferencesRepository = CrossReferencesRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            fileSystem = dependencies.fileSystem,
            cache = moduleSqliteReadCache,
            metadataCache = installedModulesMetadataCache,
        )
        subheadingsRepository = SubheadingsRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            cache = moduleSqliteReadCache,
            metadataCache = installedModulesMetadataCache,
        )
        commentaryRepository = CommentaryRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            fileSystem = dependencies.fileSystem,
            cache = moduleSqliteReadCache,
            metadataCache = installedModulesMetadataCache,
        )
        dictionaryRepository = DictionaryRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            fileSystem = dependencies.fileSystem,
            metadataCache = installedModulesMetadataCache,
        )
        // The classic importers are built once and shared: the reading plan repository and the
        // import engine both use these two instances.
        classicReadingPlansImporter = ClassicReadingPlansImporter(dependencies.fileSystem, syncApplyGate)
        classicNotesImporter = ClassicNotesImporter(dependencies.fileSystem, syncApplyGate)
        // Logs through the composite logger, so reading plan messages reach the diagnostic file.
        readingPlanRepository = FileReadingPlanRepository(
            fileSystem = dependencies.fileSystem,
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            sqliteCache = moduleSqliteReadCache,
            metadataCache = installedModulesMetadataCache,
            classicImporter = classicReadingPlansImporter,
            logger = logger,
        )
        // Strong number replacements are looked up through the dictionary repository. The
        // resulting factory is passed to Bible search and to word usage statistics.
        strongNumberReplacementProviderFactory = StrongNumberReplacementProviderFactory(
            strongxRepository = dictionaryRepository,
        )
        // The view model factory is passed as a function reference, so a view model is created
        // only when the dictionary window asks for one.
        dictionaryWindowDependencies = DictionaryWindowFeatureDependencies(
            dictionaryRepository = dictionaryRepository,
            commentaryRepository = commentaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            bibleModuleRepository = bibleModuleRepository,
            dictionaryWindowViewModelFactory = ::dictionaryWindowViewModel,
        )
        // The versification lambdas read versificationCoordinator, which is assigned further down
        // in init. They work only because they run after construction; calling any of them earlier
        // would reach an unassigned field. With no loaded profile, both display settings return
        // false.
        bibleModuleTextRepository = BibleModuleTextRepositoryImpl(
            delegate = bibleModuleRepository,
            footnotesSource = bibleFootnotesModuleDataSource,
            logger = logger,
            currentVersification = { versificationCoordinator.currentVersification },
            moduleVersificationId = { abbreviation, bookNumber ->
                versificationCoordinator.moduleVersificationId(abbreviation, bookNumber)
            },
            resolveModuleVersificationWhereDiffers = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace?.showModuleVersificationWhereDiffers
                    ?: false
            },
            resolveDisplayDigitsSetting = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bible?.interaction?.usingNationalDigits
                    ?: false
            },
            segmentSplitPlanForModule = { moduleAbbreviation, bookNumber, chapterNumber, verseNumber ->
                versificationCoordinator.segmentSplitPlanForModule(moduleAbbreviation, bookNumber, chapterNumber, verseNumber)
            },
        )
        startupRecoveryCoordinator = StartupRecoveryCoordinator(dependencies.keyValueStorage)
        // Reads back the same file system the ring buffer and crash recorder write to, and tags
        // its output with the app version.
        diagnosticLogReader = DiagnosticLogReader(diagnosticLogFileSystem, dependencies.appVersion)
        appVersion = dependencies.appVersion
        appRestarter = dependencies.appRestarter
        cacheFileSystem = dependencies.cacheFileSystem
        menuPullTabSystemGestureShield = dependencies.menuPullTabSystemGestureShield
        platformPointerGestures = dependencies.platformPointerGestures
        languageDisplayNameProvider = dependencies.languageDisplayNameProvider
        // Search gets both the module storage and the registry cache databases. It also gets the
        // composite logger, the shared gate, the read cache and the composite modules, so its
        // module reads follow the same rules as the repositories.
        bibleSearch = BibleSearchDependencies.create(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            registryDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
            logger = logger,
            syncApplyGate = syncApplyGate,
            compositeBibleModules = compositeBibleModules,
            moduleSqliteReadCache = moduleSqliteReadCache,
        )
        // Combines the installed-module lists of the Bible, commentary, dictionary, cross
        // reference, subheading and reading plan repositories, so it has to be built after all of
        // them.
        moduleCatalogRepository = InstalledModuleCatalogRepository(
            biblesRepository = bibleModuleRepository,
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            commentaryRepository = commentaryRepository,
            dictionaryRepository = dictionaryRepository,
            crossReferencesRepository = crossReferencesRepository,
            subheadingsRepository = subheadingsRepository,
            readingPlanRepository = readingPlanRepository,
            compositeBibleModules = compositeBibleModules,
        )
        // Lookup data is read from module storage and written to the registry cache database,
        // using the catalog to know which dictionaries are installed.
        dictionaryLookupRepository = DictionaryLookupRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            registryDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            dictionaryRepository = dictionaryRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
        )
        // beforeIndexing calls yield, which suspends once so other coroutines waiting on the same
        // dispatcher can run before indexing starts.
        dictionaryLookupIndexingCoordinator = DictionaryLookupIndexingCoordinator(
            repository = dictionaryLookupRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
            beforeIndexing = { yield() },
        )
        bibleReferenceDataBookNamesSource = BundledBookNamesSource()
        // Cached versification data lives in the registry cache database. Book names come from the
        // bundled source shared with reference data.
        versificationRepositoryCached = VersificationRepositoryCached(
            fileSystem = dependencies.fileSystem,
            registryCacheDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookNamesSource = bibleReferenceDataBookNamesSource,
            logger = logger,
        )
        versificationRepository = versificationRepositoryCached
        // selectedCombinedVersificationId returns a versificationId only when the mode is
        // MODULE_SELECTED_COMBINED, and null otherwise. keepCombinedMode is true only for
        // MODULE_KEEP_COMBINED. For example, in MODULE_KEEP_COMBINED mode the first lambda gives
        // null and the second gives true. With no profile, they give null and false, since null
        // never equals the enum value. Versification is always enabled here.
        versificationCoordinator = VersificationCoordinator(
            repository = versificationRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            selectedCombinedVersificationId = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace
                    ?.takeIf { workspace -> workspace.versificationMode == VersificationMode.MODULE_SELECTED_COMBINED }
                    ?.versificationId
            },
            keepCombinedMode = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace?.versificationMode ==
                    VersificationMode.MODULE_KEEP_COMBINED
            },
            logger = logger,
            versificationEnabled = true,
            compositeBibleModules = compositeBibleModules,
        )
        bibleReferenceCurrentVersification = versificationCoordinator.currentVersification
        // Loads verse lists as plain text through the composite Bible repository, mapping
        // positions through the coordinator.
        bibleVerseListPlainTextLoader = BibleVerseListPlainTextLoader(
            bibleRepository = bibleModuleRepository,
            versificationCoordinator = versificationCoordinator,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        // Stored on the cache file system. Bundled abbreviations for the requested languages are
        // delegated to the shared book-names source.
        bibleReferenceDataRepositoryCached = BibleReferenceDataRepositoryCached(
            bibleModuleRepository = bibleModuleRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            fileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            bundledAbbreviationsSource = { languages -> bibleReferenceDataBookNamesSource.loadAbbreviations(languages) },
        )
        bibleReferenceDataRepository = bibleReferenceDataRepositoryCached
        // Recognition combines the cached reference data with the user's book abbreviation sets,
        // resolved through module languages.
        recognizeBibleReferences = RecognizeBibleReferencesUseCase(
            referenceDataRepository = bibleReferenceDataRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
        modulesUpdateAcknowledgeDatesStore = FileModulesUpdateAcknowledgeDatesStore(
            fileSystem = dependencies.fileSystem,
            logger = logger,
        )
        // The first-start timestamp is kept in key-value storage, separately from the file-based
        // acknowledge dates.
        modulesFirstStartTimestamp = ModulesFirstStartTimestamp(dependencies.keyValueStorage)
        // When no registry sources are given, the production sources are used. The registry cache
        // is created inline and is not kept as a field. Install changes call back into
        // onInstalledModulesChanged, and versification sources are reported to the coordinator as
        // they are installed.
        moduleDownloadRepository = FenvoVanModuleDownloadRepository(
            urlDownloader = dependencies.urlDownloader,
            zipArchiveExtractor = dependencies.zipArchiveExtractor,
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            logger = logger,
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            registrySources = dependencies.registrySources ?: FenvoVanRegistrySources.production,
            moduleDownloadUrlTransform = dependencies.moduleDownloadUrlTransform,
            cache = SqliteModuleRegistryCache(dependencies.moduleRegistryCacheDatabaseProvider, logger),
            moduleStorageDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
            onInstalledModulesChanged = ::onInstalledModulesChanged,
            modulesUpdateAcknowledgeDatesStore = modulesUpdateAcknowledgeDatesStore,
            modulesFirstStartTimestamp = modulesFirstStartTimestamp,
            systemLanguageCodeProvider = { dependencies.systemLocaleProvider.systemLanguageCode() },
            syncApplyGate = syncApplyGate,
            onVersificationSourceInstalled = versificationCoordinator::onModuleInstalled,
        )
        // The three interface views below all point at the download repository, so install,
        // uninstall and registry queries share that object's state.
        moduleRegistryRepository = moduleDownloadRepository
        moduleInstaller = moduleDownloadRepository
        moduleUninstaller = moduleDownloadRepository
        // Extra registries are downloaded and unpacked with the same downloader and zip extractor
        // as regular modules, and their files are written under the shared gate.
        extraModuleRegistryRepository = FileExtraModuleRegistryRepository(
            fileSystem = dependencies.fileSystem,
            urlDownloader = dependencies.urlDownloader,
            zipArchiveExtractor = dependencies.zipArchiveExtractor,
            syncApplyGate = syncApplyGate,
            logger = logger,
        )
        // Resolves companion word-forms modules from the installed catalog, dictionary data and
        // the registry.
        wordFormsCompanionResolver = InstalledWordFormsCompanionResolver(
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryRepository = dictionaryRepository,
            moduleRegistryRepository = moduleDownloadRepository,
        )
        // onLocalFilesDeleted records each deleted path with syncRepository and then signals
        // syncCoordinator once. Both fields are assigned later in init, so this callback must not
        // run during construction. Eviction is awaited path by path, in order, before writable
        // access.
        modulePendingOperationApplier = DefaultModulePendingOperationApplier(
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            onModulesChanged = ::onPendingModuleOperationsApplied,
            onLocalFilesDeleted = { relativePaths ->
                relativePaths.forEach { path -> syncRepository.recordLocalDelete(path) }
                syncCoordinator.onLocalDataMayHaveChanged()
            },
            awaitSqliteEvictionForWritableAccess = { paths ->
                paths.forEach { path -> moduleSqliteReadCache.awaitEvictForWritableAccess(path) }
            },
        )
        // Reuses the download repository as both registry and installer. beforeDownload yields
        // once so other queued coroutines run before downloading starts.
        initialModuleDownloadCoordinator = InitialModuleDownloadCoordinatorImpl(
            moduleCatalogRepository = moduleCatalogRepository,
            bibleModuleRepository = bibleModuleRepository,
            moduleRegistryRepository = moduleDownloadRepository,
            moduleInstaller = moduleDownloadRepository,
            modulePendingOperationApplier = modulePendingOperationApplier,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            wordFormsCompanionResolver = wordFormsCompanionResolver,
            logger = logger,
            backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
            beforeDownload = { yield() },
        )

        startupProcessLogger.log("AppGraph initialized (version $appVersion)")
        // The cache refresh runs in the background after the core graph is logged as initialized.
        // coroutineScope makes the launched body wait for any child coroutines started inside it
        // before the job completes.
        bibleReferenceDataRefreshJob = launchBibleReferenceDataCacheJob("ensure") {
            coroutineScope {
                bibleReferenceDataRepository.ensureCurrent()
            }
        }
        // Book order uses the same rule as the composite Bible repository: the profile's book sets
        // when a profile is loaded, BibleBooksOrder.DEFAULT otherwise.
        bibleModuleStructureRepositoryImpl = BibleModuleStructureRepositoryImpl(
            bibleRepository = bibleModuleRepository,
            registryCacheDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            preferredOrder = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bookSets?.booksOrder()
                    ?: BibleBooksOrder.DEFAULT
            },
        )
        bibleModuleStructureRepository = bibleModuleStructureRepositoryImpl
        // Random verse access combines module text, structure, versification and abbreviation
        // resolution. The position generator and the widget snapshot provider both draw on it.
        randomVerseModuleAccess = RandomVerseModuleAccessImpl(
            bibleRepository = bibleModuleRepository,
            structureRepository = bibleModuleStructureRepository,
            versificationCoordinator = versificationCoordinator,
            abbreviationResolver = bookAbbreviationResolver,
        )
        randomBiblePositionGenerator = RandomBiblePositionGenerator(randomVerseModuleAccess)
        // Built after the structure repository because it takes that repository as an argument.
        subheadingsLoader = SubheadingsLoader(
            subheadingsRepository = subheadingsRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            bibleRepository = bibleModuleRepository,
            versificationCoordinator = versificationCoordinator,
            dispatcherProvider = dependencies.dispatcherProvider,
            structureRepository = bibleModuleStructureRepository,
            abbreviationResolver = bookAbbreviationResolver,
        )
        // Assigned before syncRepository, so plan paths can be published as soon as sync starts.
        syncAppliedPathBus = SyncAppliedPathBus()
        // onSyncChanged uses syncAppliedPathBus, which is assigned just above. Query caches are
        // invalidated before reference
        // data is rebuilt and windows are notified, so windows that reload right away read fresh
        // data.
        syncRepository = SyncRepositoryImpl(
            fileSystem = dependencies.fileSystem,
            cloudProvider = dependencies.cloudStorageProvider,
            networkMonitor = dependencies.networkMonitor,
            cacheFileSystem = dependencies.cacheFileSystem,
            syncApplyGate = syncApplyGate,
            processMemoryMonitor = dependencies.processMemoryMonitor,
            logger = logger,
            onSyncChanged = { changedPaths ->
                invalidateModuleQueryCaches()
                rebuildBibleReferenceDataCacheAfterModuleChange()
                notifyBibleWindowsModulesMayHaveChanged()
                // Reading plan files that arrived through sync are announced on the applied-path bus.
                val planPaths = changedPaths.filter { path ->
                    path.contains(".plan.") || path.startsWith("user/readingplans/")
                }
                if (planPaths.isNotEmpty()) {
                    // Matching is a plain substring or prefix check. For changedPaths
                    // ["user/readingplans/a.json", "user/notes/n.json", "x.plan.json"], planPaths
                    // is the first and third path. Duplicates collapse in the published set.
                    syncAppliedPathBus.publish(planPaths.toSet())
                }
                if (changedPaths.isNotEmpty()) {
                    // Launched so the sync callback returns without waiting for reconciliation.
                    // The three cache and window calls above run even for an empty list, but
                    // reconciliation runs only when at least one path changed.
                    backgroundScope.launch {
                        reconcileOpenCollectionsAfterExternalChange()
                    }
                }
            },
            onSyncAppliedFilesChanged = { changedPaths ->
                notifyBibleWindowsUserPathsApplied(changedPaths)
                val activePath = workspaceViewModelInstance?.state?.value?.profileSession?.profilePath
                if (activePath != null && changedPaths.contains(activePath)) {
                    // Only fires when the profile currently open in the workspace is among the
                    // applied paths. With no workspace, activePath is null and nothing is
                    // forwarded.
                    workspaceViewModelInstance?.cloudSync?.onActiveProfileAppliedFromCloud(activePath)
                }
            },
            evictSqliteCacheForApply = { path -> moduleSqliteReadCache.evictIfIdle(path) },
            activeProfilePath = {
                workspaceViewModelInstance?.state?.value?.profileSession?.deviceAppState?.activeProfilePath
                    ?: workspaceViewModelInstance?.state?.value?.deviceAppState?.activeProfilePath
                    ?: "user/profiles/default.profile.json"
            },
            onActiveProfileCloudUpdate = { update ->
                workspaceViewModelInstance?.cloudSync?.onActiveProfileCloudUpdateReady(update)
            },
            isPathOpenInEditor = { path -> isPathOpenInEditor(path) },
        )
        // Before each sync it asks the workspace's cloud sync to flush pending settings. While
        // there is no workspace view model, the safe call makes that step do nothing.
        syncCoordinator = SyncCoordinator(
            syncRepository = syncRepository,
            networkMonitor = dependencies.networkMonitor,
            cloudProvider = dependencies.cloudStorageProvider,
            flushPendingCloudUploadBeforeSync = {
                workspaceViewModelInstance?.cloudSync?.flushPendingSettingsForSync()
            },
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        // Started only after syncRepository is fully built with all its callbacks in place.
        syncCoordinator.start()
        // Session restore applies only when the provider is a RoutingCloudStorageProvider.
        // runCatching swallows any failure, so a restore error does not cancel this job.
        backgroundScope.launch(dependencies.dispatcherProvider.io) {
            runCatching {
                (dependencies.cloudStorageProvider as? RoutingCloudStorageProvider)?.restoreSessionsIfNeeded()
            }
        }
        // Sets the process-wide deep link handler so that every notification action is routed to
        // this center by record id and action.
        actableNotificationCenter = ActableNotificationCenter(dependencies.systemNotifier).also { center ->
            ActableNotificationDeepLink.setHandler { recordId, action ->
                center.handleDeepLink(recordId, action)
            }
        }
        // Watches syncRepository from backgroundScope. It has to be started explicitly, which
        // happens right after it is built.
        cloudSyncErrorIndicator = CloudSyncErrorIndicator(
            syncRepository = syncRepository,
            scope = backgroundScope,
        )
        cloudSyncErrorIndicator.start()
        bibleMarkupRepository = BibleMarkupRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            syncApplyGate = syncApplyGate,
            fileSystem = dependencies.fileSystem,
        )
        // When module reads quiesce, idle SQLite files are evicted and pending sync applies are
        // retried on the sync dispatcher.
        moduleReadApplyQuiesce = ModuleReadApplyQuiesce(
            evictIdle = { path -> moduleSqliteReadCache.evictIfIdle(path) },
            onQuiesced = { syncRepository.tryApplyPending() },
            scope = backgroundScope,
            targetDispatcher = dependencies.dispatcherProvider.sync,
        )
        // Every time the gate becomes idle, a retry of pending applies is launched on the sync
        // dispatcher. The listener itself returns at once instead of applying inline on the thread
        // that released the gate.
        syncApplyGate.setBecameIdleListener {
            backgroundScope.launch(dependencies.dispatcherProvider.sync) {
                syncRepository.tryApplyPending()
            }
        }
        // Unlike the profile repository, the device app state repository takes no syncApplyGate.
        deviceAppStateRepository = FileDeviceAppStateRepository(
            fileSystem = dependencies.fileSystem,
            profileJsonCodec = profileJsonCodec,
        )
        favoriteItemsRepository = FileFavoriteItemsRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
        )
        // Wraps the favorites repository for the UI. The same favorites repository is also given
        // to the profile repository.
        favoriteItemsSession = FavoriteItemsSession(
            repository = favoriteItemsRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        // New profiles start from dependencies.profileDefaultsConfiguration. Writes go through the
        // shared gate.
        profileRepository = FileProfileRepository(
            fileSystem = dependencies.fileSystem,
            profileJsonCodec = profileJsonCodec,
            deviceAppStateRepository = deviceAppStateRepository,
            syncApplyGate = syncApplyGate,
            docTemplate = dependencies.profileDefaultsConfiguration,
            favoriteItemsRepository = favoriteItemsRepository,
        )
        deviceWorkspaceRepository = FileDeviceWorkspaceRepository(
            fileSystem = dependencies.fileSystem,
            profileJsonCodec = profileJsonCodec,
        )
        // Combines the profile, device workspace and device app state repositories to load the
        // active profile. The widget lambdas call it with now().
        activeProfileRepository = FileActiveProfileRepository(
            profileRepository = profileRepository,
            deviceWorkspaceRepository = deviceWorkspaceRepository,
            deviceAppStateRepository = deviceAppStateRepository,
            fileSystem = dependencies.fileSystem,
            profileJsonCodec = profileJsonCodec,
            logger = logger,
        )
        appearanceStyleRepository = FileAppearanceStyleRepository(
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            logger = logger,
        )
        annotationCollectionRepository = FileAnnotationCollectionRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
            logger = logger,
        )
        // Seeding missing bundled annotation collections runs on io in the background, after the
        // repository exists, so construction does not wait for it.
        backgroundScope.launch(dependencies.dispatcherProvider.io) {
            BundledAnnotationCollectionSeeder(
                repository = annotationCollectionRepository,
                fileSystem = dependencies.fileSystem,
                keyValueStorage = dependencies.keyValueStorage,
                logger = logger,
            ).seedMissing()
        }
        // Each committed local write to the pronunciation lexicon notifies the versification
        // coordinator.
        pronunciationLexiconRepository = FilePronunciationLexiconRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
            logger = logger,
            onLocalWriteCommitted = versificationCoordinator::onPronunciationLexiconChanged,
        )
        ttsTextPreparer = TtsTextPreparer(pronunciationLexiconRepository)
        // isTrackingApplicable loads the active profile on every call. toModuleVersification wraps
        // ensureModulePrepared in runCatching, so a preparation failure is ignored and the item is
        // still converted using the module's versification id and the current versification.
        widgetContentAccess = WidgetContentAccessImpl(
            bibleRepository = bibleModuleRepository,
            annotationCollectionRepository = annotationCollectionRepository,
            readingPlanRepository = readingPlanRepository,
            now = ::now,
            isTrackingApplicable = { planAbbreviation ->
                val readingPlan = activeProfileRepository.loadActiveProfile(now()).profile.prefs.readingPlan
                ReadingPlanSchedule.isTrackingApplicable(
                    trackingReadingPlans = readingPlan.trackingReadingPlans,
                    selectedAbbreviations = readingPlan.selectedAbbreviations,
                    abbreviation = planAbbreviation,
                )
            },
            toModuleVersification = { item, bibleModuleAbbreviation ->
                runCatching { versificationCoordinator.ensureModulePrepared(bibleModuleAbbreviation) }
                item.inVersification(
                    versificationCoordinator.moduleVersificationId(bibleModuleAbbreviation, item.bookNumber),
                    versificationCoordinator.currentVersification,
                )
            },
        )
        widgetSnapshotProvider = WidgetSnapshotProvider(
            content = widgetContentAccess,
            randomPosition = randomBiblePositionGenerator,
        )
        widgetRefresher = dependencies.widgetRefresher
        // Falls back to a file-based writer on the cache file system when the platform supplies
        // none.
        widgetPaintSnapshotWriter = dependencies.widgetPaintSnapshotWriter
            ?: FileWidgetPaintSnapshotWriter(dependencies.cacheFileSystem)
        // Installed widget slots are always reported as an empty list here. For the default Bible,
        // the modules are sorted by abbreviation before selection, and the active profile is
        // loaded on every call.
        widgetController = WidgetController(
            deviceAppStateRepository = deviceAppStateRepository,
            profileSettingsWriter = widgetProfileSettingsWriter,
            snapshotProvider = widgetSnapshotProvider,
            widgetRefresher = widgetRefresher,
            installedWidgetSlotIndices = { emptyList() },
            now = ::now,
            paintSnapshotWriter = widgetPaintSnapshotWriter,
            // Picks the widget's Bible from the installed modules, the UI language and the primary module.
            defaultBibleAbbreviation = {
                val modules = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
                    .sortedBy { it.abbreviation }
                val active = activeProfileRepository.loadActiveProfile(now())
                val uiLanguage = active.profile.prefs
                    .appLocalizationLanguage(dependencies.systemLocaleProvider.systemLanguageCode())
                DefaultModuleSelector.pickInstalledBibleAbbreviation(
                    modules = modules,
                    preferredLanguage = uiLanguage,
                    preferredAbbreviation = active.profile.prefs.workspace.primaryBibleModuleAbbreviation,
                )
            },
        )
        memorizeCollectionRepository = FileMemorizeCollectionRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
        )
        memorizeSpeechSubstitutionsRepository = FileMemorizeSpeechSubstitutionsRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
        )
        // One import engine writes into the annotation, memorize, appearance, lexicon and profile
        // repositories and reuses the classic importers. All of its writes are coordinated through
        // the shared gate.
        importEngine = ImportEngineImpl(
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            zipExtractor = dependencies.zipArchiveExtractor,
            syncApplyGate = syncApplyGate,
            annotationCollectionRepository = annotationCollectionRepository,
            memorizeCollectionRepository = memorizeCollectionRepository,
            appearanceStyleRepository = appearanceStyleRepository,
            pronunciationLexiconRepository = pronunciationLexiconRepository,
            profileRepository = profileRepository,
            classicNotesImporter = classicNotesImporter,
            classicReadingPlansImporter = classicReadingPlansImporter,
            logger = logger,
        )
        // The factory builds a new ImportViewModel each time it is invoked. All of them share the
        // single importEngine.
        importFeatureDependencies = ImportFeatureDependencies(
            filePicker = dependencies.filePicker,
            cacheFileSystem = dependencies.cacheFileSystem,
            appRestarter = appRestarter,
            importViewModelFactory = {
                ImportViewModel(
                    importEngine = importEngine,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    clipboard = dependencies.clipboard,
                )
            },
        )
        // Log migration is launched on io and the engine is returned right away, so export may be
        // used before migrateLog finishes.
        exportEngine = run {
            val engine = ExportEngineImpl(dependencies.fileSystem, dependencies.cacheFileSystem, dependencies.zipArchiveCreator)
            backgroundScope.launch(dependencies.dispatcherProvider.io) { engine.migrateLog() }
            engine
        }
        // Text sharing counts as available whenever the platform's textShare is anything other
        // than a NoOpTextShare.
        exportFeatureDependencies = ExportFeatureDependencies(
            textShareAvailable = dependencies.textShare !is NoOpTextShare,
            textShare = dependencies.textShare,
            exportViewModelFactory = {
                ExportViewModel(
                    exportEngine = exportEngine,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    logger = dependencies.logger,
                )
            },
        )
        noteRepository = FileNoteRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
        )
        // Drafts are coordinated with the note repository through the shared gate.
        noteDraftRegistry = NoteDraftRegistry(
            repository = noteRepository,
            syncApplyGate = syncApplyGate,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        secureTokenStorage = dependencies.secureTokenStorage

        fontCatalogRepository = FileFontCatalogRepository(
            fileSystem = dependencies.fileSystem,
            systemFontProvider = dependencies.systemFontProvider,
        )
        // Recovery rebuilds profile settings from the same defaults configuration the profile
        // repository uses.
        profileSettingsRecoveryCoordinator = ProfileSettingsRecoveryCoordinator(
            profileRepository = profileRepository,
            deviceWorkspaceRepository = deviceWorkspaceRepository,
            logger = logger,
            docTemplate = dependencies.profileDefaultsConfiguration,
        )
        // Migration of older share archives is launched on io as soon as the creator is built.
        // Construction does not wait for it.
        moduleShareArchiveCreator = FileModuleShareArchiveCreator(
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            zipCreator = dependencies.zipArchiveCreator,
            syncApplyGate = syncApplyGate,
        ).also { creator ->
            backgroundScope.launch(dependencies.dispatcherProvider.io) {
                creator.migratePreRelocationShareArchives()
            }
        }
        // moduleManagementViewModelFactory returns the moduleManagementViewModel property, read
        // when invoked. Closing the modules window starts lookup indexing with the reason
        // "modules_window_closed". Inventory changes pass their own argument straight to
        // ensureStarted.
        moduleManagementDependencies = ModuleManagementDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            moduleRegistryRepository = moduleRegistryRepository,
            moduleInstaller = moduleInstaller,
            moduleUninstaller = moduleUninstaller,
            pendingTransferApplier = modulePendingOperationApplier,
            wordFormsCompanionResolver = wordFormsCompanionResolver,
            appRestarter = appRestarter,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            moduleManagementViewModelFactory = { moduleManagementViewModel },
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            uninstallEligibilityQuery = FileSystemBundleExtraFilesQuery(dependencies.fileSystem),
            bundleExtraFileUsageProvider = FileSystemBundleExtraFileUsageProvider(
                fileSystem = dependencies.fileSystem,
                profileRepository = profileRepository,
                deviceWorkspaceRepository = deviceWorkspaceRepository,
            ),
            dictionaryLookupIndexer = {
                dictionaryLookupIndexingCoordinator.ensureStarted("modules_window_closed")
            },
            onModuleInventoryMayHaveChanged = dictionaryLookupIndexingCoordinator::ensureStarted,
            bibleModuleRepository = bibleModuleRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
            installedModulesMetadataCache = installedModulesMetadataCache,
            modulesUpdateAcknowledgeDatesStore = modulesUpdateAcknowledgeDatesStore,
            extraModuleRegistryRepository = extraModuleRegistryRepository,
            clipboard = dependencies.clipboard,
            backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
            moduleShareArchiveCreator = moduleShareArchiveCreator,
            textShare = dependencies.textShare,
        )
        bibleSession = BibleSession()
        // The single selection-by-language instance is shared by module selection, comparison,
        // commentary, search and subheading features, so they all see the same language filtering.
        modulesSelectionByLanguage = ModulesSelectionByLanguageFeatureDependencies(
            currentProfilePrefs = ::currentProfilePrefs,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
        )
        moduleSelection = ModuleSelectionFeatureDependencies(
            currentProfilePrefs = ::currentProfilePrefs,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
        )
        bibleModulesForComparison = BibleModulesForComparisonFeatureDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            currentProfilePrefs = ::currentProfilePrefs,
        )
        // Both comparison dependency objects read the current profile prefs through the same
        // function reference, so they reflect settings when used, not at construction.
        bibleModuleSetForComparison = BibleModuleSetForComparisonFeatureDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            currentProfilePrefs = ::currentProfilePrefs,
        )
        commentaryModulesForVerse = CommentaryModulesForVerseFeatureDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            repository = commentaryRepository,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            currentProfilePrefs = ::currentProfilePrefs,
        )
        moduleHtmlFullScreenController = ModuleHtmlFullScreenController()
        // One TTS session is shared: the Bible window gets it as ttsSession and the workspace gets
        // it again as ttsUi.
        ttsSession = TtsSession(
            speechSynthesizer = dependencies.speechSynthesizer,
            ttsMediaSession = dependencies.ttsMediaSession,
            dispatcherProvider = dependencies.dispatcherProvider,
            textPreparer = ttsTextPreparer,
            lexicons = pronunciationLexiconRepository,
        )
        systemExitConfirmation = SystemExitConfirmation()
        // Assembled last because it reads almost every field above. Function references such as
        // ::currentWorkspaceSettings are resolved when features call them. Some argument groups,
        // like position selection, module selection and verses sharing, are built as separate
        // instances with identical arguments. languageForModuleAbbreviation returns an empty
        // string when the module or its language is missing, or when loading throws.
        workspaceScreenDependencies = WorkspaceScreenDependencies(
            appVersion = appVersion,
            clipboard = dependencies.clipboard,
            bibleSession = bibleSession,
            moduleHtmlFullScreenController = moduleHtmlFullScreenController,
            bibleWindow = BibleWindowFeatureDependencies(
                viewModelFactory = ::bibleWindowViewModel,
                releaseViewModel = ::releaseBibleWindowViewModel,
                openRequest = ::bibleWindowOpenRequest,
                ttsSession = ttsSession,
            ),
            moduleSelection = BibleModuleSelectionDependencies(
                moduleSelection = moduleSelection,
                moduleCatalogRepository = moduleCatalogRepository,
                moduleManagementDependencies = moduleManagementDependencies,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            biblePositionSelection = BiblePositionSelectionFeatureDependencies(
                structureRepository = bibleModuleStructureRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                bibleReferenceRecognizer = recognizeBibleReferences,
                versificationCoordinator = versificationCoordinator,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            moduleManagement = moduleManagementDependencies,
            importFeature = importFeatureDependencies,
            exportFeature = exportFeatureDependencies,
            troubleshoot = TroubleshootFeatureDependencies(
                diagnosticLogReader = diagnosticLogReader,
                startupRecoveryCoordinator = startupRecoveryCoordinator,
                diagnosticLogShare = dependencies.diagnosticLogShare,
                loadDiagnosticPreview = ::loadDiagnosticPreview,
                loadRecoverySummary = ::loadRecoverySummary,
            ),
            cloudSync = CloudSyncFeatureDependencies(
                connectProvider = ::connectCloudSyncProvider,
                selectedProviderPreference = { dependencies.keyValueStorage.getString("cloud.sync.selected_provider") },
                lastSyncText = dependencies.dateTimeFormatter::format,
            ),
            remarksReview = RemarksReviewFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleMarkupRepository = bibleMarkupRepository,
                bibleModuleRepository = bibleModuleRepository,
                moduleSelection = BibleModuleSelectionDependencies(
                    moduleSelection = moduleSelection,
                    moduleCatalogRepository = moduleCatalogRepository,
                    moduleManagementDependencies = moduleManagementDependencies,
                    currentWorkspaceSettings = ::currentWorkspaceSettings,
                ),
                bibleReferenceRecognizer = recognizeBibleReferences,
                openBibleReference = ::openBibleReference,
                commentaryRepository = commentaryRepository,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                moduleStorageDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                abbreviationResolver = bookAbbreviationResolver,
                versificationCoordinator = versificationCoordinator,
            ),
            annotations = AnnotationsFeatureDependencies(
                annotationCollectionRepository = annotationCollectionRepository,
                fileSystem = dependencies.fileSystem,
                zipCreator = dependencies.zipArchiveCreator,
                versificationCoordinator = versificationCoordinator,
                syncApplyGate = syncApplyGate,
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleModuleRepository = bibleModuleRepository,
                bibleModuleStructureRepository = bibleModuleStructureRepository,
                biblePositionSelection = BiblePositionSelectionFeatureDependencies(
                    structureRepository = bibleModuleStructureRepository,
                    moduleCatalogRepository = moduleCatalogRepository,
                    bibleReferenceRecognizer = recognizeBibleReferences,
                    versificationCoordinator = versificationCoordinator,
                    currentWorkspaceSettings = ::currentWorkspaceSettings,
                ),
                dateTimeFormatter = dependencies.dateTimeFormatter,
                textShare = dependencies.textShare,
                commentaryRepository = commentaryRepository,
                moduleStorageDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                bibleReferenceRecognizer = recognizeBibleReferences,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                openBibleReference = ::openBibleReference,
            ),
            readingPlans = ReadingPlansFeatureDependencies(
                repository = readingPlanRepository,
                structureRepository = bibleModuleStructureRepository,
                bibleModuleRepository = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                abbreviationResolver = bookAbbreviationResolver,
            ),
            memorize = MemorizeFeatureDependencies(
                memorizeCollectionRepository = memorizeCollectionRepository,
                speechSubstitutionsRepository = memorizeSpeechSubstitutionsRepository,
                speechRecognizer = dependencies.memorizeSpeechRecognizer,
                speechSynthesizer = dependencies.memorizeSpeechSynthesizer,
                microphonePermissionRequester = dependencies.microphonePermission,
                reminderScheduler = dependencies.memorizeReminderScheduler,
                deviceVibrator = dependencies.deviceVibrator,
                notificationPermission = dependencies.notificationPermission,
                versificationCoordinator = versificationCoordinator,
                verseListPlainTextLoader = bibleVerseListPlainTextLoader,
                bibleModuleStructureRepository = bibleModuleStructureRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                moduleSelection = BibleModuleSelectionDependencies(
                    moduleSelection = moduleSelection,
                    moduleCatalogRepository = moduleCatalogRepository,
                    moduleManagementDependencies = moduleManagementDependencies,
                    currentWorkspaceSettings = ::currentWorkspaceSettings,
                ),
                fileSystem = dependencies.fileSystem,
                zipCreator = dependencies.zipArchiveCreator,
                textShare = dependencies.textShare,
                abbreviationResolver = bookAbbreviationResolver,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                openBibleReference = ::openBibleReference,
            ),
            readingPlaces = ReadingPlacesFeatureDependencies(
                structureRepository = bibleModuleStructureRepository,
                bibleModuleRepository = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            favoriteItems = FavoriteItemsFeatureDependencies(
                favoriteItemsViewModel = ::favoriteItemsViewModel,
                textShare = dependencies.textShare,
            ),
            favoriteItemsSession = favoriteItemsSession,
            annotationsForVerse = AnnotationsForVerseFeatureDependencies(
                repository = annotationCollectionRepository,
                versificationCoordinator = versificationCoordinator,
                syncApplyGate = syncApplyGate,
                dispatcherProvider = dependencies.dispatcherProvider,
                structureRepository = bibleModuleStructureRepository,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                textShare = dependencies.textShare,
                bibleReferenceRecognizer = recognizeBibleReferences,
                languageForModuleAbbreviation = { moduleAbbreviation ->
                    runCatching { bibleModuleRepository.loadInfo(moduleAbbreviation)?.language.orEmpty() }.getOrElse { "" }
                },
                biblePositionSelection = BiblePositionSelectionFeatureDependencies(
                    structureRepository = bibleModuleStructureRepository,
                    moduleCatalogRepository = moduleCatalogRepository,
                    bibleReferenceRecognizer = recognizeBibleReferences,
                    versificationCoordinator = versificationCoordinator,
                    currentWorkspaceSettings = ::currentWorkspaceSettings,
                ),
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                openBibleReference = ::openBibleReference,
                abbreviationResolver = bookAbbreviationResolver,
            ),
            bibleSearch = BibleSearchFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleSearch = bibleSearch,
                bibleRepository = bibleModuleRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                strongxDictionaryRepository = strongNumberReplacementProviderFactory,
                strongReplacementLexiconSelector = strongReplacementLexiconSelector,
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                versesSharing = VersesSharingFeatureDependencies(
                    versesSharingViewModel = ::versesSharingViewModel,
                ),
                openBibleChapterFromSearch = ::openBibleChapterFromSearch,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            settings = WorkspaceSettingsFeatureDependencies(
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                appRestarter = dependencies.appRestarter,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                currentBibleInteractionPreferences = ::currentBibleInteractionPreferences,
            ),
            versesSharing = VersesSharingFeatureDependencies(
                versesSharingViewModel = ::versesSharingViewModel,
            ),
            workspaceContentScale = WorkspaceContentScaleFeatureDependencies(
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            randomVerse = RandomVerseFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                randomVerseViewModel = ::randomVerseViewModel,
            ),
            wordUsageStatistics = WordUsageStatisticsFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                strongxDictionaryRepository = strongNumberReplacementProviderFactory,
                strongReplacementLexiconSelector = strongReplacementLexiconSelector,
                textShare = dependencies.textShare,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            widgetSettings = WidgetSettingsFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                widgetController = ::widgetController,
                biblePositionSelection = BiblePositionSelectionFeatureDependencies(
                    structureRepository = bibleModuleStructureRepository,
                    moduleCatalogRepository = moduleCatalogRepository,
                    bibleReferenceRecognizer = recognizeBibleReferences,
                    versificationCoordinator = versificationCoordinator,
                    currentWorkspaceSettings = ::currentWorkspaceSettings,
                ),
            ),
            bibleWindowStyleSelection = BibleWindowStyleSelectionFeatureDependencies(
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            versesInDifferentModules = VersesInDifferentModulesFeatureDependencies(
                moduleCatalogRepository = moduleCatalogRepository,
                bibleModuleTextRepository = bibleModuleTextRepository,
                bibleModuleRepository = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleModulesForComparison = bibleModulesForComparison,
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                versesSharing = VersesSharingFeatureDependencies(
                    versesSharingViewModel = ::versesSharingViewModel,
                ),
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                versificationCoordinator = versificationCoordinator,
                abbreviationResolver = bookAbbreviationResolver,
                keepAlive = dependencies.backgroundWorkKeepAlive,
            ),
            crossReferencesForVerse = CrossReferencesForVerseFeatureDependencies(
                repository = crossReferencesRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                bibleModuleRepository = bibleModuleRepository,
                structureRepository = bibleModuleStructureRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                versesSharing = VersesSharingFeatureDependencies(
                    versesSharingViewModel = ::versesSharingViewModel,
                ),
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                openBibleReference = ::openBibleReference,
                abbreviationResolver = bookAbbreviationResolver,
            ),
            commentaryForVerse = CommentaryForVerseFeatureDependencies(
                repository = commentaryRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                bibleModuleRepository = bibleModuleRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                commentaryModulesForVerse = commentaryModulesForVerse,
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                abbreviationResolver = bookAbbreviationResolver,
                keepAlive = dependencies.backgroundWorkKeepAlive,
            ),
            commentaryWindow = CommentaryWindowFeatureDependencies(
                commentaryRepository = commentaryRepository,
                strongxRepository = dictionaryRepository,
                bibleModuleRepository = bibleModuleRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                commentaryWindowViewModelFactory = ::commentaryWindowViewModel,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            dictionaryWindow = dictionaryWindowDependencies,
            noteWindow = NoteWindowFeatureDependencies(
                repository = noteRepository,
                syncApplyGate = syncApplyGate,
                noteDraftRegistry = noteDraftRegistry,
                dispatcherProvider = dependencies.dispatcherProvider,
                fontCatalogRepository = fontCatalogRepository,
                bibleReferenceRecognizer = recognizeBibleReferences,
                textShare = dependencies.textShare,
                deviceVibrator = dependencies.deviceVibrator,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                noteListViewModelFactory = ::noteListViewModel,
                noteEditorViewModelFactory = ::noteEditorViewModel,
            ),
            notesSelect = NotesSelectFeatureDependencies(
                notesSelectViewModelFactory = ::notesSelectViewModel,
            ),
            notesSearch = NotesSearchFeatureDependencies(
                notesSearchViewModelFactory = ::notesSearchViewModel,
            ),
            strongNumberUsage = StrongNumberUsageFeatureDependencies(
                repository = StrongNumberUsageRepositorySqlite(
                    databaseProvider = dependencies.moduleStorageDatabaseProvider,
                    syncApplyGate = syncApplyGate,
                    compositeModules = compositeBibleModules,
                ),
                bibleModuleRepository = bibleModuleRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                entryLoader = dictionaryWindowDependencies.loader,
                htmlComposer = dictionaryWindowDependencies.htmlComposer,
                familyGroupingRepository = dictionaryRepository,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                versesSharing = VersesSharingFeatureDependencies(
                    versesSharingViewModel = ::versesSharingViewModel,
                ),
                htmlBaseUrl = dictionaryWindowDependencies.htmlBaseUrl,
                dispatcherProvider = dependencies.dispatcherProvider,
                logger = dependencies.logger,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            strongReplacementLexiconSelector = strongReplacementLexiconSelector,
            strongxDictionarySearch = ::strongxDictionarySearchViewModel,
            commentarySearch = CommentarySearchFeatureDependencies(
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                moduleCatalogRepository = moduleCatalogRepository,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            dictionarySearch = DictionarySearchFeatureDependencies(
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                moduleCatalogRepository = moduleCatalogRepository,
                strongxRepository = dictionaryRepository,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            dictionaryTopicLookup = DictionaryTopicLookupFeatureDependencies(
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                moduleCatalogRepository = moduleCatalogRepository,
                strongxRepository = dictionaryRepository,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            moduleIntroduction = BibleModuleIntroductionLoader(
                bibleModuleRepository = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
            ),
            subheadings = SubheadingsFeatureDependencies(
                subheadingsRepository = subheadingsRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                bibleModuleRepository = bibleModuleRepository,
                structureRepository = bibleModuleStructureRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                subheadingsLoader = subheadingsLoader,
            ),
            appearanceStyle = AppearanceStyleFeatureDependencies(
                appearanceStyleRepository = appearanceStyleRepository,
                fontCatalogRepository = fontCatalogRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                currentAppearanceStyle = ::currentAppearanceStyle,
            ),
            appearanceStyleAutoSelect = AppearanceStyleAutoSelectFeatureDependencies(
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                dispatcherProvider = dependencies.dispatcherProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            profiles = ProfilesFeatureDependencies(
                repository = profileRepository,
                deviceWorkspaceRepository = deviceWorkspaceRepository,
                recoveryCoordinator = profileSettingsRecoveryCoordinator,
                filePicker = dependencies.filePicker,
                textShare = dependencies.textShare,
                dispatcherProvider = dependencies.dispatcherProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
                cloudSyncController = ::getCloudSyncController,
            ),
            bookAbbreviations = BookAbbreviationsFeatureDependencies(
                repository = bookAbbreviationSetRepository,
                bibleModuleRepository = bibleModuleRepository,
                syncApplyGate = syncApplyGate,
                textShare = dependencies.textShare,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                dispatcherProvider = dependencies.dispatcherProvider,
                currentWorkspaceSettings = ::currentWorkspaceSettings,
            ),
            versificationCoordinator = versificationCoordinator,
            actableNotificationCenter = actableNotificationCenter,
            cloudSyncErrorIndicator = cloudSyncErrorIndicator,
            dictionaryLookupIndexing = dictionaryLookupIndexingCoordinator,
            ttsUi = ttsSession,
            onTtsKeepScreenAwakeChanged = { keepAwake -> reportTtsKeepScreenAwakeChanged(keepAwake) },
            systemExitConfirmation = systemExitConfirmation,
        )
    }

}
