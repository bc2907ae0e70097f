/*
 * Gathers the application's shared services into one object graph built from an AppDependencies
 * instance. Most services are either declared as public properties or copied into private fields
 * straight from that instance, and each initializer runs once, top to bottom, when the graph is
 * constructed. Two helpers, a StrongReplacementLexiconSelector and a ProfileSettingsWriter, are
 * instead built lazily from repositories the graph already holds, so nothing is created for them
 * until first access. Beyond handing out services, the graph offers three small utilities:
 * forwarding startup messages to the internal startup logger, reporting the current instant as
 * text, and supplying today's local date as an ISO string with a fixed fallback.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.common.ui.gesture.MenuPullTabSystemGestureShield
import ua.fenvovan.mp.common.ui.gesture.PlatformPointerGestures
import ua.fenvovan.mp.data.bible.search.BibleSearchDependencies
import ua.fenvovan.mp.data.note.legacy.ClassicNotesImporter
import ua.fenvovan.mp.data.readingplan.legacy.ClassicReadingPlansImporter
import ua.fenvovan.mp.data.sync.CloudSyncErrorIndicator
import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.data.tts.lexicon.FilePronunciationLexiconRepository
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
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
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.domain.subheading.SubheadingsRepository
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.widget.WidgetController
import ua.fenvovan.mp.domain.widget.WidgetSnapshotProvider
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.favorite.FavoriteItemsSession
import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

/**
 * Only code in the same module can build the graph, because the constructor is internal. The
 * AppDependencies argument stays as a private property rather than being discarded after
 * construction, because todayIso reads its date formatter again on every call.
 */
