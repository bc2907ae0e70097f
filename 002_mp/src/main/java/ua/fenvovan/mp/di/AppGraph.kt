/*
 * Builds the application's object graph in one constructor and then hands out view models on
 * demand. The init block wires these in order: diagnostics and logging first, then the module
 * repositories, versification and reference data, module download and cloud sync, then profile,
 * widget, import/export and note services. Last comes the WorkspaceScreenDependencies bundle that
 * the UI reads. Many collaborators receive lambdas that read the current profile preferences
 * through the workspace view model, so they use defaults until createWorkspaceViewModel has run.
 * Sync callbacks route applied paths back into caches, Bible windows and view models, and exitApp
 * drives an ordered shutdown through the supervised background scope.
 */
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
import ua.fenvovan.mp.common.coroutines.platformRunBlocking
import ua.fenvovan.mp.common.diagnostics.CompositeLogger
import ua.fenvovan.mp.common.diagnostics.CrashLogRecorder
import ua.fenvovan.mp.common.port.ActableNotificationDeepLink
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.data.annotation.FileAnnotationCollectionRepository
import ua.fenvovan.mp.data.annotation.bundled.BundledAnnotationCollectionSeeder
import ua.fenvovan.mp.data.bible.markup.BibleMarkupRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.bible.module.CompositeBibleModuleRepository
import ua.fenvovan.mp.data.bible.strong.StrongNumberUsageRepositorySqlite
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
import ua.fenvovan.mp.data.module.download.DefaultModulePendingOperationApplier
import ua.fenvovan.mp.data.module.download.FileSystemBundleExtraFileUsageProvider
import ua.fenvovan.mp.data.module.download.FileSystemBundleExtraFilesQuery
import ua.fenvovan.mp.data.module.download.FenvoVanRegistrySources
import ua.fenvovan.mp.data.module.initial.InitialModuleDownloadCoordinatorImpl
import ua.fenvovan.mp.data.module.registry.SqliteModuleRegistryCache
import ua.fenvovan.mp.data.module.registry.extra.FileExtraModuleRegistryRepository
import ua.fenvovan.mp.data.module.share.FileModuleShareArchiveCreator
import ua.fenvovan.mp.data.note.FileNoteRepository
import ua.fenvovan.mp.data.profile.FileActiveProfileRepository
import ua.fenvovan.mp.data.profile.FileDeviceAppStateRepository
import ua.fenvovan.mp.data.profile.FileDeviceWorkspaceRepository
import ua.fenvovan.mp.data.profile.FileProfileRepository
import ua.fenvovan.mp.data.readingplan.FileReadingPlanRepository
import ua.fenvovan.mp.data.style.FileAppearanceStyleRepository
import ua.fenvovan.mp.data.style.FileFontCatalogRepository
import ua.fenvovan.mp.data.subheading.SubheadingsRepositorySqlite
import ua.fenvovan.mp.data.sync.RoutingCloudStorageProvider
import ua.fenvovan.mp.data.sync.SyncApplyGateImpl
import ua.fenvovan.mp.data.sync.SyncRepositoryImpl
import ua.fenvovan.mp.data.widget.FileWidgetPaintSnapshotWriter
import ua.fenvovan.mp.domain.bible.module.UnavailableBibleModuleRepository
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrder
import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.module.DefaultModuleSelector
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.readingplan.ReadingPlanSchedule
import ua.fenvovan.mp.feature.bible.introduction.BibleModuleIntroductionLoader
import ua.fenvovan.mp.feature.exportpath.ExportViewModel
import ua.fenvovan.mp.feature.importpath.ImportViewModel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.data.bible.wordusage.WordUsageStatisticsRepositorySqlite
import ua.fenvovan.mp.data.style.generation.MaterialAppearanceStyleGenerator
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageStatisticsCalculator
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.feature.annotation.AnnotationCollectionsViewModel
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewLoader
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewViewModel
import ua.fenvovan.mp.feature.annotation.AnnotationBibleEditorViewModel
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseViewModel
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonViewModel
import ua.fenvovan.mp.feature.bible.comparison.BibleModulesForComparisonViewModel
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesViewModel
import ua.fenvovan.mp.feature.bookabbreviation.BookAbbreviationsViewModel
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseViewModel
import ua.fenvovan.mp.feature.commentary.CommentaryModulesForVerseViewModel
import ua.fenvovan.mp.feature.favorite.FavoriteItemsViewModel
import ua.fenvovan.mp.feature.memorize.MemorizeCollectionsViewModel
import ua.fenvovan.mp.feature.memorize.MemorizeExerciseRawTextProvider
import ua.fenvovan.mp.feature.memorize.MemorizeViewModel
import ua.fenvovan.mp.feature.memorize.exercise.MemorizeExerciseTextLoader
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageViewModel
import ua.fenvovan.mp.feature.module.selection.ModuleSelectionViewModel
import ua.fenvovan.mp.feature.profile.ProfilesViewModel
import ua.fenvovan.mp.feature.readingplace.ReadingPlacesViewModel
import ua.fenvovan.mp.feature.readingplan.ReadingPlansViewModel
import kotlin.random.Random
import ua.fenvovan.mp.domain.note.NotesSearchEngine
import ua.fenvovan.mp.feature.bible.randomverse.RandomVerseViewModel
import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchRunner
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseViewModel
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchRunner
import ua.fenvovan.mp.feature.dictionary.selection.DictionaryModuleSelectionViewModel
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupRunner
import ua.fenvovan.mp.feature.module.ModuleManagementViewModel
import ua.fenvovan.mp.feature.style.BibleWindowStyleSelectionViewModel
import ua.fenvovan.mp.feature.subheading.SubheadingsViewModel
import ua.fenvovan.mp.feature.widget.WidgetSettingsViewModel
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleViewModel
import ua.fenvovan.mp.workspace.settings.WorkspaceSettingsViewModel
import kotlin.time.Clock
import ua.fenvovan.mp.domain.bible.sharing.GatherSelectedVersesUseCase
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextLoader
import ua.fenvovan.mp.feature.commentary.CommentariesInBibleTextLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesBalloonVerseTextLoader
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextLoader
import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache
import ua.fenvovan.mp.common.port.WidgetDeepLink
import ua.fenvovan.mp.workspace.profile.onWidgetDeepLink
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.datetime.Instant
import ua.fenvovan.mp.data.profile.DebouncedProfileSettingsWriter
import ua.fenvovan.mp.domain.sync.SyncController
import ua.fenvovan.mp.feature.sync.CloudSyncUiEvent
import ua.fenvovan.mp.feature.sync.CloudSyncViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.diagnostics.DiagnosticLogPaths
import ua.fenvovan.mp.domain.sync.CloudProviderType
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.feature.annotation.formatAnnotationTimestamp

/**
 * Owns every long-lived service and remembers the view models that must survive screen changes, in
 * nullable fields, per-window maps or a lazy. Construction order matters. A field may be named
 * inside a lambda before it is assigned, because the lambda only runs later. A direct read,
 * however, must come after the assignment. The factory methods that read
 * workspaceScreenDependencies back may only be called once init has finished.
 */
class AppGraph(private val dependencies: AppDependencies) {
    /**
     * One codec instance is shared by the device app state, profile, device workspace and active
     * profile repositories built in init, so all four read and write profile JSON through the same
     * object.
     */
    private val profileJsonCodec = ProfileJsonCodec()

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
     * Where diagnostic logs live. Init sets it to the main file system only after earlier logs
     * have been migrated into it. The ring-buffer logger, the crash recorder and the diagnostic
     * log reader all use it, so they see the same files.
     */
    private val diagnosticLogFileSystem: FileSystem

    /**
     * Buffers log lines and writes them to diagnosticLogFileSystem using backgroundScope and the
     * IO dispatcher. Its blocking persist is handed to the startup journal and called again in
     * finishExit, so the last lines are written out before the process ends.
     */
    private val ringBufferFileLogger: RingBufferFileLogger

    /**
     * Logger handed to most services. It is a CompositeLogger built from the platform logger and
     * the ring-buffer logger, so lines can reach both the platform log and the file used for
     * troubleshooting. A few view models, such as export and Strong number usage, get
     * dependencies.logger directly instead.
     */
    val logger: Logger

    /** The startup process journal. */
    private val startupProcessLogger: StartupProcessLogger

    /** The process-wide gate that sync applies go through. */
    private val syncApplyGate: SyncApplyGate

    /** Device-local TTS voice preferences. */
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences

    /**
     * Composite Bible modules, built with a lambda that reads the active profile's preferences
     * through the workspace view model; before a workspace exists that lambda yields null. The
     * same instance goes to the Bible repository, footnotes, search, versification, word usage and
     * Strong number usage, so all of them resolve composite abbreviations the same way.
     */
    private val compositeBibleModules: CompositeBibleModules

    /**
     * Shared read cache for module SQLite databases, keyed by path. Sync applies and pending
     * module operations evict entries from it before writing a file. exitApp releases everything
     * in it before finishExit.
     */
    private val moduleSqliteReadCache: ModuleSqliteReadCache

    /**
     * Installed-module metadata kept in the cache file system. It is passed to the Bible,
     * subheadings, commentary, dictionary, cross-reference and reading plan repositories and to
     * module management, so they share one view of what is installed.
     */
    private val installedModulesMetadataCache: InstalledModulesMetadataCache

    /**
     * Routes a module-scoped read to the composite Bible modules where one exists, otherwise to
     * the single-module repository.
     */
    internal val bibleModuleRepository: BibleModuleRepository

    /**
     * User-editable book abbreviation sets, stored in the main file system and written under the
     * sync apply gate. The book abbreviations feature edits them, and the resolver below reads
     * them.
     */
    private val bookAbbreviationSetRepository: BookAbbreviationSetRepository

    /**
     * Resolves book abbreviations from the sets above combined with each module's languages. It
     * gets those languages through bibleModuleRepository.loadInfo, so the Bible repository must be
     * assigned before this line.
     */
    private val bookAbbreviationResolver: BookAbbreviationResolver

    /**
     * Footnote data read from module databases; it knows about composite modules so footnotes come
     * from the module that actually serves each book.
     */
    private val bibleFootnotesModuleDataSource: BibleFootnotesModuleDataSource

    /**
     * Cross-reference repository. Besides being handed to features, it is cast back to
     * CrossReferencesRepositorySqlite in invalidateModuleQueryCaches so its query caches can be
     * dropped after modules change through sync.
     */
    internal val crossReferencesRepository: CrossReferencesRepository

    /**
     * Subheadings from module databases, shared by the subheadings loader, the subheadings feature
     * and the catalog.
     */
    private val subheadingsRepository: SubheadingsRepository

    /**
     * Commentary repository. invalidateModuleQueryCaches casts it back to its SQLite type to clear
     * the info cache after module changes.
     */
    private val commentaryRepository: CommentaryRepository

    /**
     * Dictionary repository, used by the catalog, lookup indexing, search, topic lookup, word
     * usage and Strong number replacement. Its info cache is cleared after module changes through
     * sync.
     */
    private val dictionaryRepository: DictionaryRepository

    /**
     * Classic reading plan importer, shared by the reading plan repository and the import engine.
     */
    private val classicReadingPlansImporter: ClassicReadingPlansImporter

    /**
     * Classic notes importer, passed only to the import engine.
     */
    private val classicNotesImporter: ClassicNotesImporter

    /**
     * Reading plans, stored as files while also reading module databases.
     * invalidateModuleQueryCaches clears its cached plan items when modules change through sync.
     */
    private val readingPlanRepository: ReadingPlanRepository

    /**
     * Factory for Strong number replacement providers over the dictionary repository; shared by
     * Bible windows, search and word usage statistics.
     */
    private val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory

    /**
     * Lazy because it needs moduleCatalogRepository, which is assigned later in init. The first
     * read happens while workspaceScreenDependencies is assembled, after that assignment.
     */
    private val strongReplacementLexiconSelector by lazy {
        StrongReplacementLexiconSelector(moduleCatalogRepository, dictionaryRepository, dependencies.dispatcherProvider)
    }

    /**
     * Dictionary window feature bundle. Its loader, HTML composer and base URL are reused by the
     * Strong number usage feature and view model. It gives out per-window view models through
     * dictionaryWindowViewModelFor.
     */
    private val dictionaryWindowDependencies: DictionaryWindowFeatureDependencies

    /**
     * Bible text repository that combines module text and footnotes with the current versification
     * and two display preferences from the active profile.
     */
    private val bibleModuleTextRepository: BibleModuleTextRepository

    /**
     * Startup recovery state kept in key-value storage; shared by the workspace view model and the
     * troubleshoot feature.
     */
    private val startupRecoveryCoordinator: StartupRecoveryCoordinator

    /**
     * Reads diagnostic logs from diagnosticLogFileSystem; shared by the troubleshoot view model
     * and the workspace view model.
     */
    private val diagnosticLogReader: DiagnosticLogReader

    /**
     * Version string copied from dependencies; logged by the startup journal and passed to the
     * workspace screen and view model.
     */
    val appVersion: String

    private val appRestarter: AppRestarter

    /**
     * Cache file system exposed to callers outside the graph; the same one that clearAppCache
     * empties.
     */
    val cacheFileSystem: FileSystem

    val menuPullTabSystemGestureShield: MenuPullTabSystemGestureShield

    val platformPointerGestures: PlatformPointerGestures

    val languageDisplayNameProvider: LanguageDisplayNameProvider?

    private val bibleSearch: BibleSearchDependencies

    /**
     * Catalog of installed modules of every kind, built over the Bible, commentary, dictionary,
     * cross-reference, subheadings and reading plan repositories. Many features list modules
     * through it, and invalidation after module changes reaches its versification cache.
     */
    val moduleCatalogRepository: ModuleCatalogRepository

    /**
     * Dictionary lookup index, which reads from both the module database provider and the registry
     * cache database provider.
     */
    private val dictionaryLookupRepository: DictionaryLookupRepository

    /**
     * Background indexing of dictionary lookups. It is started again when installed modules
     * change, when a modules window closes and when Bible windows are told modules changed.
     * exitApp cancels it.
     */
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator

    /**
     * Bundled book names. The versification cache uses them, and reference data takes its book
     * abbreviations for the requested languages from them.
     */
    private val bibleReferenceDataBookNamesSource: BundledBookNamesSource

    /**
     * The cached versification repository under its concrete type; versificationRepository below
     * is the same object seen only through its interface.
     */
    private val versificationRepositoryCached: VersificationRepositoryCached

    private val versificationRepository: VersificationRepository

    /**
     * Decides versification for Bible reads, driven by two lambdas over the active profile: a
     * shared versification id and whether combined verses are kept.
     */
    val versificationCoordinator: VersificationCoordinator

    private val bibleReferenceCurrentVersification: CurrentVersification

    /**
     * Loads plain verse text for verse lists; shared by memorize, annotations, the annotation
     * editor and memorize exercises.
     */
    private val bibleVerseListPlainTextLoader: BibleVerseListPlainTextLoader

    /**
     * Reference data repository under its concrete type; bibleReferenceDataRepository is the same
     * object. Its data is loaded once in init and rebuilt after module changes.
     */
    private val bibleReferenceDataRepositoryCached: BibleReferenceDataRepositoryCached

