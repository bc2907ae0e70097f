/*
 * Wires the app's repositories, coordinators and platform dependencies into one graph and gives
 * them to the workspace view model it builds. createWorkspaceViewModel passes most collaborators
 * straight through and adapts the rest with small lambdas. Through these callbacks the view model
 * reaches book titles, verse counts, random verse positions, cached appearance values and profile
 * cloud updates. Bible window view models live in a map keyed by window ID, and the view model can
 * release one of them or all of them through the callbacks it receives. After construction the
 * graph stores the instance, sends widget deep links to it and starts its startup sequence.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.WidgetDeepLink
import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.randomverse.RandomBiblePositionGenerator
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache

/**
 * Silences the static-analysis warning about the number of functions in this class.
 */
@Suppress("TooManyFunctions")
public class AppGraph(private val dependencies: AppDependencies) {

    private val logger: Logger
    /**
     * Kept apart from logger: it records startup milestones such as view model creation and is
     * also handed to the view model as its startup logger.
     */
    private val startupProcessLogger: StartupProcessLogger
    /**
     * Provides the book descriptors used by the book title callback and the verse numbers used by
     * the verse count callback.
     */
    internal val bibleModuleRepository: BibleModuleRepository
    /**
     * Turns a module abbreviation, a book number and a fallback short name into the title shown
     * for a book; the view model also receives it directly.
     */
    public val bookAbbreviationResolver: BookAbbreviationResolver
    private val dictionaryRepository: DictionaryRepository
    private val readingPlanRepository: ReadingPlanRepository
    private val startupRecoveryCoordinator: StartupRecoveryCoordinator
    private val diagnosticLogReader: DiagnosticLogReader
    /**
     * Passed unchanged to the workspace view model.
     */
    private val appVersion: String
    private val moduleCatalogRepository: ModuleCatalogRepository
    private val dictionaryLookupRepository: DictionaryLookupRepository
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator
    private val versificationCoordinator: VersificationCoordinator
    private val moduleRegistryRepository: ModuleRegistryRepository
    private val modulePendingOperationApplier: ModulePendingOperationApplier
    private val initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator
    /**
     * Wrapped in a lambda that passes the caller's book number as currentBookNumber, with the
     * other arguments keeping their names.
     */
    private val randomBiblePositionGenerator: RandomBiblePositionGenerator
    /**
     * Its functions for registering the abbreviation loader and applier are passed to the view
     * model as method references.
     */
    private val syncCoordinator: SyncCoordinator
    private val deviceAppStateRepository: DeviceAppStateRepository
    private val profileRepository: ProfileRepository
    private val activeProfileRepository: ActiveProfileRepository
    private val appearanceStyleRepository: AppearanceStyleRepository
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator
    private val bibleSession: BibleSession
    /**
     * Bible window view models keyed by window ID. The disposal callbacks release them by key,
     * either one window at a time or every key currently in the map.
     */
    private val bibleWindowViewModelInstances = mutableMapOf<String, BibleWindowViewModel>()
    /**
     * Stays null until createWorkspaceViewModel runs, and each later call overwrites it with the
     * newest view model.
     */
    private var workspaceViewModelInstance: WorkspaceViewModel? = null