class AppGraph internal constructor(
    private val dependencies: AppDependencies,
) {

    val logger: Logger

    /**
     * Internal, so only this module can reach the startup logger directly; code elsewhere goes
     * through logStartup, which forwards one message at a time.
     */
    internal val startupProcessLogger: StartupProcessLogger

    val compositeBibleModules: CompositeBibleModules

    val bookAbbreviationSetRepository: BookAbbreviationSetRepository

    val bookAbbreviationResolver: BookAbbreviationResolver

    val crossReferencesRepository: CrossReferencesRepository

    val subheadingsRepository: SubheadingsRepository

    val commentaryRepository: CommentaryRepository

    val dictionaryRepository: DictionaryRepository

    val classicReadingPlansImporter: ClassicReadingPlansImporter

    val classicNotesImporter: ClassicNotesImporter

    val readingPlanRepository: ReadingPlanRepository

    // Created on first use.
    private val strongReplacementLexiconSelector: StrongReplacementLexiconSelector by lazy {
        // The delegate reads dictionaryRepository only when the selector is first requested, not
        // during construction. Kotlin's default lazy is synchronized, so if two threads ask for
        // the selector at the same moment, only one instance is built and both get it.
        StrongReplacementLexiconSelector(dictionaryRepository)
    }

    val startupRecoveryCoordinator: StartupRecoveryCoordinator

    val diagnosticLogReader: DiagnosticLogReader

    val appVersion: String

    val appRestarter: AppRestarter

    val cacheFileSystem: FileSystem

    val menuPullTabSystemGestureShield: MenuPullTabSystemGestureShield

    val platformPointerGestures: PlatformPointerGestures

    /**
     * Nullable, so every caller must handle a graph that has no provider for language display
     * names instead of assuming one exists.
     */
    val languageDisplayNameProvider: LanguageDisplayNameProvider?

    val bibleSearch: BibleSearchDependencies

    val moduleCatalogRepository: ModuleCatalogRepository

    val dictionaryLookupRepository: DictionaryLookupRepository

    val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator

    val versificationRepository: VersificationRepository

    val versificationCoordinator: VersificationCoordinator

    val bibleReferenceCurrentVersification: CurrentVersification

    val bibleVerseListPlainTextLoader: BibleVerseListPlainTextLoader

    val bibleReferenceDataRepository: BibleReferenceDataRepository

    val recognizeBibleReferences: RecognizeBibleReferencesUseCase

    val moduleRegistryRepository: ModuleRegistryRepository

    val moduleInstaller: ModuleInstaller

    val moduleUninstaller: ModuleUninstaller

    val wordFormsCompanionResolver: WordFormsCompanionResolver

    val modulePendingOperationApplier: ModulePendingOperationApplier

    val initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator

    val bibleModuleStructureRepository: BibleModuleStructureRepository

    /**
     * Like the private fields that follow, this reads its value from dependencies exactly once,
     * while the graph is being constructed. Later changes to what dependencies returns are not
     * seen here. Each of these initializers reads only from dependencies and never from another
     * field, so their relative order does not matter.
     */
    private val syncRepository: SyncRepository = dependencies.syncRepository

    private val syncCoordinator: SyncCoordinator = dependencies.syncCoordinator

    private val actableNotificationCenter: ActableNotificationCenter = dependencies.actableNotificationCenter

    private val cloudSyncErrorIndicator: CloudSyncErrorIndicator = dependencies.cloudSyncErrorIndicator

    private val bibleMarkupRepository: BibleMarkupRepository = dependencies.bibleMarkupRepository

    private val deviceAppStateRepository: DeviceAppStateRepository = dependencies.deviceAppStateRepository

    private val favoriteItemsRepository: FavoriteItemsRepository = dependencies.favoriteItemsRepository

    private val favoriteItemsSession: FavoriteItemsSession = dependencies.favoriteItemsSession

    private val profileRepository: ProfileRepository = dependencies.profileRepository

    private val deviceWorkspaceRepository: DeviceWorkspaceRepository = dependencies.deviceWorkspaceRepository

    private val activeProfileRepository: ActiveProfileRepository = dependencies.activeProfileRepository

    private val appearanceStyleRepository: AppearanceStyleRepository = dependencies.appearanceStyleRepository

    private val annotationCollectionRepository: AnnotationCollectionRepository =
        dependencies.annotationCollectionRepository

    /**
     * The field is typed as the file-backed FilePronunciationLexiconRepository rather than a
     * broader interface, so anything written against it here is tied to that concrete class.
     */
    private val pronunciationLexiconRepository: FilePronunciationLexiconRepository =
        dependencies.pronunciationLexiconRepository

    private val widgetSnapshotProvider: WidgetSnapshotProvider = dependencies.widgetSnapshotProvider

    private val widgetRefresher: WidgetRefresher = dependencies.widgetRefresher

    // Created on first use.
    private val widgetProfileSettingsWriter: ProfileSettingsWriter by lazy {
        // Unlike the fields around it, this writer is not taken from dependencies but built here
        // from profileRepository. That field comes earlier in declaration order, so it is already
        // set by the time the delegate first runs.
        ProfileSettingsWriter(profileRepository)
    }

    private val widgetController: WidgetController = dependencies.widgetController

    private val memorizeCollectionRepository: MemorizeCollectionRepository =
        dependencies.memorizeCollectionRepository

    private val memorizeSpeechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository =
        dependencies.memorizeSpeechSubstitutionsRepository

    private val importEngine: ImportEngine = dependencies.importEngine

    private val exportEngine: ExportEngine = dependencies.exportEngine

    private val noteRepository: NoteRepository = dependencies.noteRepository

    private val secureTokenStorage: SecureTokenStorage = dependencies.secureTokenStorage

    private val fontCatalogRepository: FontCatalogRepository = dependencies.fontCatalogRepository

    private val bibleSession: BibleSession = dependencies.bibleSession

    /**
     * Bundles like this one are typed per feature and taken whole from dependencies. The graph
     * holds each bundle as a single object and does not assemble it from the services above.
     */
    private val modulesSelectionByLanguage: ModulesSelectionByLanguageFeatureDependencies =
        dependencies.modulesSelectionByLanguage

    private val moduleSelection: ModuleSelectionFeatureDependencies = dependencies.moduleSelection

    private val bibleModulesForComparison: BibleModulesForComparisonFeatureDependencies =
        dependencies.bibleModulesForComparison

    private val bibleModuleSetForComparison: BibleModuleSetForComparisonFeatureDependencies =
        dependencies.bibleModuleSetForComparison

    private val commentaryModulesForVerse: CommentaryModulesForVerseFeatureDependencies =
        dependencies.commentaryModulesForVerse

    private val ttsSession: TtsSession = dependencies.ttsSession

    private val systemExitConfirmation: SystemExitConfirmation = dependencies.systemExitConfirmation

    /**
     * This is the last value read from dependencies during construction; todayIso is the only
     * later point that reads dependencies again.
     */
    private val workspaceScreenDependencies: WorkspaceScreenDependencies = dependencies.workspaceScreenDependencies

    /**
     * This is a thin pass-through: it adds no formatting or filtering, so each message reaches
     * StartupProcessLogger.log exactly as given. It exists so callers do not need the internal
     * startupProcessLogger field.
     */
    fun logStartup(message: String) {
        startupProcessLogger.log(message)
    }

    /**
     * This reads the system clock on every call and nothing is cached. The resulting Instant is
     * turned into text with toString, which gives an ISO-8601 timestamp in UTC ending in Z.
     * Because of that, two calls a moment apart usually return different strings.
     */
    fun now(): String = kotlin.time.Clock.System.now().toString()

    // Falls back to a fixed date when the formatter returns an invalid ISO date.
    fun todayIso(): String =
        dependencies.dateTimeFormatter.currentLocalDateIso()
            .takeIf { IsoCalendarDates.isValid(it) }
            ?: IsoCalendarDates.format(2026, 1, 1)
}