    internal val bibleReferenceDataRepository: BibleReferenceDataRepository

    /**
     * Recognizes Bible references in text using reference data and the book abbreviation resolver;
     * shared by position selection, notes, annotations and remarks review.
     */
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase

    /**
     * Dates on which module updates were acknowledged, stored as a file; used by the download
     * repository and module management.
     */
    private val modulesUpdateAcknowledgeDatesStore: FileModulesUpdateAcknowledgeDatesStore

    /**
     * First-start timestamp for modules, kept in key-value storage and given to the download
     * repository.
     */
    private val modulesFirstStartTimestamp: ModulesFirstStartTimestamp

    /**
     * One object that implements the module registry, the installer and the uninstaller. The three
     * fields below it are all assigned this same instance.
     */
    private val moduleDownloadRepository: FenvoVanModuleDownloadRepository

    private val moduleRegistryRepository: ModuleRegistryRepository

    private val moduleInstaller: ModuleInstaller

    private val moduleUninstaller: ModuleUninstaller

    private val extraModuleRegistryRepository: ExtraModuleRegistryRepository

    /**
     * Finds word-forms companion modules from installed dictionaries and the registry; used by the
     * initial download and by module management.
     */
    private val wordFormsCompanionResolver: WordFormsCompanionResolver

    /**
     * Applies queued module installs and removals. It reports deleted device paths to sync and
     * waits for read cache eviction before writing.
     */
    internal val modulePendingOperationApplier: ModulePendingOperationApplier

    /**
     * Coordinates the first module download. It is handed to the workspace view model, which
     * drives it during startup.
     */
    private val initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator

    /**
     * Structure repository under its concrete type so its number indexes can be invalidated after
     * module changes; bibleModuleStructureRepository is the same object.
     */
    private val bibleModuleStructureRepositoryImpl: BibleModuleStructureRepositoryImpl

    internal val bibleModuleStructureRepository: BibleModuleStructureRepository

    /**
     * Random verse access over module text, structure, versification and abbreviations; shared by
     * the generator, widget settings and the random verse view model.
     */
    private val randomVerseModuleAccess: RandomVerseModuleAccessImpl

    /**
     * Picks random positions through randomVerseModuleAccess; used by widget snapshots and by the
     * workspace's random-position action.
     */
    private val randomBiblePositionGenerator: RandomBiblePositionGenerator

    /**
     * Subheadings loader, shared by the subheadings feature and every Bible window.
     */
    private val subheadingsLoader: SubheadingsLoader

    /**
     * Sync repository whose callbacks drive cache invalidation and UI refresh after applies. Bible
     * windows read its syncStatus, and the workspace confirms or discards cloud profile updates
     * through it.
     */
    val syncRepository: SyncRepository

    /**
     * Coordinates sync runs. It is started in init and nudged through onLocalDataMayHaveChanged
     * after local writes that sync must upload. exitApp cancels any run in progress.
     */
    val syncCoordinator: SyncCoordinator

    /**
     * Notification center whose actions are reached through the global deep link handler set in
     * init.
     */
    val actableNotificationCenter: ActableNotificationCenter

    /**
     * Watches the sync repository for errors in backgroundScope once started; shared with the
     * workspace screen.
     */
    val cloudSyncErrorIndicator: CloudSyncErrorIndicator

    /**
     * Markup repository for Bible text, shared by Bible windows and remarks review.
     */
    val bibleMarkupRepository: BibleMarkupRepository

    /**
     * Nullable and assigned late in init because it needs syncRepository. Every use goes through
     * ?., so a callback that fires before assignment, such as a read hold reported right after
     * syncCoordinator.start, does nothing.
     */
    private var moduleReadApplyQuiesce: ModuleReadApplyQuiesce? = null

    /**
     * Carries sets of applied paths to the reading plan and memorize view models. Both sync
     * callbacks feed it.
     */
    private val syncAppliedPathBus: SyncAppliedPathBus

    /**
     * Device app state file repository; the profile repositories, the widget controller and widget
     * settings read and write through it.
     */
    val deviceAppStateRepository: DeviceAppStateRepository

    val favoriteItemsRepository: FavoriteItemsRepository

    /**
     * Favorites session bound to one profile path. It is rebound whenever the workspace's profile
     * path changes and after synced favorites arrive for a profile other than the one whose file
     * was applied.
     */
    val favoriteItemsSession: FavoriteItemsSession

    /**
     * Profile file repository. It consults device app state, favorites and the profile defaults
     * configuration, and writes under the sync apply gate.
     */
    val profileRepository: ProfileRepository

    val deviceWorkspaceRepository: DeviceWorkspaceRepository

    /**
     * Loads the active profile from profile, device workspace and device app state files; widget
     * lambdas call it for each request.
     */
    val activeProfileRepository: ActiveProfileRepository

    val appearanceStyleRepository: AppearanceStyleRepository

    val annotationCollectionRepository: AnnotationCollectionRepository

    /**
     * Pronunciation lexicons for speech, exposed outside the graph. Its memory is invalidated when
     * synced lexicon files arrive.
     */
    val pronunciationLexiconRepository: FilePronunciationLexiconRepository

    private val ttsTextPreparer: TtsTextPreparer

    private val widgetContentAccess: WidgetContentAccessImpl

    /**
     * Builds widget content snapshots from widget content access and the random position
     * generator.
     */
    val widgetSnapshotProvider: WidgetSnapshotProvider

    /**
     * Platform widget refresher; called in the background after every sync apply of user paths.
     */
    val widgetRefresher: WidgetRefresher

    /**
     * Lazy, so it is built on first widget use. It runs in backgroundScope, so its debounced
     * writes are not tied to any screen's lifetime, and the widget controller and widget settings
     * view models share it.
     */
    private val widgetProfileSettingsWriter: ProfileSettingsWriter by lazy {
        createProfileSettingsWriter(backgroundScope)
    }

    /**
     * Platform paint snapshot writer, or a file-based one in the cache file system when the
     * platform supplies none.
     */
    private val widgetPaintSnapshotWriter: WidgetPaintSnapshotWriter

    /**
     * Widget controller. It reads custom book sets and a default Bible from the current profile,
     * with fallbacks when no workspace exists yet.
     */
    val widgetController: WidgetController

    val memorizeCollectionRepository: MemorizeCollectionRepository

    val memorizeSpeechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository

    val importEngine: ImportEngine

    /**
     * Import feature bundle; its view model factory builds a new ImportViewModel on each call.
     */
    private val importFeatureDependencies: ImportFeatureDependencies

    val exportEngine: ExportEngine

    /**
     * Export feature bundle; its view model factory builds a new ExportViewModel on each call.
     */
    private val exportFeatureDependencies: ExportFeatureDependencies

    /**
     * Note file repository, shared by the draft registry, note lists, note selection and notes
     * search.
     */
    val noteRepository: NoteRepository

    /**
     * Holds note drafts, with one editor per window id. It is reloaded after synced notes arrive,
     * and every note editor view model shares it.
     */
    private val noteDraftRegistry: NoteDraftRegistry

    val secureTokenStorage: SecureTokenStorage

    val fontCatalogRepository: FontCatalogRepository

    /**
     * Recovers profile settings; shared by the workspace view model and the profiles feature.
     */
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator

    /**
     * Builds module share archives from the main file system into the cache file system, under the
     * sync apply gate.
     */
    private val moduleShareArchiveCreator: ModuleShareArchiveCreator

    /**
     * Module management bundle. Its viewModel lambda reads moduleManagementViewModel, so every
     * screen that uses it shares one view model.
     */
    private val moduleManagementDependencies: ModuleManagementDependencies

    val bibleSession: BibleSession

    /**
     * Selection-by-language bundle, reused by module selection, comparison, commentary, search and
     * subheadings features.
     */
    val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies

    val moduleSelection: ModuleSelectionFeatureDependencies

    val bibleModulesForComparison: BibleModulesForComparisonFeatureDependencies

    val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies

    val commentaryModulesForVerse: CommentaryModulesForVerseFeatureDependencies

    private val moduleHtmlFullScreenController: ModuleHtmlFullScreenController

    /**
     * Speech session shared by Bible, commentary, dictionary and note editor view models;
     * finishExit stops it.
     */
    val ttsSession: TtsSession

    val systemExitConfirmation: SystemExitConfirmation

    /**
     * Bundle of every feature's dependencies that the workspace screen reads. Several factory
     * methods read loaders back out of it, so they must only be called after init.
     */
    val workspaceScreenDependencies: WorkspaceScreenDependencies

    /**
     * Each nullable field from here caches one view model. Its getter builds it on the first
     * request and returns it afterwards, for as long as the graph lives. This one is also told
     * when synced styles arrive.
     */
    private var appearanceStyleViewModelInstance: AppearanceStyleViewModel? = null

    private var appearanceStyleAutoSelectViewModelInstance: AppearanceStyleAutoSelectViewModel? = null

    private var bibleSearchViewModelInstance: BibleSearchViewModel? = null

    private var wordUsageStatisticsViewModelInstance: WordUsageStatisticsViewModel? = null

    /**
     * Unlike the other cached fields, this one is replaced. createStrongNumberUsageViewModel
     * clears the previous view model and stores a new one on every call.
     */
    private var strongNumberUsageViewModelInstance: StrongNumberUsageViewModel? = null

    private var biblePositionSelectionViewModelInstance: BiblePositionSelectionViewModel? = null

    private var troubleshootViewModelInstance: TroubleshootViewModel? = null

    private var startupRecoveryViewModelInstance: StartupRecoveryViewModel? = null

    /**
     * Cached annotations view model; told when synced annotation files arrive.
     */
    private var annotationsViewModelInstance: AnnotationsViewModel? = null

    /**
     * Per-window caches keyed by window id and filled through getOrPut, so each window id gets one
     * view model of each kind.
     */
    private val commentaryWindowViewModelInstances: MutableMap<String, CommentaryWindowViewModel> = mutableMapOf()

    private val dictionaryWindowViewModelInstances: MutableMap<String, DictionaryWindowViewModel> = mutableMapOf()

    /**
     * Note list view models by window; each is told when synced notes arrive.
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
     * Built on first access and then kept for the lifetime of this graph. Later
     * reads return that same view model rather than a new one.
     */
    internal val moduleManagementViewModelLazy = lazy {
        ModuleManagementViewModel(moduleManagementDependencies, dependencies.dispatcherProvider)
    }
    /**
     * Delegates to the lazy above. It must not be read before moduleManagementDependencies is
     * assigned in init, since the lazy's initializer reads that field.
     */
    internal val moduleManagementViewModel by moduleManagementViewModelLazy

    /**
     * Bible window view models by window id. The map is scanned to see whether any window is still
     * busy reading, and entries leave it only through releaseBibleWindowViewModel.
     */
    private val bibleWindowViewModelInstances: MutableMap<String, BibleWindowViewModel> = mutableMapOf()

    /**
     * Null until createWorkspaceViewModel runs. Many lambdas built in init read profile
     * preferences through it and use defaults while it is null.
     */
    private var workspaceViewModelInstance: WorkspaceViewModel? = null