    /**
     * Builds the workspace view model, makes it the widget deep link handler and starts its startup sequence.
     */
    internal fun createWorkspaceViewModel(): WorkspaceViewModel =
        run {
            // The cached style name, UI language and initial window background ARGB are read from
            // key-value storage once, during this construction. The appearance background callback
            // writes each new style name to that storage before applying it, so a later launch
            // starts with the latest style.
            startupProcessLogger.log("Creating workspace view model")
            // The book title callback uses the book number as text when there is no descriptor or
            // its short name is blank, so book 40 with no descriptor sends "40" to the resolver.
            // The verse count callback returns the largest verse number, not the number of verses:
            // verses 1 to 25 give 25, [1, 2, 4] gives 4, and an empty list gives 0. The
            // dispose-all callback copies the keys into a list before looping, so releasing a
            // window can change the map without disturbing the iteration.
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
                bibleWindowViewModelProvider = ::bibleWindowViewModel,
                clearDiagnosticLogs = ::clearDiagnosticLogs,
                logger = logger,
                startupLogger = startupProcessLogger,
                dispatcherProvider = dependencies.dispatcherProvider,
                bibleSession = bibleSession,
                versificationCoordinator = versificationCoordinator,
                disposeTransientWindowViewModel = { windowId ->
                    releaseBibleWindowViewModel(windowId = windowId)
                },
                disposeAllBibleWindowViewModels = {
                    bibleWindowViewModelInstances.keys.toList().forEach { windowId ->
                        releaseBibleWindowViewModel(windowId = windowId)
                    }
                },
                bookTitleProvider = { moduleAbbreviation, bookNumber ->
                    val shortName =
                        bibleModuleRepository
                            .loadBookDescriptor(moduleAbbreviation, bookNumber)
                            ?.shortName
                            .orEmpty()
                            .ifBlank { bookNumber.toString() }
                    bookAbbreviationResolver.resolve(moduleAbbreviation, bookNumber, shortName)
                },
                bookAbbreviationResolver = bookAbbreviationResolver,
                registerBookAbbreviationLoader = syncCoordinator::registerBookAbbreviationLoader,
                registerBookAbbreviationApplier = syncCoordinator::registerBookAbbreviationApplier,
                applyWidgetThemeAccent = { argb -> dependencies.widgetThemeApplier.apply(argb) },
                cachedStyleName = StartupWindowBackgroundCache.readStyleName(dependencies.keyValueStorage),
                applyAppearanceWindowBackground = { styleName ->
                    StartupWindowBackgroundCache.write(dependencies.keyValueStorage, styleName)
                    dependencies.appearanceWindowBackgroundApplier.apply(styleName)
                },
                cachedUiLanguage = StartupWindowBackgroundCache.readUiLanguage(dependencies.keyValueStorage),
                applyUiLanguage = { language -> dependencies.uiLanguageApplier.apply(language) },
                readingPlanRepository = readingPlanRepository,
                verseCountLoader = { moduleAbbreviation, bookNumber, chapter ->
                    bibleModuleRepository.loadVerseNumbers(moduleAbbreviation, bookNumber, chapter).maxOrNull() ?: 0
                },
                randomVersePreferencesProvider = ::randomVersePreferences,
                randomVersePositionGenerator = { moduleAbbreviation, bookNumber, preferences, customBookSets ->
                    randomBiblePositionGenerator.generate(
                        moduleAbbreviation = moduleAbbreviation,
                        currentBookNumber = bookNumber,
                        preferences = preferences,
                        customBookSets = customBookSets,
                    )
                },
                saveRandomVersePreferences = ::saveRandomVersePreferences,
                restartApp = dependencies.appRestarter::restart,
                peekPendingActiveProfileCloudUpdate = { syncRepository.peekPendingActiveProfileCloudUpdate() },
                confirmApplyActiveProfileCloudUpdate = { path ->
                    syncRepository.confirmApplyActiveProfileCloudUpdate(path)
                },
                discardActiveProfileCloudUpdate = { path -> syncRepository.discardActiveProfileCloudUpdate(path) },
                initialWindowBackgroundArgb = StartupWindowBackgroundCache.readOrDefault(dependencies.keyValueStorage),
            )
            startupProcessLogger.log("Workspace view model ready")
            // Stored before the deep link handler is set and before startup begins.
            workspaceViewModelInstance = viewModel
            // Each widget deep link payload goes to this view model. A later call to this method
            // replaces the handler with one that targets the newer view model.
            WidgetDeepLink.setHandler { payload -> viewModel.handleWidgetDeepLink(payload) }
            // Startup runs only after the instance is stored and the deep link handler is
            // registered. The graph therefore already holds this view model when its startup
            // sequence begins.
            viewModel.startup.start()
            viewModel
        }
}