    /**
     * Diagnostics are wired first so every later step can log. Each service is then built after
     * the services it reads directly. Services it only names inside lambdas may come later.
     */
    init {
        val durableDiagnosticLogFileSystem = dependencies.fileSystem
        // Blocks until existing logs are copied into durable storage, so the ring-buffer logger
        // created next works on a file system that already holds them.
        platformRunBlocking { migrateDiagnosticLogsToDurable(durableDiagnosticLogFileSystem) }
        diagnosticLogFileSystem = durableDiagnosticLogFileSystem
        ringBufferFileLogger = RingBufferFileLogger(
            fileSystem = diagnosticLogFileSystem,
            scope = backgroundScope,
            ioDispatcher = dependencies.dispatcherProvider.io,
        )
        logger = CompositeLogger(
            listOf(
                dependencies.logger,
                ringBufferFileLogger,
            ),
        )
        // The startup journal writes through the platform logger and also receives the ring
        // buffer's blocking persist function.
        startupProcessLogger = StartupProcessLogger(
            logger = dependencies.logger,
            persistNowBlocking = ringBufferFileLogger::persistNowBlocking,
        )
        // Runs the same migration again on the IO dispatcher without blocking construction.
        backgroundScope.launch(dependencies.dispatcherProvider.io) {
            migrateDiagnosticLogsToDurable(diagnosticLogFileSystem)
        }
        startupProcessLogger.log("AppGraph construction started (version ${dependencies.appVersion})")
        // Crash records go to the same file system as the diagnostic logs, tagged with the app
        // version.
        dependencies.crashDiagnosticsInstaller.install(CrashLogRecorder(diagnosticLogFileSystem, dependencies.appVersion))
        // Created early because nearly every repository and many view models below take it.
        syncApplyGate = SyncApplyGateImpl()
        ttsDeviceVoicePreferences = TtsDeviceVoicePreferences(dependencies.keyValueStorage)
        // The lambda is evaluated on each use, so composite resolution follows the profile loaded
        // at that moment. Before the workspace exists it returns null.
        compositeBibleModules = CompositeBibleModules {
            workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs
        }
        moduleSqliteReadCache = ModuleSqliteReadCache(dependencies.moduleStorageDatabaseProvider, syncApplyGate)
        installedModulesMetadataCache = InstalledModulesMetadataCache(
            cacheFileSystem = dependencies.cacheFileSystem,
            ioDispatcher = dependencies.dispatcherProvider.io,
            logger = dependencies.logger,
        )
        // Compares by identity against the UnavailableBibleModuleRepository object. A platform
        // that supplies its own repository keeps it; otherwise the SQLite repository is built
        // here. Either one is wrapped so that composite abbreviations and the profile's book order
        // are applied. BibleBooksOrder.DEFAULT is used while no workspace exists.
        bibleModuleRepository = CompositeBibleModuleRepository(
            inner = if (dependencies.bibleModuleRepository !== UnavailableBibleModuleRepository) {
                dependencies.bibleModuleRepository
            } else {
                BibleModuleRepositorySqlite(
                    databaseProvider = dependencies.moduleStorageDatabaseProvider,
                    syncApplyGate = syncApplyGate,
                    readCache = moduleSqliteReadCache,
                    modulesMetadataCache = installedModulesMetadataCache,
                    logger = dependencies.logger,
                )
            },
            composites = compositeBibleModules,
            booksOrder = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bookSets?.booksOrder()
                    ?: BibleBooksOrder.DEFAULT
            },
        )
        bookAbbreviationSetRepository = FileBookAbbreviationSetRepository(dependencies.fileSystem, syncApplyGate)
        // The language lambda asks the Bible repository for module info. An unknown module gives a
        // null language and an empty per-book map.
        bookAbbreviationResolver = BookAbbreviationResolver(bookAbbreviationSetRepository) { abbreviation ->
            val info = bibleModuleRepository.loadInfo(abbreviation)
            BookAbbreviationResolver.ModuleLanguages(info?.language, info?.languageByBookNumber() ?: emptyMap())
        }
        bibleFootnotesModuleDataSource = BibleFootnotesModuleDataSource(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            compositeBibleModules = compositeBibleModules,
        )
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
            readCache = moduleSqliteReadCache,
            modulesMetadataCache = installedModulesMetadataCache,
        )
        commentaryRepository = CommentaryRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            fileSystem = dependencies.fileSystem,
            readCache = moduleSqliteReadCache,
            modulesMetadataCache = installedModulesMetadataCache,
        )
        dictionaryRepository = DictionaryRepositorySqlite(
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            fileSystem = dependencies.fileSystem,
            modulesMetadataCache = installedModulesMetadataCache,
        )
        classicReadingPlansImporter = ClassicReadingPlansImporter(dependencies.fileSystem, syncApplyGate)
        classicNotesImporter = ClassicNotesImporter(dependencies.fileSystem, syncApplyGate)
        readingPlanRepository = FileReadingPlanRepository(
            fileSystem = dependencies.fileSystem,
            databaseProvider = dependencies.moduleStorageDatabaseProvider,
            syncApplyGate = syncApplyGate,
            readCache = moduleSqliteReadCache,
            modulesMetadataCache = installedModulesMetadataCache,
            classicImporter = classicReadingPlansImporter,
            logger = logger,
        )
        strongNumberReplacementProviderFactory = StrongNumberReplacementProviderFactory(
            dictionaryRepository = dictionaryRepository,
        )
        // Created before the Bible text repository so that later bundles and view models can reuse
        // its loader and HTML composer.
        dictionaryWindowDependencies = DictionaryWindowFeatureDependencies(
            dictionaryRepository = dictionaryRepository,
            commentaryRepository = commentaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            bibleModuleRepository = bibleModuleRepository,
            viewModelForWindow = ::dictionaryWindowViewModelFor,
        )
        // The versification lambdas work although versificationCoordinator is assigned further
        // down, because they only run when text is read. A null module abbreviation is passed on
        // as an empty string, and a missing versification id also becomes an empty string. Both
        // display flags default to false while there is no workspace.
        bibleModuleTextRepository = BibleModuleTextRepositoryImpl(
            moduleDataSource = bibleModuleRepository,
            footnotesDataSource = bibleFootnotesModuleDataSource,
            logger = logger,
            currentVersification = { versificationCoordinator.currentVersification },
            moduleVersificationId = { abbreviation, bookNumber ->
                versificationCoordinator.moduleVersificationId(abbreviation.orEmpty(), bookNumber).orEmpty()
            },
            showModuleVersificationWhereDiffers = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace?.showModuleVersificationWhereDiffers
                    ?: false
            },
            usingNationalDigits = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bible?.interaction?.usingNationalDigits
                    ?: false
            },
        )
        // Startup recovery reads and writes key-value storage rather than files, so it works even
        // when the file-backed profile cannot be loaded.
        startupRecoveryCoordinator = StartupRecoveryCoordinator(dependencies.keyValueStorage)
        diagnosticLogReader = DiagnosticLogReader(diagnosticLogFileSystem, dependencies.appVersion)
        appVersion = dependencies.appVersion
        appRestarter = dependencies.appRestarter
        cacheFileSystem = dependencies.cacheFileSystem
        menuPullTabSystemGestureShield = dependencies.menuPullTabSystemGestureShield
        platformPointerGestures = dependencies.platformPointerGestures
        languageDisplayNameProvider = dependencies.languageDisplayNameProvider
        // Bible search spans the module database and the registry cache database, the module and
        // cache file systems and the background keep-alive. It shares the gate, composites and
        // read cache with the other module readers.
        bibleSearch = BibleSearchDependencies.create(
            moduleDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
            cacheDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            moduleFileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            keepAlive = dependencies.backgroundWorkKeepAlive,
            logger = logger,
            syncApplyGate = syncApplyGate,
            compositeBibleModules = compositeBibleModules,
            moduleReadCache = moduleSqliteReadCache,
        )
        // The catalog wraps all module repositories built so far, so it must come after them and
        // before anything that lists modules.
        moduleCatalogRepository = InstalledModuleCatalogRepository(
            bibleModuleRepository = bibleModuleRepository,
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
        // Dictionary lookup uses both database providers and both file systems, together with the
        // dictionary repository and the catalog.
        dictionaryLookupRepository = DictionaryLookupRepositorySqlite(
            moduleDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
            cacheDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            dictionaryRepository = dictionaryRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            moduleFileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
        )
        // Indexing runs with the background keep-alive so it can continue outside the foreground;
        // it is started later by module changes and window events.
        dictionaryLookupIndexingCoordinator = DictionaryLookupIndexingCoordinator(
            repository = dictionaryLookupRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            keepAlive = dependencies.backgroundWorkKeepAlive,
        )
        bibleReferenceDataBookNamesSource = BundledBookNamesSource()
        versificationRepositoryCached = VersificationRepositoryCached(
            moduleFileSystem = dependencies.fileSystem,
            cacheDatabaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookNamesSource = bibleReferenceDataBookNamesSource,
            logger = logger,
        )
        // The coordinator and the rest of the graph see the cached repository only through the
        // VersificationRepository interface.
        versificationRepository = versificationRepositoryCached
        // versificationId returns the workspace's id only in SAME_FOR_ALL mode. In other modes,
        // and before a workspace exists, it returns an empty string. keepCombinedVerses is true
        // only in MODULE_KEEP_COMBINED mode. While the workspace is null it is false, because null
        // never equals the enum value.
        versificationCoordinator = VersificationCoordinator(
            versificationRepository = versificationRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            versificationId = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace
                    ?.takeIf { workspace -> workspace.versificationMode == VersificationMode.SAME_FOR_ALL }
                    ?.versificationId
                    .orEmpty()
            },
            keepCombinedVerses = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace?.versificationMode ==
                    VersificationMode.MODULE_KEEP_COMBINED
            },
            logger = logger,
            compositeBibleModules = compositeBibleModules,
        )
        bibleReferenceCurrentVersification = versificationCoordinator.currentVersification
        bibleVerseListPlainTextLoader = BibleVerseListPlainTextLoader(
            moduleDataSource = bibleModuleRepository,
            versificationCoordinator = versificationCoordinator,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        // Reference data is built from Bible modules and the catalog and cached in the cache file
        // system. Reference book abbreviations for the requested languages come from the bundled
        // book names.
        bibleReferenceDataRepositoryCached = BibleReferenceDataRepositoryCached(
            moduleDataSource = bibleModuleRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            referenceBookAbbreviationsSource = { languages -> bibleReferenceDataBookNamesSource.loadAbbreviations(languages) },
        )
        bibleReferenceDataRepository = bibleReferenceDataRepositoryCached
        // Reference recognition needs both the reference data and the resolver, so it follows
        // both.
        recognizeBibleReferences = RecognizeBibleReferencesUseCase(
            referenceDataRepository = bibleReferenceDataRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
        modulesUpdateAcknowledgeDatesStore = FileModulesUpdateAcknowledgeDatesStore(
            fileSystem = dependencies.fileSystem,
            logger = logger,
        )
        modulesFirstStartTimestamp = ModulesFirstStartTimestamp(dependencies.keyValueStorage)
        // The download repository fetches and unpacks modules and keeps a SQLite registry cache
        // keyed to the system language. After installs it calls onInstalledModulesChanged.
        // Registry sources default to FenvoVanRegistrySources.production when the dependencies
        // give none.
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
            registryCache = SqliteModuleRegistryCache(dependencies.moduleRegistryCacheDatabaseProvider, logger),
            moduleStorageDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
            onInstalledModulesChanged = ::onInstalledModulesChanged,
            modulesUpdateAcknowledgeDatesStore = modulesUpdateAcknowledgeDatesStore,
            modulesFirstStartTimestamp = modulesFirstStartTimestamp,
            registryCacheUiLanguage = { dependencies.systemLocaleProvider.systemLanguageCode() },
            syncApplyGate = syncApplyGate,
        )
        moduleRegistryRepository = moduleDownloadRepository
        moduleInstaller = moduleDownloadRepository
        moduleUninstaller = moduleDownloadRepository
        // The extra module registry downloads and unpacks its own files under the sync apply gate.
        extraModuleRegistryRepository = FileExtraModuleRegistryRepository(
            fileSystem = dependencies.fileSystem,
            urlDownloader = dependencies.urlDownloader,
            zipArchiveExtractor = dependencies.zipArchiveExtractor,
            syncApplyGate = syncApplyGate,
            logger = logger,
        )
        wordFormsCompanionResolver = InstalledWordFormsCompanionResolver(
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryRepository = dictionaryRepository,
            moduleRegistryRepository = moduleDownloadRepository,
        )
        // syncRepository and syncCoordinator in the delete callback are assigned later in init;
        // the callback only reads them when a deletion happens. Each deleted path is recorded as a
        // local delete before sync is nudged, so the next sync pass carries the removals. Before
        // an apply, it waits until the read cache has let go of every target path.
        modulePendingOperationApplier = DefaultModulePendingOperationApplier(
            fileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            onInstalledModulesChanged = ::onInstalledModulesChanged,
            onDeviceAppPathsDeleted = { relativePaths ->
                relativePaths.forEach { path -> syncRepository.recordLocalDelete(path) }
                syncCoordinator.onLocalDataMayHaveChanged()
            },
            prepareTargetPathsForApply = { paths ->
                paths.forEach { path -> moduleSqliteReadCache.awaitEvictForWritableAccess(path) }
            },
        )
        initialModuleDownloadCoordinator = InitialModuleDownloadCoordinatorImpl(
            moduleCatalogRepository = moduleCatalogRepository,
            bibleModuleRepository = bibleModuleRepository,
            moduleRegistryRepository = moduleDownloadRepository,
            moduleInstaller = moduleDownloadRepository,
            modulePendingOperationApplier = modulePendingOperationApplier,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            wordFormsCompanionResolver = wordFormsCompanionResolver,
            logger = logger,
            keepAlive = dependencies.backgroundWorkKeepAlive,
        )

        startupProcessLogger.log("AppGraph initialized (version $appVersion)")
        // Starts loading reference data in the background as soon as its repository exists. The
        // job is kept so a later rebuild can cancel it. coroutineScope makes the job wait for any
        // child coroutines of the load before it logs completion.
        bibleReferenceDataRefreshJob = launchBibleReferenceDataCacheJob("ensure") {
            coroutineScope {
                bibleReferenceDataRepository.loadReferenceData()
            }
        }
        // The structure repository keeps its number store in the cache file system and reads the
        // profile's book order, using the default while no workspace exists.
        bibleModuleStructureRepositoryImpl = BibleModuleStructureRepositoryImpl(
            moduleDataSource = bibleModuleRepository,
            databaseProvider = dependencies.moduleRegistryCacheDatabaseProvider,
            moduleFileSystem = dependencies.fileSystem,
            numbersStoreFileSystem = dependencies.cacheFileSystem,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            booksOrder = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bookSets?.booksOrder()
                    ?: BibleBooksOrder.DEFAULT
            },
        )
        bibleModuleStructureRepository = bibleModuleStructureRepositoryImpl
        randomVerseModuleAccess = RandomVerseModuleAccessImpl(
            moduleDataSource = bibleModuleRepository,
            structureRepository = bibleModuleStructureRepository,
            coordinator = versificationCoordinator,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
        randomBiblePositionGenerator = RandomBiblePositionGenerator(randomVerseModuleAccess)
        // Shared loader so subheadings in Bible windows and in the subheadings feature come from
        // one source.
        subheadingsLoader = SubheadingsLoader(
            subheadingsRepository = subheadingsRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            moduleDataSource = bibleModuleRepository,
            versificationCoordinator = versificationCoordinator,
            dispatcherProvider = dependencies.dispatcherProvider,
            bibleModuleStructureRepository = bibleModuleStructureRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
        // Assigned before syncRepository, so plan paths can be published as soon as sync starts.
        syncAppliedPathBus = SyncAppliedPathBus()
        // onSyncChanged uses syncAppliedPathBus, which is assigned just above. Query caches are
        // invalidated before reference data is rebuilt and windows are notified, so windows that
        // reload right away read fresh data.
        syncRepository = SyncRepositoryImpl(
            fileSystem = dependencies.fileSystem,
            cloudStorageProvider = dependencies.cloudStorageProvider,
            networkMonitor = dependencies.networkMonitor,
            cacheFileSystem = dependencies.cacheFileSystem,
            applyGate = syncApplyGate,
            processMemoryMonitor = dependencies.processMemoryMonitor,
            logger = logger,
            onModulesMayHaveChanged = { changedPaths ->
                invalidateModuleQueryCaches()
                rebuildBibleReferenceDataCacheAfterModuleChange()
                notifyBibleWindowsModulesMayHaveChanged()
                // Reading plan files that arrived through sync are announced on the applied-path bus.
                val planPaths = changedPaths.filter { path ->
                    path.contains(".plan.") || path.startsWith("user/readingplans/")
                }
                if (planPaths.isNotEmpty()) {
                    // Publishes only the matching subset. For example, from
                    // {user/readingplans/a.json, modules/b.sqlite3} only the first path is sent. A
                    // path containing .plan. anywhere also counts.
                    syncAppliedPathBus.publish(planPaths.toSet())
                }
            },
            onUserPathsApplied = { changedPaths ->
                notifyBibleWindowsUserPathsApplied(changedPaths)
                val activePath = workspaceViewModelInstance?.state?.value?.profileSession?.profilePath
                if (activePath != null && changedPaths.contains(activePath)) {
                    // The workspace handles the profile only when the active profile file itself
                    // was among the applied paths. In the activeProfilePath lambda below, the
                    // profile session's device state is checked first, then the workspace's device
                    // state, then the fixed default profile path.
                    workspaceViewModelInstance?.cloudSync?.onActiveProfileAppliedFromCloud(activePath)
                }
            },
            preparePathForApply = { path -> moduleSqliteReadCache.evictIfIdle(path) },
            activeProfilePath = {
                workspaceViewModelInstance?.state?.value?.profileSession?.deviceAppState?.activeProfilePath
                    ?: workspaceViewModelInstance?.state?.value?.deviceAppState?.activeProfilePath
                    ?: "user/profiles/default.profile.json"
            },
            onActiveProfileCloudUpdateReady = { update ->
                workspaceViewModelInstance?.cloudSync?.onActiveProfileCloudUpdateReady(update)
            },
            onModuleReadHoldBlockingApply = ::armModuleReadQuiesce,
        )
        // flushPendingLocalWrites lets the coordinator have the workspace write pending settings
        // before a sync run; it does nothing while no workspace exists.
        syncCoordinator = SyncCoordinator(
            syncRepository = syncRepository,
            networkMonitor = dependencies.networkMonitor,
            cloudStorageProvider = dependencies.cloudStorageProvider,
            flushPendingLocalWrites = {
                workspaceViewModelInstance?.cloudSync?.flushPendingSettingsForSync()
            },
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        // Started before the rest of the graph is built. Callbacks that reach later fields go
        // through lambdas or the nullable quiesce field.
        syncCoordinator.start()
        // Restoring provider sessions applies only when the provider is a
        // RoutingCloudStorageProvider. Any other type skips it, and a failure is swallowed by
        // runCatching.
        backgroundScope.launch(dependencies.dispatcherProvider.io) {
            runCatching {
                (dependencies.cloudStorageProvider as? RoutingCloudStorageProvider)?.restoreSessionsIfNeeded()
            }
        }
        // The deep link handler is global. It captures this center and goes through
        // performNotificationAction, which maps the generic primary action before performing it.
        actableNotificationCenter = ActableNotificationCenter(dependencies.systemNotifier).also { center ->
            ActableNotificationDeepLink.handler = { recordId, action ->
                performNotificationAction(center, recordId, action)
            }
        }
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
        // Built here because it needs syncRepository. Until this assignment, armModuleReadQuiesce
        // does nothing.
        moduleReadApplyQuiesce = ModuleReadApplyQuiesce(
            evictIfIdle = { path -> moduleSqliteReadCache.evictIfIdle(path) },
            tryApplyPending = { syncRepository.tryApplyPending() },
            scope = backgroundScope,
            dispatcher = dependencies.dispatcherProvider.sync,
        )
        // Whenever the gate reports idle, pending applies are tried again on the sync dispatcher,
        // so applies deferred while the gate was busy get another attempt.
        syncApplyGate.setBecameIdleListener {
            backgroundScope.launch(dependencies.dispatcherProvider.sync) {
                syncRepository.tryApplyPending()
            }
        }
        // The four profile-related file repositories from here share profileJsonCodec.
        deviceAppStateRepository = FileDeviceAppStateRepository(
            fileSystem = dependencies.fileSystem,
            codec = profileJsonCodec,
        )
        favoriteItemsRepository = FileFavoriteItemsRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
        )
        // The favorites session starts unbound; the workspace collector binds it to a profile path
        // once one is loaded.
        favoriteItemsSession = FavoriteItemsSession(
            repository = favoriteItemsRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
        profileRepository = FileProfileRepository(
            fileSystem = dependencies.fileSystem,
            codec = profileJsonCodec,
            deviceAppStateRepository = deviceAppStateRepository,
            syncApplyGate = syncApplyGate,
            profileDefaultsConfiguration = dependencies.profileDefaultsConfiguration,
            favoriteItemsRepository = favoriteItemsRepository,
        )
        deviceWorkspaceRepository = FileDeviceWorkspaceRepository(
            fileSystem = dependencies.fileSystem,
            codec = profileJsonCodec,
        )
        activeProfileRepository = FileActiveProfileRepository(
            profileRepository = profileRepository,
            deviceWorkspaceRepository = deviceWorkspaceRepository,
            deviceAppStateRepository = deviceAppStateRepository,
            fileSystem = dependencies.fileSystem,
            codec = profileJsonCodec,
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
        // Seeds bundled annotation collections in the background on each construction, without
        // delaying startup.
        backgroundScope.launch(dependencies.dispatcherProvider.io) {
            BundledAnnotationCollectionSeeder(
                repository = annotationCollectionRepository,
                fileSystem = dependencies.fileSystem,
                keyValueStorage = dependencies.keyValueStorage,
                logger = logger,
            ).seedMissing()
        }
        // Classic pronunciation pins are remapped through the versification coordinator when the
        // lexicons are read.
        pronunciationLexiconRepository = FilePronunciationLexiconRepository(
            fileSystem = dependencies.fileSystem,
            syncApplyGate = syncApplyGate,
            logger = logger,
            remapClassicPinToPivot = versificationCoordinator::remapClassicPronunciationPinToPivot,
        )
        ttsTextPreparer = TtsTextPreparer(pronunciationLexiconRepository)
        // Widget content reads today's date through todayIso. Plan tracking loads the active
        // profile on each call and asks ReadingPlanSchedule whether the plan is tracked.
        // Converting a plan item first tries to prepare the module's versification, ignoring any
        // failure, then converts the item from the module's versification id into the current one.
        widgetContentAccess = WidgetContentAccessImpl(
            bibleModuleRepository = bibleModuleRepository,
            annotationCollectionRepository = annotationCollectionRepository,
            readingPlanRepository = readingPlanRepository,
            todayIso = ::todayIso,
            readingPlanTrackingApplicable = { planAbbreviation ->
                val readingPlan = activeProfileRepository.loadActiveProfile(now()).profile.prefs.readingPlan
                ReadingPlanSchedule.isTrackingApplicable(
                    trackingReadingPlans = readingPlan.trackingReadingPlans,
                    activeAbbreviations = readingPlan.selectedAbbreviations,
                    planAbbreviation = planAbbreviation,
                )
            },
            readingPlanItemToModuleNative = { item, bibleModuleAbbreviation ->
                runCatching { versificationCoordinator.ensureModulePrepared(bibleModuleAbbreviation) }
                item.inVersification(
                    versificationCoordinator.moduleVersificationId(bibleModuleAbbreviation, item.bookNumber),
                    versificationCoordinator.currentVersification,
                )
            },
        )
        widgetSnapshotProvider = WidgetSnapshotProvider(
            contentAccess = widgetContentAccess,
            randomVerseGenerator = randomBiblePositionGenerator,
        )
        widgetRefresher = dependencies.widgetRefresher
        // Uses the platform writer when one is supplied, otherwise writes paint snapshots into the
        // cache file system.
        widgetPaintSnapshotWriter = dependencies.widgetPaintSnapshotWriter
            ?: FileWidgetPaintSnapshotWriter(dependencies.cacheFileSystem)
        // Custom book sets come from the loaded profile, or none before a profile is loaded.
        widgetController = WidgetController(
            deviceAppStateRepository = deviceAppStateRepository,
            profileSettingsWriter = widgetProfileSettingsWriter,
            snapshotProvider = widgetSnapshotProvider,
            widgetRefresher = widgetRefresher,
            customBookSetsProvider = {
                workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.bookSets?.customBookSets
                    ?: emptyList()
            },
            nowIso = ::now,
            paintSnapshotWriter = widgetPaintSnapshotWriter,
            // Picks the widget's Bible from the installed modules, the UI language and the primary module.
            defaultBibleModuleAbbreviation = {
                val modules = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
                    .sortedBy { it.abbreviation }
                val active = activeProfileRepository.loadActiveProfile(now())
                val uiLanguage = active.profile.prefs
                    .appLocalizationLanguage(dependencies.systemLocaleProvider.systemLanguageCode())
                DefaultModuleSelector.pickInstalledBibleAbbreviation(
                    modules = modules,
                    uiLanguageCode = uiLanguage,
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
        // The import engine writes into many repositories and the classic importers, all under the
        // sync apply gate, and unpacks archives with the cache file system as scratch space.
        importEngine = ImportEngineImpl(
            appFileSystem = dependencies.fileSystem,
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
        // Each call to the viewModel lambda creates a new ImportViewModel; none is cached.
        importFeatureDependencies = ImportFeatureDependencies(
            filePicker = dependencies.filePicker,
            cacheFileSystem = dependencies.cacheFileSystem,
            appRestarter = appRestarter,
            viewModel = {
                ImportViewModel(
                    importEngine = importEngine,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    clipboard = dependencies.clipboard,
                )
            },
        )
        exportEngine = ExportEngineImpl(dependencies.fileSystem, dependencies.cacheFileSystem, dependencies.zipArchiveCreator)
        // Text sharing counts as available unless the platform supplied the NoOpTextShare stub.
        // The export view model logs only to the platform logger.
        exportFeatureDependencies = ExportFeatureDependencies(
            textShareAvailable = dependencies.textShare !is NoOpTextShare,
            textShare = dependencies.textShare,
            viewModel = {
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
        // The draft registry shares the note repository and the sync apply gate with the note
        // window feature.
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
        profileSettingsRecoveryCoordinator = ProfileSettingsRecoveryCoordinator(
            profileRepository = profileRepository,
            deviceWorkspaceRepository = deviceWorkspaceRepository,
            logger = logger,
            profileDefaultsConfiguration = dependencies.profileDefaultsConfiguration,
        )
        moduleShareArchiveCreator = FileModuleShareArchiveCreator(
            appFileSystem = dependencies.fileSystem,
            cacheFileSystem = dependencies.cacheFileSystem,
            zipArchiveCreator = dependencies.zipArchiveCreator,
            syncApplyGate = syncApplyGate,
        )
        // Closing the modules window starts dictionary lookup indexing, so dictionaries installed
        // there get indexed.
        moduleManagementDependencies = ModuleManagementDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            moduleRegistryRepository = moduleRegistryRepository,
            moduleInstaller = moduleInstaller,
            moduleUninstaller = moduleUninstaller,
            modulePendingOperationApplier = modulePendingOperationApplier,
            wordFormsCompanionResolver = wordFormsCompanionResolver,
            appRestarter = appRestarter,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            viewModel = { moduleManagementViewModel },
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            bundleExtraFilesQuery = FileSystemBundleExtraFilesQuery(dependencies.fileSystem),
            bundleExtraFileUsageProvider = FileSystemBundleExtraFileUsageProvider(
                fileSystem = dependencies.fileSystem,
                profileRepository = profileRepository,
                deviceWorkspaceRepository = deviceWorkspaceRepository,
            ),
            onModulesWindowClosed = {
                dictionaryLookupIndexingCoordinator.ensureStarted("modules_window_closed")
            },
            bibleModuleRepository = bibleModuleRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
            installedModulesMetadataCache = installedModulesMetadataCache,
            modulesUpdateAcknowledgeDatesStore = modulesUpdateAcknowledgeDatesStore,
            extraModuleRegistryRepository = extraModuleRegistryRepository,
            clipboard = dependencies.clipboard,
            keepAlive = dependencies.backgroundWorkKeepAlive,
            moduleShareArchiveCreator = moduleShareArchiveCreator,
            textShare = dependencies.textShare,
        )
        bibleSession = BibleSession()
        // This bundle is reused by several selection features below, so it is built first.
        modulesSelectionByLanguage = ModulesSelectionByLanguageFeatureDependencies(
            viewModel = ::createModulesSelectionByLanguageViewModel,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
        )
        moduleSelection = ModuleSelectionFeatureDependencies(
            viewModel = ::createModuleSelectionViewModel,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
        )
        bibleModulesForComparison = BibleModulesForComparisonFeatureDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            viewModel = ::createBibleModulesForComparisonViewModel,
        )
        bibleModuleSetForComparison = BibleModuleSetForComparisonFeatureDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            viewModel = ::createBibleModuleSetForComparisonViewModel,
        )
        commentaryModulesForVerse = CommentaryModulesForVerseFeatureDependencies(
            moduleCatalogRepository = moduleCatalogRepository,
            commentaryRepository = commentaryRepository,
            modulesSelectionByLanguage = modulesSelectionByLanguage,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            viewModel = ::createCommentaryModulesForVerseViewModel,
        )
        moduleHtmlFullScreenController = ModuleHtmlFullScreenController()
        ttsSession = TtsSession(
            synthesizer = dependencies.speechSynthesizer,
            mediaSession = dependencies.ttsMediaSession,
            dispatcherProvider = dependencies.dispatcherProvider,
            textPreparer = ttsTextPreparer,
            lexiconRepository = pronunciationLexiconRepository,
        )
        systemExitConfirmation = SystemExitConfirmation()
        // Built as locals because several feature bundles below hold the same instance.
        val biblePositionSelection = BiblePositionSelectionFeatureDependencies(
            moduleStructureRepository = bibleModuleStructureRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            recognizeBibleReferences = recognizeBibleReferences,
            versificationCoordinator = versificationCoordinator,
            viewModel = ::biblePositionSelectionViewModel,
        )
        val bibleModuleSelection = BibleModuleSelectionDependencies(
            moduleSelection = moduleSelection,
            moduleCatalogRepository = moduleCatalogRepository,
            moduleManagement = moduleManagementDependencies,
            viewModel = ::createBibleModuleSelectionViewModel,
        )
        val versesSharing = VersesSharingFeatureDependencies(viewModel = ::createVersesSharingViewModel)
        // Most entries pass function references rather than view models, so each view model is
        // built or looked up only when the screen asks for it.
        workspaceScreenDependencies = WorkspaceScreenDependencies(
            appVersion = appVersion,
            clipboard = dependencies.clipboard,
            bibleSession = bibleSession,
            moduleHtmlFullScreenController = moduleHtmlFullScreenController,
            bibleWindow = BibleWindowFeatureDependencies(
                viewModelForWindow = ::bibleWindowViewModelFor,
                releaseViewModel = ::releaseBibleWindowViewModel,
                retainViewModels = ::retainBibleWindowViewModels,
                speechSynthesizer = dependencies.speechSynthesizer,
            ),
            bibleModuleSelection = bibleModuleSelection,
            biblePositionSelection = biblePositionSelection,
            moduleManagement = moduleManagementDependencies,
            importFeature = importFeatureDependencies,
            exportFeature = exportFeatureDependencies,
            troubleshoot = TroubleshootFeatureDependencies(
                diagnosticLogReader = diagnosticLogReader,
                startupRecoveryCoordinator = startupRecoveryCoordinator,
                diagnosticLogShare = dependencies.diagnosticLogShare,
                troubleshootViewModel = ::troubleshootViewModel,
                startupRecoveryViewModel = ::startupRecoveryViewModel,
            ),
            cloudSync = CloudSyncFeatureDependencies(
                viewModel = ::createCloudSyncViewModel,
                readDurablePreferredProviderId = { dependencies.keyValueStorage.getString("cloud.sync.selected_provider") },
                formatDateTime = dependencies.dateTimeFormatter::format,
            ),
            remarksReview = RemarksReviewFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                markupRepository = bibleMarkupRepository,
                moduleDataSource = bibleModuleRepository,
                bibleModuleSelection = bibleModuleSelection,
                recognizeBibleReferences = recognizeBibleReferences,
                viewModel = ::createRemarksReviewViewModelInstance,
                commentaryRepository = commentaryRepository,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                moduleStorageDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                bookAbbreviationResolver = bookAbbreviationResolver,
                versificationCoordinator = versificationCoordinator,
            ),
            annotations = AnnotationsFeatureDependencies(
                annotationCollectionRepository = annotationCollectionRepository,
                fileSystem = dependencies.fileSystem,
                zipArchiveCreator = dependencies.zipArchiveCreator,
                versificationCoordinator = versificationCoordinator,
                syncApplyGate = syncApplyGate,
                dispatcherProvider = dependencies.dispatcherProvider,
                moduleDataSource = bibleModuleRepository,
                moduleStructureRepository = bibleModuleStructureRepository,
                biblePositionSelection = biblePositionSelection,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                textShare = dependencies.textShare,
                commentaryRepository = commentaryRepository,
                moduleStorageDatabaseProvider = dependencies.moduleStorageDatabaseProvider,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                recognizeBibleReferences = recognizeBibleReferences,
                viewModel = ::createAnnotationsViewModelInstance,
                collectionsViewModel = ::createAnnotationCollectionsViewModel,
            ),
            readingPlans = ReadingPlansFeatureDependencies(
                readingPlanRepository = readingPlanRepository,
                moduleStructureRepository = bibleModuleStructureRepository,
                bibleModuleRepository = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                viewModel = ::createReadingPlansViewModelInstance,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            memorize = MemorizeFeatureDependencies(
                memorizeCollectionRepository = memorizeCollectionRepository,
                speechSubstitutionsRepository = memorizeSpeechSubstitutionsRepository,
                speechRecognizer = dependencies.memorizeSpeechRecognizer,
                speechSynthesizer = dependencies.memorizeSpeechSynthesizer,
                microphonePermission = dependencies.microphonePermission,
                reminderScheduler = dependencies.memorizeReminderScheduler,
                deviceVibrator = dependencies.deviceVibrator,
                notificationPermission = dependencies.notificationPermission,
                versificationCoordinator = versificationCoordinator,
                verseListPlainTextLoader = bibleVerseListPlainTextLoader,
                moduleStructureRepository = bibleModuleStructureRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleModuleSelection = bibleModuleSelection,
                fileSystem = dependencies.fileSystem,
                zipArchiveCreator = dependencies.zipArchiveCreator,
                textShare = dependencies.textShare,
                bookAbbreviationResolver = bookAbbreviationResolver,
                viewModel = ::createMemorizeViewModelInstance,
                collectionsViewModel = ::createMemorizeCollectionsViewModel,
            ),
            readingPlaces = ReadingPlacesFeatureDependencies(
                moduleStructureRepository = bibleModuleStructureRepository,
                bibleModuleRepository = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                viewModel = ::createReadingPlacesViewModelInstance,
            ),
            favoriteItems = FavoriteItemsFeatureDependencies(
                viewModel = ::createFavoriteItemsViewModelInstance,
                textShare = dependencies.textShare,
            ),
            favoriteItemsSession = favoriteItemsSession,
            annotationsForVerse = AnnotationsForVerseFeatureDependencies(
                annotationCollectionRepository = annotationCollectionRepository,
                versificationCoordinator = versificationCoordinator,
                syncApplyGate = syncApplyGate,
                dispatcherProvider = dependencies.dispatcherProvider,
                moduleStructureRepository = bibleModuleStructureRepository,
                dateTimeFormatter = dependencies.dateTimeFormatter,
                textShare = dependencies.textShare,
                recognizeBibleReferences = recognizeBibleReferences,
                moduleLanguage = { moduleAbbreviation ->
                    runCatching { bibleModuleRepository.loadInfo(moduleAbbreviation)?.language.orEmpty() }.getOrElse { "" }
                },
                biblePositionSelection = biblePositionSelection,
                forVerseViewModel = ::createAnnotationsForVerseViewModel,
                bibleEditorViewModel = ::createAnnotationBibleEditorViewModel,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            bibleSearch = BibleSearchFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                search = bibleSearch,
                moduleDataSource = bibleModuleRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                strongNumberReplacementProviderFactory = strongNumberReplacementProviderFactory,
                strongReplacementLexiconSelector = strongReplacementLexiconSelector,
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                versesSharing = versesSharing,
                viewModel = ::bibleSearchViewModel,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            workspaceSettings = WorkspaceSettingsFeatureDependencies(
                viewModel = ::createWorkspaceSettingsViewModel,
                appRestarter = dependencies.appRestarter,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                restartAfterSettingsFlush = ::restartAfterSettingsFlush,
            ),
            versesSharing = versesSharing,
            workspaceContentScale = WorkspaceContentScaleFeatureDependencies(viewModel = ::createWorkspaceContentScaleViewModel),
            randomVerse = RandomVerseFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                viewModel = ::createRandomVerseViewModel,
            ),
            wordUsageStatistics = WordUsageStatisticsFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                strongNumberReplacementProviderFactory = strongNumberReplacementProviderFactory,
                strongReplacementLexiconSelector = strongReplacementLexiconSelector,
                textShare = dependencies.textShare,
                viewModel = ::wordUsageStatisticsViewModel,
            ),
            widgetSettings = WidgetSettingsFeatureDependencies(
                dispatcherProvider = dependencies.dispatcherProvider,
                viewModel = ::createWidgetSettingsViewModel,
                biblePositionSelection = biblePositionSelection,
            ),
            bibleWindowStyleSelection = BibleWindowStyleSelectionFeatureDependencies(viewModel = ::createBibleWindowStyleSelectionViewModel),
            versesInDifferentModules = VersesInDifferentModulesFeatureDependencies(
                moduleCatalogRepository = moduleCatalogRepository,
                bibleModuleTextRepository = bibleModuleTextRepository,
                moduleDataSource = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleModulesForComparison = bibleModulesForComparison,
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                versesSharing = versesSharing,
                viewModel = ::createVersesInDifferentModulesViewModel,
                versificationCoordinator = versificationCoordinator,
                bookAbbreviationResolver = bookAbbreviationResolver,
                keepAlive = dependencies.backgroundWorkKeepAlive,
            ),
            crossReferencesForVerse = CrossReferencesForVerseFeatureDependencies(
                crossReferencesRepository = crossReferencesRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                moduleDataSource = bibleModuleRepository,
                bibleModuleStructureRepository = bibleModuleStructureRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                versesSharing = versesSharing,
                viewModel = ::createCrossReferencesForVerseViewModel,
                userDefinedViewModel = ::createUserDefinedCrossReferencesViewModel,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            commentaryForVerse = CommentaryForVerseFeatureDependencies(
                commentaryRepository = commentaryRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                moduleDataSource = bibleModuleRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                commentaryModulesForVerse = commentaryModulesForVerse,
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                viewModel = ::createCommentaryForVerseViewModel,
                bookAbbreviationResolver = bookAbbreviationResolver,
                keepAlive = dependencies.backgroundWorkKeepAlive,
            ),
            commentaryWindow = CommentaryWindowFeatureDependencies(
                commentaryRepository = commentaryRepository,
                dictionaryRepository = dictionaryRepository,
                moduleDataSource = bibleModuleRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                viewModelForWindow = ::commentaryWindowViewModelFor,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            dictionaryWindow = dictionaryWindowDependencies,
            noteWindow = NoteWindowFeatureDependencies(
                noteRepository = noteRepository,
                syncApplyGate = syncApplyGate,
                draftRegistry = noteDraftRegistry,
                dispatcherProvider = dependencies.dispatcherProvider,
                fontCatalogRepository = fontCatalogRepository,
                recognizeBibleReferences = recognizeBibleReferences,
                textShare = dependencies.textShare,
                deviceVibrator = dependencies.deviceVibrator,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                listViewModelForWindow = ::noteListViewModelFor,
                editorViewModelForWindow = ::noteEditorViewModelFor,
            ),
            notesSelect = NotesSelectFeatureDependencies(viewModelForWindow = ::notesSelectViewModelFor),
            notesSearch = NotesSearchFeatureDependencies(viewModel = ::notesSearchViewModel),
            strongNumberUsage = StrongNumberUsageFeatureDependencies(
                repository = StrongNumberUsageRepositorySqlite(
                    databaseProvider = dependencies.moduleStorageDatabaseProvider,
                    syncApplyGate = syncApplyGate,
                    compositeBibleModules = compositeBibleModules,
                ),
                moduleDataSource = bibleModuleRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                dictionaryWindowLoader = dictionaryWindowDependencies.loader,
                htmlComposer = dictionaryWindowDependencies.htmlComposer,
                dictionaryRepository = dictionaryRepository,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
                versesSharing = versesSharing,
                htmlBaseUrl = dictionaryWindowDependencies.htmlBaseUrl,
                dispatcherProvider = dependencies.dispatcherProvider,
                logger = dependencies.logger,
                viewModel = ::createStrongNumberUsageViewModel,
            ),
            strongReplacementLexiconSelector = strongReplacementLexiconSelector,
            dictionaryModuleSelectionViewModel = ::createDictionaryModuleSelectionViewModel,
            commentariesSearch = CommentarySearchFeatureDependencies(
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                moduleCatalogRepository = moduleCatalogRepository,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                viewModel = ::commentarySearchViewModel,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            dictionariesSearch = DictionarySearchFeatureDependencies(
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                moduleCatalogRepository = moduleCatalogRepository,
                dictionaryRepository = dictionaryRepository,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                viewModel = ::dictionarySearchViewModel,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            dictionaryTopicLookup = DictionaryTopicLookupFeatureDependencies(
                bibleModuleSetForComparison = bibleModuleSetForComparison,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                moduleCatalogRepository = moduleCatalogRepository,
                dictionaryRepository = dictionaryRepository,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                viewModel = ::dictionaryTopicLookupViewModel,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            ),
            subheadings = SubheadingsFeatureDependencies(
                subheadingsRepository = subheadingsRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                moduleDataSource = bibleModuleRepository,
                bibleModuleStructureRepository = bibleModuleStructureRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                modulesSelectionByLanguage = modulesSelectionByLanguage,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                viewModel = ::createSubheadingsViewModel,
                loader = subheadingsLoader,
            ),
            bibleModuleIntroductionLoader = BibleModuleIntroductionLoader(
                moduleDataSource = bibleModuleRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
            ),
            appearanceStyle = AppearanceStyleFeatureDependencies(
                appearanceStyleRepository = appearanceStyleRepository,
                fontCatalogRepository = fontCatalogRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                now = ::now,
                viewModel = ::appearanceStyleViewModel,
            ),
            appearanceStyleAutoSelect = AppearanceStyleAutoSelectFeatureDependencies(
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                dispatcherProvider = dependencies.dispatcherProvider,
                viewModel = ::appearanceStyleAutoSelectViewModel,
            ),
            profiles = ProfilesFeatureDependencies(
                profileRepository = profileRepository,
                deviceWorkspaceRepository = deviceWorkspaceRepository,
                profileSettingsRecoveryCoordinator = profileSettingsRecoveryCoordinator,
                filePicker = dependencies.filePicker,
                textShare = dependencies.textShare,
                dispatcherProvider = dependencies.dispatcherProvider,
                now = ::now,
                viewModel = ::createProfilesViewModel,
            ),
            bookAbbreviations = BookAbbreviationsFeatureDependencies(
                repository = bookAbbreviationSetRepository,
                moduleDataSource = bibleModuleRepository,
                syncApplyGate = syncApplyGate,
                textShare = dependencies.textShare,
                languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
                dispatcherProvider = dependencies.dispatcherProvider,
                viewModel = ::createBookAbbreviationsViewModel,
            ),
            versificationCoordinator = versificationCoordinator,
            actableNotificationCenter = actableNotificationCenter,
            cloudSyncErrorIndicator = cloudSyncErrorIndicator,
            dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
            ttsSession = ttsSession,
            systemExitConfirmation = systemExitConfirmation,
            exitApp = ::exitApp,
        )
    }

    /**
     * Lets callers outside the graph add a line to the startup journal.
     */
    fun logStartup(message: String) {
        startupProcessLogger.log(message)
    }

    /**
     * ISO-8601 instant text from the system clock. It is the save timestamp for profiles,
     * workspaces and device state, and the now value given to widgets and style screens.
     */
    fun now(): String = kotlin.time.Clock.System.now().toString()

    // Falls back to a fixed date when the formatter returns an invalid ISO date.
    fun todayIso(): String =
        dependencies.dateTimeFormatter.currentLocalDateIso()
            .takeIf { IsoCalendarDates.isValid(it) }
            ?: IsoCalendarDates.format(2026, 1, 1)

    /**
     * Returns the cached instance, or builds it on the first call. Deleting a style records the
     * style file's path as a local delete and nudges sync, so the deletion is carried by the next
     * sync run.
     */
    internal fun appearanceStyleViewModel(): AppearanceStyleViewModel {
        appearanceStyleViewModelInstance?.let { return it }
        return AppearanceStyleViewModel(
            appearanceStyleRepository = appearanceStyleRepository,
            fontCatalogRepository = fontCatalogRepository,
            appearanceStyleGenerator = MaterialAppearanceStyleGenerator,
            dispatcherProvider = dependencies.dispatcherProvider,
            now = ::now,
            onStyleDeleted = { name ->
                val filePath = AppearanceStylePaths.stylePath(name)
                syncRepository.recordLocalDelete(filePath)
                syncCoordinator.onLocalDataMayHaveChanged()
            },
            syncApplyGate = syncApplyGate,
        ).also { appearanceStyleViewModelInstance = it }
    }

    internal fun appearanceStyleAutoSelectViewModel(): AppearanceStyleAutoSelectViewModel {
        appearanceStyleAutoSelectViewModelInstance?.let { return it }
        return AppearanceStyleAutoSelectViewModel(
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
        ).also { appearanceStyleAutoSelectViewModelInstance = it }
    }

    /**
     * Cached; the first call builds the view model through createBibleSearchViewModelInstance.
     */
    internal fun bibleSearchViewModel(): BibleSearchViewModel {
        bibleSearchViewModelInstance?.let { return it }
        return createBibleSearchViewModelInstance().also {
            bibleSearchViewModelInstance = it
        }
    }

    /**
     * Cached; the first call builds its own word usage repository and calculator, and the view
     * model keeps them.
     */
    internal fun wordUsageStatisticsViewModel(): WordUsageStatisticsViewModel {
        wordUsageStatisticsViewModelInstance?.let { return it }
        return WordUsageStatisticsViewModel(
            calculator = WordUsageStatisticsCalculator(
                repository = WordUsageStatisticsRepositorySqlite(
                    databaseProvider = dependencies.moduleStorageDatabaseProvider,
                    moduleCatalogRepository = moduleCatalogRepository,
                    dictionaryRepository = dictionaryRepository,
                    syncApplyGate = syncApplyGate,
                    compositeBibleModules = compositeBibleModules,
                ),
            ),
            moduleRepository = bibleModuleRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            lookupRepository = dictionaryLookupRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
            dispatcherProvider = dependencies.dispatcherProvider,
        ).also { wordUsageStatisticsViewModelInstance = it }
    }

    /**
     * Unlike the cached getters, each call clears the previous view model and returns a new one.
     * It reads the repository and module sources back from workspaceScreenDependencies, so it must
     * not run before init has assigned that field.
     */
    internal fun createStrongNumberUsageViewModel(): StrongNumberUsageViewModel {
        strongNumberUsageViewModelInstance?.clear()
        return StrongNumberUsageViewModel(
            repository = workspaceScreenDependencies.strongNumberUsage.repository,
            moduleDataSource = workspaceScreenDependencies.strongNumberUsage.moduleDataSource,
            moduleCatalogRepository = workspaceScreenDependencies.strongNumberUsage.moduleCatalogRepository,
            dictionaryWindowLoader = dictionaryWindowDependencies.loader,
            htmlComposer = dictionaryWindowDependencies.htmlComposer,
            dictionaryRepository = dictionaryRepository,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = dependencies.logger,
            bookAbbreviationResolver = bookAbbreviationResolver,
            strongReplacementLexiconSelector = strongReplacementLexiconSelector,
        ).also { strongNumberUsageViewModelInstance = it }
    }

    /**
     * Cached; later calls return the first instance.
     */
    internal fun biblePositionSelectionViewModel(): BiblePositionSelectionViewModel {
        biblePositionSelectionViewModelInstance?.let { return it }
        return createBiblePositionSelectionViewModelInstance().also {
            biblePositionSelectionViewModelInstance = it
        }
    }

    /**
     * Cached on the first call.
     */
    internal fun troubleshootViewModel(): TroubleshootViewModel {
        troubleshootViewModelInstance?.let { return it }
        return TroubleshootViewModel(
            diagnosticLogReader = diagnosticLogReader,
            clipboard = dependencies.clipboard,
            dispatcherProvider = dependencies.dispatcherProvider,
        ).also { troubleshootViewModelInstance = it }
    }

    /**
     * Cached on the first call.
     */
    internal fun startupRecoveryViewModel(): StartupRecoveryViewModel {
        startupRecoveryViewModelInstance?.let { return it }
        return StartupRecoveryViewModel(
            dispatcherProvider = dependencies.dispatcherProvider,
        ).also { startupRecoveryViewModelInstance = it }
    }

    /**
     * bibleSearch is resolved on each run rather than at construction, so every search uses
     * the runner available at that moment.
     */
    private fun createBibleSearchViewModelInstance(): BibleSearchViewModel = BibleSearchViewModel(
        runSearch = { request, onProgress, onModuleComplete ->
            bibleSearch.runner.run(request, onProgress, onModuleComplete)
        },
        moduleDataSource = bibleModuleRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        clipboard = dependencies.clipboard,
        textShare = dependencies.textShare,
        dispatcherProvider = dependencies.dispatcherProvider,
        versificationCoordinator = versificationCoordinator,
        bookAbbreviationResolver = bookAbbreviationResolver,
    )

    private fun createBiblePositionSelectionViewModelInstance(): BiblePositionSelectionViewModel =
        BiblePositionSelectionViewModel(
            moduleStructureRepository = bibleModuleStructureRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            moduleDataSource = bibleModuleRepository,
            recognizeBibleReferences = recognizeBibleReferences,
            versificationCoordinator = versificationCoordinator,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    /**
     * Builds a new view model and loader on every call.
     */
    internal fun createRemarksReviewViewModelInstance(): RemarksReviewViewModel {
        return RemarksReviewViewModel(
            loader = RemarksReviewLoader(
                markupRepository = bibleMarkupRepository,
                moduleDataSource = bibleModuleRepository,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            moduleDataSource = bibleModuleRepository,
            markupRepository = bibleMarkupRepository,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
    }

    /**
     * Despite the name, returns the cached instance after the first call. That same instance is
     * the one told about synced annotations.
     */
    internal fun createAnnotationsViewModelInstance(): AnnotationsViewModel {
        annotationsViewModelInstance?.let { return it }
        return AnnotationsViewModel(
            repository = annotationCollectionRepository,
            versificationCoordinator = versificationCoordinator,
            syncApplyGate = syncApplyGate,
            dispatcherProvider = dependencies.dispatcherProvider,
            moduleDataSource = bibleModuleRepository,
            moduleStructureRepository = bibleModuleStructureRepository,
            verseListPlainTextLoader = bibleVerseListPlainTextLoader,
            dateTimeFormatter = dependencies.dateTimeFormatter,
            bookAbbreviationResolver = bookAbbreviationResolver,
        ).also { annotationsViewModelInstance = it }
    }

    /**
     * A new view model on each call.
     */
    internal fun createAnnotationCollectionsViewModel(): AnnotationCollectionsViewModel {
        return AnnotationCollectionsViewModel(
            repository = annotationCollectionRepository,
            fileSystem = dependencies.fileSystem,
            zipArchiveCreator = dependencies.zipArchiveCreator,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    /**
     * The flush lambda lets the profiles screen save the active profile at once; it does nothing
     * while no workspace exists.
     */
    internal fun createProfilesViewModel(): ProfilesViewModel {
        return ProfilesViewModel(
            profileRepository,
            deviceWorkspaceRepository,
            profileSettingsRecoveryCoordinator,
            dependencies.dispatcherProvider,
            // Saves the active profile of the workspace, if there is one, right away.
            flushActiveProfile = { workspaceViewModelInstance?.persistence?.persistActiveProfileNow() },
        )
    }

    /**
     * A new view model on each call, over the shared abbreviation sets and the sync apply gate.
     */
    internal fun createBookAbbreviationsViewModel(): BookAbbreviationsViewModel {
        return BookAbbreviationsViewModel(
            bookAbbreviationSetRepository,
            bibleModuleRepository,
            syncApplyGate,
            dependencies.dispatcherProvider,
        )
    }

    /**
     * A new view model on each call. It receives the applied path bus so plans that arrive through
     * sync reach it.
     */
    internal fun createReadingPlansViewModelInstance(): ReadingPlansViewModel {
        return ReadingPlansViewModel(
            readingPlanRepository = readingPlanRepository,
            structureRepository = bibleModuleStructureRepository,
            moduleRepository = bibleModuleRepository,
            dateTimeFormatter = dependencies.dateTimeFormatter,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
            syncAppliedPathBus = syncAppliedPathBus,
            versificationCoordinator = versificationCoordinator,
        )
    }

    /**
     * A new view model on each call. The exercise text provider wraps a loader over verse lists
     * and module data, and the applied path bus reports synced files.
     */
    internal fun createMemorizeViewModelInstance(): MemorizeViewModel {
        return MemorizeViewModel(
            repository = memorizeCollectionRepository,
            speechSubstitutionsRepository = memorizeSpeechSubstitutionsRepository,
            speechRecognizer = dependencies.memorizeSpeechRecognizer,
            speechSynthesizer = dependencies.memorizeSpeechSynthesizer,
            microphonePermission = dependencies.microphonePermission,
            reminderScheduler = dependencies.memorizeReminderScheduler,
            deviceVibrator = dependencies.deviceVibrator,
            notificationPermission = dependencies.notificationPermission,
            versificationCoordinator = versificationCoordinator,
            verseListPlainTextLoader = bibleVerseListPlainTextLoader,
            moduleStructureRepository = bibleModuleStructureRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
            exerciseRawTextProvider = MemorizeRawTextProviderAdapter(
                MemorizeExerciseTextLoader(
                    verseListPlainTextLoader = bibleVerseListPlainTextLoader,
                    moduleDataSource = bibleModuleRepository,
                ),
            ),
            appliedPaths = syncAppliedPathBus,
        )
    }

    /**
     * A new view model on each call.
     */
    internal fun createMemorizeCollectionsViewModel(): MemorizeCollectionsViewModel {
        return MemorizeCollectionsViewModel(
            repository = memorizeCollectionRepository,
            fileSystem = dependencies.fileSystem,
            zipArchiveCreator = dependencies.zipArchiveCreator,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    internal fun createReadingPlacesViewModelInstance(): ReadingPlacesViewModel {
        return ReadingPlacesViewModel(
            moduleStructureRepository = bibleModuleStructureRepository,
            bibleModuleRepository = bibleModuleRepository,
            versificationCoordinator = versificationCoordinator,
            dateTimeFormatter = dependencies.dateTimeFormatter,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
    }

    /**
     * A new view model on each call. The primary module lambda is read on use and gives an empty
     * string when there is no workspace or no primary module.
     */
    internal fun createFavoriteItemsViewModelInstance(): FavoriteItemsViewModel {
        return FavoriteItemsViewModel(
            session = favoriteItemsSession,
            dictionaryRepository = dictionaryRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            moduleStructureRepository = bibleModuleStructureRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            dateTimeFormatter = dependencies.dateTimeFormatter,
            clipboard = dependencies.clipboard,
            // The primary Bible module of the active workspace, or empty when there is none.
            primaryBibleModuleAbbreviation = { workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace?.primaryBibleModuleAbbreviation.orEmpty() },
        )
    }

    /**
     * Takes its loader from workspaceScreenDependencies, so it must only be called after init.
     */
    internal fun createAnnotationsForVerseViewModel(): AnnotationsForVerseViewModel =
        AnnotationsForVerseViewModel(
            loader = workspaceScreenDependencies.annotationsForVerse.loader,
            repository = annotationCollectionRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    internal fun createAnnotationBibleEditorViewModel(): AnnotationBibleEditorViewModel =
        AnnotationBibleEditorViewModel(
            repository = annotationCollectionRepository,
            versificationCoordinator = versificationCoordinator,
            syncApplyGate = syncApplyGate,
            dispatcherProvider = dependencies.dispatcherProvider,
            moduleDataSource = bibleModuleRepository,
            moduleStructureRepository = bibleModuleStructureRepository,
            verseListPlainTextLoader = bibleVerseListPlainTextLoader,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    internal fun createModuleSelectionViewModel(): ModuleSelectionViewModel {
        return ModuleSelectionViewModel()
    }

    internal fun createModulesSelectionByLanguageViewModel(): ModulesSelectionByLanguageViewModel {
        return ModulesSelectionByLanguageViewModel()
    }

    internal fun createBibleModulesForComparisonViewModel(): BibleModulesForComparisonViewModel {
        return BibleModulesForComparisonViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    internal fun createBibleModuleSetForComparisonViewModel(): BibleModuleSetForComparisonViewModel {
        return BibleModuleSetForComparisonViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    internal fun createCommentaryModulesForVerseViewModel(): CommentaryModulesForVerseViewModel {
        return CommentaryModulesForVerseViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            commentaryRepository = commentaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    /**
     * Takes its loader from workspaceScreenDependencies, so it must only be called after init.
     */
    internal fun createVersesInDifferentModulesViewModel(): VersesInDifferentModulesViewModel =
        VersesInDifferentModulesViewModel(
            loader = workspaceScreenDependencies.versesInDifferentModules.loader,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
            dispatcherProvider = dependencies.dispatcherProvider,
            versificationCoordinator = versificationCoordinator,
        )

    /**
     * Takes its loader from workspaceScreenDependencies, so it must only be called after init.
     */
    internal fun createCommentaryForVerseViewModel(): CommentaryForVerseViewModel =
        CommentaryForVerseViewModel(
            loader = workspaceScreenDependencies.commentaryForVerse.loader,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            logger = logger,
        )

    /**
     * The commentaries window's ViewModel, created once per window id and reused afterwards.
     */
    internal fun commentaryWindowViewModelFor(windowId: String): CommentaryWindowViewModel =
        commentaryWindowViewModelInstances.getOrPut(windowId) {
            CommentaryWindowViewModel(
                loader = workspaceScreenDependencies.commentaryWindow.loader,
                dispatcherProvider = dependencies.dispatcherProvider,
                logger = logger,
                ttsSession = ttsSession,
                moduleCatalogRepository = moduleCatalogRepository,
                ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
                speechSynthesizer = dependencies.speechSynthesizer,
                systemLocaleProvider = dependencies.systemLocaleProvider,
            )
        }

    /**
     * The dictionaries window's ViewModel, created once per window id and reused afterwards.
     */
    internal fun dictionaryWindowViewModelFor(windowId: String): DictionaryWindowViewModel =
        dictionaryWindowViewModelInstances.getOrPut(windowId) {
            DictionaryWindowViewModel(
                loader = workspaceScreenDependencies.dictionaryWindow.loader,
                dispatcherProvider = dependencies.dispatcherProvider,
                logger = logger,
                ttsSession = ttsSession,
                moduleCatalogRepository = moduleCatalogRepository,
                ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
                speechSynthesizer = dependencies.speechSynthesizer,
                systemLocaleProvider = dependencies.systemLocaleProvider,
            )
        }

    /**
     * The note-cards list ViewModel of the notes window with the given id, created once per window id.
     */
    internal fun noteListViewModelFor(windowId: String): NoteListViewModel =
        noteListViewModelInstances.getOrPut(windowId) {
            NoteListViewModel(
                repository = noteRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
            )
        }

    /**
     * The notes-selection ViewModel of the notes window with the given id, created once per window id.
     */
    internal fun notesSelectViewModelFor(windowId: String): NotesSelectViewModel =
        notesSelectViewModelInstances.getOrPut(windowId) {
            NotesSelectViewModel(
                repository = noteRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
            )
        }

    /** The window-scoped note-editor view model, created on first use for the window. */
    internal fun noteEditorViewModelFor(windowId: String): NoteEditorViewModel =
        noteEditorViewModelInstances.getOrPut(windowId) {
            // Gets the window id so that each window keeps its own draft in the shared registry.
            NoteEditorViewModel(
                windowId = windowId,
                draftRegistry = noteDraftRegistry,
                dispatcherProvider = dependencies.dispatcherProvider,
                ttsSession = ttsSession,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
                speechSynthesizer = dependencies.speechSynthesizer,
            )
        }

    /**
     * Built on the first call and cached; the elvis returns the stored instance on later calls.
     */
    internal fun notesSearchViewModel(): NotesSearchViewModel = notesSearchViewModelInstance
        ?: NotesSearchViewModel(
            searchEngine = NotesSearchEngine(noteRepository),
            noteRepository = noteRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
        ).also { notesSearchViewModelInstance = it }

    /**
     * The .also applies to the run result only, so the field is written just when a new view model
     * is built.
     */
    internal fun commentarySearchViewModel(): CommentarySearchViewModel = commentarySearchViewModelInstance
        ?: run {
            CommentarySearchViewModel(
                runner = CommentarySearchRunner(
                    commentaryRepository = commentaryRepository,
                    moduleDataSource = bibleModuleRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    keepAlive = dependencies.backgroundWorkKeepAlive,
                    bookAbbreviationResolver = bookAbbreviationResolver,
                ),
                moduleCatalogRepository = moduleCatalogRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            )
        }.also { commentarySearchViewModelInstance = it }

    /**
     * Same caching shape as the commentary search view model: the field is written only when a new
     * instance is built.
     */
    internal fun dictionarySearchViewModel(): DictionarySearchViewModel = dictionarySearchViewModelInstance
        ?: run {
            DictionarySearchViewModel(
                runner = DictionarySearchRunner(
                    dictionaryRepository = dictionaryRepository,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    keepAlive = dependencies.backgroundWorkKeepAlive,
                ),
                moduleCatalogRepository = moduleCatalogRepository,
                dictionaryRepository = dictionaryRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            )
        }.also { dictionarySearchViewModelInstance = it }

    /**
     * Topic lookup uses both the dictionary repository and the lookup index. Like the other search
     * getters, it is cached after the first call.
     */
    internal fun dictionaryTopicLookupViewModel(): DictionaryTopicLookupViewModel = dictionaryTopicLookupViewModelInstance
        ?: DictionaryTopicLookupViewModel(
            runner = DictionaryTopicLookupRunner(
                dictionaryRepository = dictionaryRepository,
                lookupRepository = dictionaryLookupRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                keepAlive = dependencies.backgroundWorkKeepAlive,
            ),
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryRepository = dictionaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
        ).also { dictionaryTopicLookupViewModelInstance = it }

    /**
     * Takes its loader from workspaceScreenDependencies, so it must only be called after init.
     */
    internal fun createCrossReferencesForVerseViewModel(): CrossReferencesForVerseViewModel =
        CrossReferencesForVerseViewModel(
            loader = workspaceScreenDependencies.crossReferencesForVerse.loader,
            moduleCatalogRepository = moduleCatalogRepository,
            moduleDataSource = bibleModuleRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            clipboard = dependencies.clipboard,
            logger = logger,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    /**
     * Takes its loader from workspaceScreenDependencies, so it must only be called after init.
     */
    internal fun createSubheadingsViewModel(): SubheadingsViewModel =
        SubheadingsViewModel(
            loader = workspaceScreenDependencies.subheadings.loader,
            moduleDataSource = bibleModuleRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    /**
     * Cached despite the create prefix: later calls return the first instance.
     */
    internal fun createUserDefinedCrossReferencesViewModel(): UserDefinedCrossReferencesViewModel =
        userDefinedCrossReferencesViewModelInstance
            ?: UserDefinedCrossReferencesViewModel(
                crossReferencesRepository = crossReferencesRepository,
                moduleDataSource = bibleModuleRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ).also { userDefinedCrossReferencesViewModelInstance = it }

    /**
     * A new view model on each call.
     */
    internal fun createDictionaryModuleSelectionViewModel(): DictionaryModuleSelectionViewModel =
        DictionaryModuleSelectionViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryRepository = dictionaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    internal fun createBibleModuleSelectionViewModel(): BibleModuleSelectionViewModel =
        BibleModuleSelectionViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    /**
     * Versification ids are listed when the settings screen asks for them, not when the view model
     * is built.
     */
    internal fun createWorkspaceSettingsViewModel(): WorkspaceSettingsViewModel =
        WorkspaceSettingsViewModel(
            listAvailableVersificationIds = { versificationRepository.listAvailableVersificationIds() },
            dispatcherProvider = dependencies.dispatcherProvider,
            speechSynthesizer = dependencies.speechSynthesizer,
            ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
        )

    internal fun createVersesSharingViewModel(): VersesSharingViewModel =
        VersesSharingViewModel()

    internal fun createWorkspaceContentScaleViewModel(): WorkspaceContentScaleViewModel =
        WorkspaceContentScaleViewModel()

    internal fun createRandomVerseViewModel(): RandomVerseViewModel =
        RandomVerseViewModel(
            moduleAccess = randomVerseModuleAccess,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    /**
     * Shares the lazily built writer with the widget controller, so both go through one debounced
     * writer.
     */
    internal fun createWidgetSettingsViewModel(): WidgetSettingsViewModel =
        WidgetSettingsViewModel(
            deviceAppStateRepository = deviceAppStateRepository,
            profileSettingsWriter = widgetProfileSettingsWriter,
            profileRepository = profileRepository,
            activeProfileRepository = activeProfileRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            annotationCollectionRepository = annotationCollectionRepository,
            readingPlanRepository = readingPlanRepository,
            randomVerseModuleAccess = randomVerseModuleAccess,
            snapshotProvider = widgetSnapshotProvider,
            widgetRefresher = widgetRefresher,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
            nowIso = ::now,
        )

    internal fun createBibleWindowStyleSelectionViewModel(): BibleWindowStyleSelectionViewModel =
        BibleWindowStyleSelectionViewModel()

    /**
     * Creates the window's view model on the first request. Later requests for the same id return
     * it until it is released.
     */
    internal fun bibleWindowViewModelFor(windowId: String): BibleWindowViewModel =
        bibleWindowViewModelInstances.getOrPut(windowId) { createBibleWindowViewModelInstance() }

    /** Unwatches and closes one window's view model and forgets it. */
    internal fun releaseBibleWindowViewModel(windowId: String) {
        // Removing first makes a second release for the same id do nothing. The view model is
        // unwatched from the quiesce helper before it is closed.
        bibleWindowViewModelInstances.remove(windowId)?.let { viewModel ->
            moduleReadApplyQuiesce?.unwatch(viewModel)
            viewModel.close()
        }
    }

    /** Closes the view models of every window not in [windowIds]. Idempotent over ids that were
     *  never created. */
    internal fun retainBibleWindowViewModels(windowIds: Set<String>) {
        (bibleWindowViewModelInstances.keys - windowIds).forEach(::releaseBibleWindowViewModel)
    }

    /**
     * Builds a Bible window view model with all its loaders. The settle callback and quiesce
     * registration are attached in .also, so every window created here takes part in read quiesce
     * and in the busy check that gates cloud sync notices.
     */
    private fun createBibleWindowViewModelInstance(): BibleWindowViewModel =
        BibleWindowViewModel(
            bibleModuleTextRepository = bibleModuleTextRepository,
            bibleMarkupRepository = bibleMarkupRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            gatherSelectedVersesUseCase = GatherSelectedVersesUseCase(),
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
            firstLoadSettleMillis = 50L,
            ensureVersificationPrepared = { moduleAbbreviation: String -> versificationCoordinator.ensureModulePrepared(moduleAbbreviation) },
            toNativeLoadReference = ::resolveBibleReferenceForModule,
            toCurrentChapterVerse = ::toCurrentChapterVerse,
            syncStatus = syncRepository.syncStatus,
            syncApplyGate = syncApplyGate,
            ensurePositionStructurePrepared = ::warmUpModuleVersification,
            retainBibleModuleReadSession = { abbreviation ->
                val t0 = Clock.System.now().toEpochMilliseconds()
                val success = bibleModuleRepository.retainReadSession(abbreviation)
                val tRetain = Clock.System.now().toEpochMilliseconds() - t0
                if (success) {
                    // Only a successful retain warms the session. Info, content features,
                    // versification id and book descriptors are each loaded and timed, with
                    // failures ignored by runCatching. A failed retain skips all of this and
                    // returns false.
                    val tInfo0 = Clock.System.now().toEpochMilliseconds()
                    runCatching { bibleModuleRepository.loadInfo(abbreviation) }
                    val tInfo = Clock.System.now().toEpochMilliseconds() - tInfo0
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
                    // Example: retain 12 ms, info 3, features 2, versification 1 and books 4 give
                    // a total near 22 ms, because the total is measured from t0 and so includes
                    // the retain step.
                    logger.log(
                        "Bible retain module=$abbreviation session=${tRetain}ms info=${tInfo}ms features=${tDf}ms versification=${tVer}ms books=${tBooks}ms ($tTotal" + "ms)",
                    )
                    // After logging, info and the module's info file are reloaded in the
                    // background without delaying the caller.
                    backgroundScope.launch {
                        runCatching { bibleModuleRepository.loadInfo(abbreviation) }
                        runCatching { moduleCatalogRepository.readBibleModuleInfoFile(abbreviation) }
                    }
                }
                success
            },
            releaseBibleModuleReadSession = { abbreviation ->
                backgroundScope.launch { bibleModuleRepository.releaseReadSession(abbreviation) }
            },
            crossReferencesInBibleTextLoader =
                CrossReferencesInBibleTextLoader(
                    crossReferencesRepository = crossReferencesRepository,
                    moduleCatalogRepository = moduleCatalogRepository,
                    moduleDataSource = bibleModuleRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    bibleModuleStructureRepository = bibleModuleStructureRepository,
                    bookAbbreviationResolver = bookAbbreviationResolver,
                ),
            annotationsInBibleTextLoader =
                AnnotationsInBibleTextLoader(
                    repository = annotationCollectionRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    recognizeBibleReferences = recognizeBibleReferences,
                    moduleLanguage = { abbr ->
                        runCatching { bibleModuleRepository.loadInfo(abbr)?.language } .getOrNull().orEmpty()
                    },
                ),
            crossReferencesBalloonVerseTextLoader = CrossReferencesBalloonVerseTextLoader(bibleModuleRepository, versificationCoordinator),
            commentariesInBibleTextLoader =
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
            currentVersificationId = { abbreviation -> versificationCoordinator.effectiveVersificationId(abbreviation) },
            processMemoryMonitor = dependencies.processMemoryMonitor,
            ttsSession = ttsSession,
            pronunciationLexiconRepository = pronunciationLexiconRepository,
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
            pronunciationPinNumbering = versificationCoordinator.pronunciationVersePinNumbering(),
            ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
            speechSynthesizer = dependencies.speechSynthesizer,
            systemLocaleProvider = dependencies.systemLocaleProvider,
        ).also { vm ->
            vm.moduleSession.onReadingSurfaceSettled = {
                moduleReadApplyQuiesce?.onParticipantSettled()
                // Cloud sync is notified only once no Bible window is still busy reading.
                val anyBusy = bibleWindowViewModelInstances.values.any { it.moduleSession.isReadingSurfaceBusy() }
                if (!anyBusy) {
                    workspaceViewModelInstance?.cloudSync?.onBibleReadingSurfaceSettled()
                }
            }
            // Registers the new window with the quiesce helper; the ?. makes this do nothing if
            // the helper is not assigned.
            moduleReadApplyQuiesce?.watch(vm, BibleWindowReadParticipant(vm))
        }

    /**
     * Called from the sync callback after query caches are invalidated and reference data rebuilt.
     * It restarts lookup indexing, then tells each window's module session to check again.
     */
    private fun notifyBibleWindowsModulesMayHaveChanged() {
        dictionaryLookupIndexingCoordinator.ensureStarted(reason = "bible_windows_modules_may_have_changed")
        bibleWindowViewModelInstances.values.forEach { viewModel -> viewModel.moduleSession.onModulesMayHaveChanged() }
    }

    // Drops module-derived caches and rebuilds the Bible reference data in the background.
    internal suspend fun onInstalledModulesChanged() {
        // Drops module metadata, cached versification ids and structure number indexes before the
        // rebuild, so the new job reads fresh data.
        bibleModuleRepository.invalidateCachedModuleMetadata()
        moduleCatalogRepository.invalidateBibleModuleVersificationCache()
        bibleModuleStructureRepositoryImpl.invalidateAllStructureNumberIndexes()
        // The previous job is cancelled without waiting, and both invalidation and refresh run
        // inside the new job. rebuildBibleReferenceDataCacheAfterModuleChange instead waits for
        // the old job and invalidates before launching.
        bibleReferenceDataRefreshJob?.cancel()
        bibleReferenceDataRefreshJob = launchBibleReferenceDataCacheJob(
            operation = "rebuild",
        ) {
            bibleReferenceDataRepository.invalidateReferenceData()
            bibleReferenceDataRepository.refreshReferenceData()
        }
        // Indexing is started again so newly installed dictionaries are covered.
        dictionaryLookupIndexingCoordinator.ensureStarted(
            reason = "installed_modules_changed",
        )
    }

    /**
     * Dispatches on path prefixes, and one applied set can trigger several branches. Example:
     * {user/notes/a, user/styles/b} reloads note drafts and lists and refreshes styles. After the
     * branches, all paths are published and widgets refreshed.
     */
    private suspend fun notifyBibleWindowsUserPathsApplied(paths: Set<String>) {
        if (paths.any { it.startsWith("user/markup/") }) {
            bibleWindowViewModelInstances.values.forEach { it.moduleSession.onSyncedMarkupMayHaveChanged() }
        }
        if (paths.any { it.startsWith("user/styles/") }) {
            appearanceStyleViewModelInstance?.onSyncedStylesMayHaveChanged()
            // Passes along whether any Bible window is still reading when the active style may
            // have changed.
            val readingBusy = bibleWindowViewModelInstances.values.any { it.moduleSession.isReadingSurfaceBusy() }
            workspaceViewModelInstance?.cloudSync?.onSyncedActiveStyleMayHaveChanged(readingBusy)
        }
        if (paths.any { it.startsWith("user/favorites/") }) {
            val profilePath = workspaceViewModelInstance?.state?.value?.profileSession?.profilePath
            // Rebind only when the active profile file itself is not among the applied paths.
            if (profilePath != null && !paths.contains(profilePath)) {
                favoriteItemsSession.bindProfile(profilePath)
            }
        }
        // Drops the file repository's memory first, so windows and the annotations screen reload
        // from the synced files.
        if (paths.any { it.startsWith("user/annotations/") }) {
            (annotationCollectionRepository as? FileAnnotationCollectionRepository)?.invalidateMemory()
            bibleWindowViewModelInstances.values.forEach { it.annotations.onSyncedAnnotationsMayHaveChanged() }
            annotationsViewModelInstance?.onSyncedCollectionMayHaveChanged()
        }
        if (paths.any { it.startsWith("user/notes/") }) {
            // Reloads clean draft sessions before telling each note list, so lists see the
            // registry's reloaded state.
            noteDraftRegistry.reloadCleanSessions()
            noteListViewModelInstances.values.forEach { it.onSyncedNotesMayHaveChanged() }
        }
        // Lexicon files only need the repository's memory dropped; the next read loads the synced
        // files.
        if (paths.any { it.startsWith("user/tts/lexicons/") }) {
            pronunciationLexiconRepository.invalidateMemory()
        }
        // The whole applied set is published, not only the paths that matched a branch. The widget
        // refresh runs in the background, and its failure is ignored.
        syncAppliedPathBus.publish(paths)
        backgroundScope.launch {
            runCatching { widgetRefresher.refreshAll() }
        }
    }

    /**
     * Each cast targets the concrete repository built in init. When the cast does not match, as?
     * yields null and that step is skipped.
     */
    private fun invalidateModuleQueryCaches() {
        (crossReferencesRepository as? CrossReferencesRepositorySqlite)?.invalidateQueryCaches()
        (dictionaryRepository as? DictionaryRepositorySqlite)?.invalidateInfoCache()
        (commentaryRepository as? CommentaryRepositorySqlite)?.invalidateInfoCache()
        (readingPlanRepository as? FileReadingPlanRepository)?.invalidateCachedPlanItems()
    }

    /**
     * Creates the workspace view model on the first read, which also starts its startup sequence.
     */
    internal val workspaceViewModel: WorkspaceViewModel
        get() = workspaceViewModelInstance ?: createWorkspaceViewModel()

    /**
     * Reading workspaceViewModel is done for its side effect of creating and starting the
     * workspace. The colour returned is the cached startup background, or the cache's default.
     */
    fun startupWindowBackgroundArgb(): Int {
        workspaceViewModel
        return StartupWindowBackgroundCache.readOrDefault(dependencies.keyValueStorage)
    }

    /**
     * Builds the workspace view model, makes it the widget deep link handler and starts its startup sequence.
     */
    internal fun createWorkspaceViewModel(): WorkspaceViewModel =
        run {
            startupProcessLogger.log("Creating workspace view model")
            // Among the lambdas: a chapter with no verse numbers gives 0 as its highest verse.
            // invalidateBibleWindowViewModels copies the keys to a list before releasing, because
            // releasing removes entries from the map. clearCache empties the cache file system.
            val viewModel =
            WorkspaceViewModel(
                appVersion = appVersion,
                activeProfileRepository = activeProfileRepository,
                profileRepository = profileRepository,
                appearanceStyleRepository = appearanceStyleRepository,
                moduleCatalogRepository = moduleCatalogRepository,
                dictionaryRepository = dictionaryRepository,
                strongReplacementLexiconSelector = strongReplacementLexiconSelector,
                dictionaryLookupRepository = dictionaryLookupRepository,
                dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
                moduleRegistryRepository = moduleRegistryRepository,
                deviceAppStateRepository = deviceAppStateRepository,
                initialModuleDownloadCoordinator = initialModuleDownloadCoordinator,
                modulePendingOperationApplier = modulePendingOperationApplier,
                startupRecoveryCoordinator = startupRecoveryCoordinator,
                profileSettingsRecoveryCoordinator = profileSettingsRecoveryCoordinator,
                diagnosticLogReader = diagnosticLogReader,
                diagnosticLogShare = dependencies.diagnosticLogShare,
                createProfileSettingsWriter = ::createProfileSettingsWriter,
                now = ::now,
                logger = logger,
                startupProcessLogger = startupProcessLogger,
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleSession = bibleSession,
                versificationCoordinator = versificationCoordinator,
                closeBalloonsInWindow = ::closeBibleWindowBalloons,
                invalidateBibleWindowViewModels = {
                    bibleWindowViewModelInstances.keys.toList().forEach { windowId ->
                        releaseBibleWindowViewModel(windowId = windowId)
                    }
                },
                loadBookShortName = { moduleAbbreviation, bookNumber ->
                    bibleModuleRepository.loadBookDescriptor(moduleAbbreviation, bookNumber)?.shortName
                },
                bookAbbreviationResolver = bookAbbreviationResolver,
                setCloudSyncDirection = syncCoordinator::setDirection,
                setCloudSyncPaused = syncCoordinator::setPaused,
                cacheStartupWindowBackgroundArgb = ::persistStartupWindowBackground,
                cachedStartupAppearanceStyleName = StartupWindowBackgroundCache.readStyleName(dependencies.keyValueStorage),
                cacheStartupAppearanceStyleName = ::persistStartupAppearanceStyle,
                cachedStartupLocalizationLanguage = StartupWindowBackgroundCache.readUiLanguage(dependencies.keyValueStorage),
                cacheStartupLocalizationLanguage = ::persistStartupUiLanguage,
                readingPlanRepository = readingPlanRepository,
                commentaryRepository = commentaryRepository,
                loadMaxVerseInChapterForReadingPlan = { moduleAbbreviation, bookNumber, chapter ->
                    bibleModuleRepository.loadVerseNumbers(moduleAbbreviation, bookNumber, chapter).maxOrNull() ?: 0
                },
                todayIsoForReadingPlan = ::todayIso,
                generateRandomBiblePosition = { moduleAbbreviation, bookNumber, preferences, customBookSets ->
                    randomBiblePositionGenerator.generate(
                        moduleAbbreviation = moduleAbbreviation,
                        currentBookNumber = bookNumber,
                        preferences = preferences,
                        customBookSets = customBookSets,
                    )
                },
                clearCache = { clearAppCache() },
                restartApp = dependencies.appRestarter::restart,
                peekPendingActiveProfileCloudUpdate = { syncRepository.peekPendingActiveProfileCloudUpdate() },
                confirmApplyActiveProfileCloudUpdate = { path ->
                    syncRepository.confirmApplyActiveProfileCloudUpdate(path)
                },
                discardActiveProfileCloudUpdate = { path -> syncRepository.discardActiveProfileCloudUpdate(path) },
                startupSplashPlaceholderBackgroundArgb = StartupWindowBackgroundCache.readOrDefault(dependencies.keyValueStorage),
            )
            startupProcessLogger.log("Workspace view model ready")
            // Stored before the deep link handler, the favorites collector and startup run, so
            // lambdas that read workspaceViewModelInstance already see it.
            workspaceViewModelInstance = viewModel
            // The widget deep link handler is global and captures this view model.
            WidgetDeepLink.handler = { payload -> handleWidgetDeepLink(viewModel, payload) }
            // Saved favourites are loaded for each profile the workspace applies: at start and after a
            // profile switch.
            backgroundScope.launch {
                // Collects for the life of backgroundScope. distinctUntilChanged binds once per
                // profile switch, and states without a profile session are skipped.
                viewModel.state.mapNotNull { it.profileSession?.profilePath }.distinctUntilChanged()
                    .collect { profilePath -> favoriteItemsSession.bindProfile(profilePath) }
            }
            // Startup begins only after the wiring above, so its first state changes reach the
            // favorites collector.
            viewModel.startup.start()
            viewModel
        }

    /**
     * Each save is stamped with now(), and every durable write nudges sync. It is called with
     * backgroundScope for widgets and passed as a function to the workspace view model.
     */
    fun createProfileSettingsWriter(scope: CoroutineScope): ProfileSettingsWriter =
        DebouncedProfileSettingsWriter(
            scope = scope,
            saveProfile = { profileId, profile -> profileRepository.saveProfile(profileId, profile, now()) },
            saveDeviceWorkspace = { deviceId, workspace ->
                deviceWorkspaceRepository.saveDeviceWorkspace(deviceId, workspace, now())
            },
            saveDeviceAppState = { deviceId, appState ->
                deviceAppStateRepository.saveDeviceAppState(deviceId, appState, now())
            },
            onDurableWrite = {
                syncCoordinator.onLocalDataMayHaveChanged()
            },
            syncApplyGate = syncApplyGate,
        )

    /**
     * Exposes the coordinator under its controller interface.
     */
    val syncController: SyncController
        get() = syncCoordinator

    /**
     * Reading workspaceViewModel here creates the workspace if it does not exist yet, because the
     * direction callback is bound to its cloudSync member.
     */
    internal fun createCloudSyncViewModel(
        notImplementedMessage: String,
        connectFailedMessage: String,
        initialOpen: CloudSyncUiEvent.Open = CloudSyncUiEvent.Open(preferredProviderId = null, bootstrapProviderId = null),
    ): CloudSyncViewModel =
        CloudSyncViewModel(
            cloudStorageProvider = dependencies.cloudStorageProvider,
            syncRepository = syncRepository,
            syncCoordinator = syncCoordinator,
            providerRegistrations = dependencies.cloudProviderRegistrations,
            notImplementedMessage = notImplementedMessage,
            connectFailedMessage = connectFailedMessage,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            logger = logger,
            persistProviderPreferenceNow = ::persistCloudProviderSelection,
            persistDirectionPreferenceNow = workspaceViewModel.cloudSync::onCloudSyncDirectionChanged,
            initialOpen = initialOpen,
        )

    /**
     * Waits for the running job to finish cancelling, then invalidates reference data before
     * launching the refresh. By the time this returns, the old data has been invalidated.
     */
    private suspend fun rebuildBibleReferenceDataCacheAfterModuleChange() {
        bibleModuleRepository.invalidateCachedModuleMetadata()
        moduleCatalogRepository.invalidateBibleModuleVersificationCache()
        bibleModuleStructureRepositoryImpl.invalidateAllStructureNumberIndexes()
        bibleReferenceDataRefreshJob?.cancelAndJoin()
        bibleReferenceDataRepository.invalidateReferenceData()
        bibleReferenceDataRefreshJob = launchBibleReferenceDataCacheJob("rebuild") {
            bibleReferenceDataRepository.refreshReferenceData()
        }
    }

    /**
     * Loads book descriptors for each installed Bible to warm the structure repository.
     * runCatching wraps the whole loop, so the first failure stops the remaining modules and is
     * logged.
     */
    internal suspend fun ensureBookDescriptorsPrepared() {
        runCatching {
            moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.BIBLE).forEach { moduleAbbreviation ->
                bibleModuleStructureRepository.listBookDescriptors(moduleAbbreviation)
            }
        }.onFailure { error ->
            logger.log("Failed to ensure Bible book descriptors: ${error.message.orEmpty()}")
        }
    }

    /**
     * Runs block in backgroundScope and logs start, completion or failure to the startup journal
     * with the operation name. Cancellation is rethrown so cancel and cancelAndJoin end the job as
     * cancelled; other errors are only logged.
     */
    private fun launchBibleReferenceDataCacheJob(
        operation: String,
        block: suspend () -> Unit,
    ): Job =
        backgroundScope.launch {
            startupProcessLogger.log("Bible reference data cache $operation started")
            try {
                block()
                startupProcessLogger.log("Bible reference data cache $operation completed")
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                startupProcessLogger.log("Bible reference data cache $operation failed: ${error.message.orEmpty()}")
            }
        }

    /**
     * Tells the workspace the app moved to the background. Reading workspaceViewModel creates the
     * workspace if needed.
     */
    fun persistWorkspaceStateBeforeSuspend() {
        workspaceViewModel.onAppMovedToBackground()
    }

    /**
     * Restarts the app once any in-flight settings write has finished.
     */
    internal fun restartAfterSettingsFlush() {
        // prepareRestart is called before the flush only when a restart is possible. After the
        // flush the capability is checked again, and restart runs on the main dispatcher.
        val restarter = dependencies.appRestarter
        if (restarter.canRestart) {
            restarter.prepareRestart()
        }
        backgroundScope.launch {
            workspaceViewModelInstance?.persistence?.awaitPendingSettingsFlush()
            if (!restarter.canRestart) return@launch
            withContext(dependencies.dispatcherProvider.main) {
                restarter.restart()
            }
        }
    }

    /**
     * Runs at most once, guarded by exiting. State is persisted and sync and indexing stopped on
     * the caller's thread. The rest runs in the background: wait for pending settings, release all
     * module read handles, optionally clear the cache, then call finishExit. A failed cache clear
     * is logged and exit continues.
     */
    fun exitApp(clearCache: Boolean = false) {
        if (exiting) return
        exiting = true
        logger.log("Exiting application")
        persistWorkspaceStateBeforeSuspend()
        syncCoordinator.cancelOngoingSync()
        syncCoordinator.onAppMovedToBackground()
        dictionaryLookupIndexingCoordinator.cancel()
        backgroundScope.launch {
            workspaceViewModelInstance?.persistence?.awaitPendingSettingsFlush()
            moduleSqliteReadCache.releaseAll()
            if (!clearCache) {
                finishExit()
                return@launch
            }
            runCatching { clearAppCache() }
                .onFailure { error -> logger.log("Clear cache before exit failed: ${error.message.orEmpty()}") }
            finishExit()
        }
    }

    /** Copies existing logs from the cache, legacy and main file systems into durable storage. */
    private suspend fun migrateDiagnosticLogsToDurable(durable: FileSystem) {
        // listOfNotNull drops the legacy source when the platform has none.
        DiagnosticLogPaths.migrateToDurable(
            durable = durable,
            legacySources = listOfNotNull(
                dependencies.cacheFileSystem,
                dependencies.legacyDiagnosticLogFileSystem,
                dependencies.fileSystem,
            ),
        )
    }

    /**
     * Empties the cache file system; used by the workspace's clear-cache action and by exitApp.
     */
    internal suspend fun clearAppCache() {
        dependencies.cacheFileSystem.clearContents()
    }

    /**
     * Final step of exit: writes buffered log lines to disk, stops speech and the keep-alive, then
     * hands over to the platform exiter.
     */
    private fun finishExit() {
        ringBufferFileLogger.persistNowBlocking("Application exiting")
        ttsSession.stop()
        dependencies.backgroundWorkKeepAlive.stopForAppExit()
        dependencies.appExiter.exit()
    }

    /**
     * Stores the provider id first, so readDurablePreferredProviderId returns it when the
     * workspace opens the sync screen.
     */
    fun onCloudOAuthRedirectCompleted(provider: CloudProviderType, errorMessage: String?) {
        dependencies.keyValueStorage.putString("cloud.sync.selected_provider", provider.toStorageId())
        workspaceViewModel.cloudSync.onOpenCloudSyncAfterOAuth(provider.toStorageId(), errorMessage)
    }

    /**
     * Finds which module serves the book, converts the reference into that module's own numbering,
     * then puts back the requested abbreviation, or null when it was empty. Example: for a
     * composite X whose book 40 comes from module Y, the conversion uses Y's versification but the
     * result names X.
     */
    private fun resolveBibleReferenceForModule(
        moduleAbbreviation: String,
        reference: BibleReference,
    ): BibleReferenceNative {
        val sourceAbbreviation =
            compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, reference.bookNumber)
        val brn = versificationCoordinator.toNativeForModule(
            current = reference,
            moduleAbbreviation = sourceAbbreviation,
        )
        return brn.copy(
            moduleAbbreviation = moduleAbbreviation.ifEmpty { null },
        )
    }

    /**
     * Converts a module-native position into the current versification. Example: native 3:17 that
     * maps to chapter 3 with no verse number returns 3:17, keeping the input verse.
     */
    private fun toCurrentChapterVerse(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): BibleChapterVerse {
        val sourceAbbreviation = compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, bookNumber)
        val current = versificationCoordinator.toCurrentForModule(
            BibleReferenceNative(bookNumber, chapterNumber, verseNumber, moduleAbbreviation = sourceAbbreviation),
        )
        return BibleChapterVerse(current.chapterNumber, current.verseNumber ?: verseNumber)
    }

    /**
     * Prepares versification in the background for the module that serves the book; the caller
     * does not wait.
     */
    private fun warmUpModuleVersification(moduleAbbreviation: String, bookNumber: Int) {
        backgroundScope.launch {
            versificationCoordinator.ensureModulePrepared(
                compositeBibleModules.resolveReadAbbreviation(moduleAbbreviation, bookNumber),
            )
        }
    }

    private fun refreshModuleVersification(abbreviation: String) {
        backgroundScope.launch {
            moduleCatalogRepository.refreshBibleModuleVersificationId(abbreviation)
        }
    }

    /**
     * Arms quiesce for a path when a module read hold blocks a sync apply; it does nothing before
     * the helper exists.
     */
    private fun armModuleReadQuiesce(path: String) {
        moduleReadApplyQuiesce?.arm(path)
    }

    /**
     * Example: open_primary on memorize.reminder becomes open_memorize, and open_primary on any
     * other notification becomes open_cloud_sync. Any other action id is passed through unchanged.
     */
    private fun performNotificationAction(
        center: ActableNotificationCenter,
        notificationId: String,
        actionId: String,
    ) {
        // The generic primary action opens the screen that belongs to the notification.
        val resolvedActionId = if (actionId == "open_primary") {
            when (notificationId) {
                "memorize.reminder" -> "open_memorize"
                else -> "open_cloud_sync"
            }
        } else {
            actionId
        }
        center.performAction(notificationId, resolvedActionId)
    }

    private fun exitAppAfterCacheChange(clearCache: Boolean) {
        exitApp(clearCache)
    }

    private fun formatBibleWindowTimestamp(iso: String?): String =
        formatAnnotationTimestamp(dependencies.dateTimeFormatter, iso)

    /**
     * A window id without a view model is ignored.
     */
    private fun closeBibleWindowBalloons(windowId: String) {
        bibleWindowViewModelInstances[windowId]?.closeBalloonsForNavigation()
    }

    /**
     * Stores the colour under a startup key as decimal text, so it is available on the next launch
     * before the workspace loads.
     */
    private fun persistStartupWindowBackground(argb: Int) {
        dependencies.keyValueStorage.putString(
            "startup.window_background_argb",
            argb.toString(),
        )
    }

    /**
     * Stores the style name under a startup key; the next workspace gets it back through
     * readStyleName.
     */
    private fun persistStartupAppearanceStyle(styleName: String) {
        dependencies.keyValueStorage.putString(
            "startup.appearance_style_name",
            styleName,
        )
    }

    /**
     * Delegates to StartupWindowBackgroundCache, which reads the language back for the next
     * workspace.
     */
    private fun persistStartupUiLanguage(language: String?) {
        StartupWindowBackgroundCache.writeUiLanguage(dependencies.keyValueStorage, language)
    }

    /**
     * Handles the payload on the main dispatcher through the workspace's profiles.
     */
    private fun handleWidgetDeepLink(viewModel: WorkspaceViewModel, payload: WidgetDeepLink.Payload) {
        backgroundScope.launch(dependencies.dispatcherProvider.main) {
            viewModel.profiles.onWidgetDeepLink(payload)
        }
    }

    /**
     * A null or blank id leaves the stored provider unchanged but is still forwarded to the
     * workspace.
     */
    private fun persistCloudProviderSelection(providerId: String?) {
        if (!providerId.isNullOrBlank()) {
            dependencies.keyValueStorage.putString(
                "cloud.sync.selected_provider",
                providerId,
            )
        }
        workspaceViewModel.cloudSync.onCloudSyncProviderPreferenceChanged(providerId)
    }
}
