/*
 * Holds the whole workspace screen's state in one place. A single WorkspaceStateStore holds the
 * WorkspaceUiState flow and a coroutine scope, a WorkspacePersistence is built on that same store,
 * and a set of feature controllers is built around it. Every controller gets the store, and most
 * also get the persistence and the view model itself. UI code reads the read-only state flow and
 * calls either the controllers or the few lifecycle methods here. Startup begins only once the
 * host is composed. Going to the background commits the registered scroll positions before an
 * immediate save, and close saves before cancelling the store's scope.
 */
package ua.fenvovan.mp.workspace

import androidx.compose.ui.unit.IntSize
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DiagnosticLogShare
import ua.fenvovan.mp.common.port.DiagnosticLogShareResult
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.time.IsoCalendarDates
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationApplier
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationProgress
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadCoordinator
import ua.fenvovan.mp.domain.module.initial.InitialModuleDownloadProgress
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayoutMode
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.feature.bible.navigation.NavigationHistoryPopupAction
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.feature.bible.window.PendingLazyDictionaryFaceResolve
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonStack
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDictionaryTopicMiss
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.workspace.appearance.StartupAppearanceStyle
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.appearance.WorkspaceDeviceDisplayController
import ua.fenvovan.mp.workspace.bible.FavoriteBibleModuleNotice
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleActionModeController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleNavigationHistoryController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleReferenceLinkController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowMenuController
import ua.fenvovan.mp.workspace.commentary.WorkspaceCommentaryBalloonController
import ua.fenvovan.mp.workspace.commentary.WorkspaceCommentaryWindowController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryBalloonController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryLookupController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryNavigationHistoryController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryPreferenceController
import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryWindowController
import ua.fenvovan.mp.workspace.importexport.WorkspaceImportExportController
import ua.fenvovan.mp.workspace.layout.WorkspaceChromeArrangementController
import ua.fenvovan.mp.workspace.layout.WorkspaceLayoutController
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.note.WorkspaceNoteWindowController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry
import ua.fenvovan.mp.workspace.profile.UnreadableProfileNotice
import ua.fenvovan.mp.workspace.profile.WorkspaceCloudSyncController
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileController
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession
import ua.fenvovan.mp.workspace.readingplan.WorkspaceReadingPlanItemController
import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController
import ua.fenvovan.mp.workspace.troubleshooting.WorkspaceTroubleshootingController
import ua.fenvovan.mp.workspace.windowsync.WorkspaceBiblePositionSyncController

/**
 * The opt-in covers kotlin.time.Clock, which is used by the default todayIsoForReadingPlan. That
 * default takes the UTC date part before 'T' of Clock.System.now().toString(), and if
 * IsoCalendarDates.isValid rejects it, a fixed day from IsoCalendarDates.format is used instead.
 * Nullable repositories and coordinators are passed to the controllers as they are. Omitted
 * lambdas behave inertly: callbacks do nothing, the short name and random position are null, the
 * max verse is 0, there is no pending cloud update, and confirmation returns false.
 * startupProcessLogger defaults to one wrapping the same logger.
 */
@OptIn(ExperimentalTime::class)
class WorkspaceViewModel internal constructor(
    val appVersion: String,
    activeProfileRepository: ActiveProfileRepository,
    profileRepository: ProfileRepository,
    appearanceStyleRepository: AppearanceStyleRepository,
    moduleCatalogRepository: ModuleCatalogRepository,
    dictionaryRepository: DictionaryRepository,
    strongReplacementLexiconSelector: StrongReplacementLexiconSelector? = null,
    dictionaryLookupRepository: DictionaryLookupRepository? = null,
    dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator? = null,
    moduleRegistryRepository: ModuleRegistryRepository,
    deviceAppStateRepository: DeviceAppStateRepository,
    initialModuleDownloadCoordinator: InitialModuleDownloadCoordinator,
    modulePendingOperationApplier: ModulePendingOperationApplier,
    startupRecoveryCoordinator: StartupRecoveryCoordinator,
    profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator,
    diagnosticLogReader: DiagnosticLogReader,
    diagnosticLogShare: DiagnosticLogShare,
    createProfileSettingsWriter: (CoroutineScope) -> ProfileSettingsWriter,
    now: () -> String,
    logger: Logger,
    private val startupProcessLogger: StartupProcessLogger =
        StartupProcessLogger(logger),
    dispatcherProvider: DispatcherProvider,
    bibleSession: BibleSession,
    versificationCoordinator: VersificationCoordinator? = null,
    closeBalloonsInWindow: (windowId: String) -> Unit = {},
    invalidateBibleWindowViewModels: () -> Unit = {},
    loadBookShortName: suspend (moduleName: String, bookNumber: Int) -> String? =
        { _, _ -> null },
    bookAbbreviationResolver: BookAbbreviationResolver? = null,
    setCloudSyncDirection: (SyncDirection) -> Unit = {},
    setCloudSyncPaused: (Boolean) -> Unit = {},
    cacheStartupWindowBackgroundArgb: (Int) -> Unit = {},
    cachedStartupAppearanceStyleName: String? = null,
    cacheStartupAppearanceStyleName: (String) -> Unit = {},
    internal val cachedStartupLocalizationLanguage: String? = null,
    cacheStartupLocalizationLanguage: (String?) -> Unit = {},
    readingPlanRepository: ReadingPlanRepository? = null,
    commentaryRepository: CommentaryRepository? = null,
    loadMaxVerseInChapterForReadingPlan: suspend (moduleName: String, book: Int, chapter: Int) -> Int =
        { _, _, _ -> 0 },
    todayIsoForReadingPlan: () -> String = { Clock.System.now().toString().substringBefore('T').takeIf(IsoCalendarDates::isValid) ?: IsoCalendarDates.format(2026, 1, 1) },
    generateRandomBiblePosition: suspend (
        wholeBibleModuleName: String,
        secondaryWholeBibleModuleName: Int?,
        randomPreferences: RandomVersePreferences,
        bookSets: List<CustomBookSet>,
    ) -> BibleReference? = { _, _, _, _ -> null },
    clearCache: suspend () -> Unit = {},
    restartApp: () -> Unit = {},
    peekPendingActiveProfileCloudUpdate: suspend () -> ActiveProfileCloudUpdate? =
        { null },
    confirmApplyActiveProfileCloudUpdate: suspend (operationId: String) -> Boolean =
        { false },
    discardActiveProfileCloudUpdate: suspend (operationId: String) -> Unit =
        {},
    startupAppearanceStyle: StartupAppearanceStyle? = null,
    internal val startupSplashPlaceholderBackgroundArgb: Int = StartupWindowBackgroundCache.defaultArgb(),
) {
    // Every property below reads this store, and Kotlin runs property initializers top to bottom,
    // so the store and then the persistence must stay declared above all controllers. The startup
    // appearance style is handed to the store at creation.
    private val store = WorkspaceStateStore(dispatcherProvider, startupAppearanceStyle)
    // Persistence sits on the same store and makes its ProfileSettingsWriter through the factory
    // lambda, which needs a CoroutineScope. So the writer's scope is picked inside
    // WorkspacePersistence, not here. Every controller given persistence shares this one instance.
    internal val persistence = WorkspacePersistence(
        store = store,
        createProfileSettingsWriter = createProfileSettingsWriter,
        now = now,
        versificationCoordinator = versificationCoordinator,
        bookAbbreviationResolver = bookAbbreviationResolver,
        logger = logger,
    )
    // Here this is passed while the constructor is still running. During a controller's own
    // initialization, only the view model properties declared above it are set, and later ones are
    // still unset. Calls from one controller into another must therefore happen in methods run
    // after construction, not in the controllers' constructors.
    val overlays = WorkspaceOverlayController(store, this)
    // Building this controller doesn't start anything; onWorkspaceHostComposed calls start(). It
    // receives the recovery coordinators, the initial-download and pending-operation appliers, and
    // the clearCache and restartApp callbacks, which are no-ops when omitted.
    internal val startup = WorkspaceStartupController(
        store = store,
        workspace = this,
        appVersion = appVersion,
        activeProfileRepository = activeProfileRepository,
        profileRepository = profileRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        initialModuleDownloadCoordinator = initialModuleDownloadCoordinator,
        modulePendingOperationApplier = modulePendingOperationApplier,
        startupRecoveryCoordinator = startupRecoveryCoordinator,
        profileSettingsRecoveryCoordinator = profileSettingsRecoveryCoordinator,
        now = now,
        logger = logger,
        startupProcessLogger = startupProcessLogger,
        dispatcherProvider = dispatcherProvider,
        versificationCoordinator = versificationCoordinator,
        clearCache = clearCache,
        restartApp = restartApp,
    )
    // Profile handling gets the shared BibleSession and the invalidateBibleWindowViewModels
    // callback. It also gets the callback that caches the startup localization language; the
    // cached value itself arrives separately as cachedStartupLocalizationLanguage.
    val profiles = WorkspaceProfileController(
        store = store,
        persistence = persistence,
        workspace = this,
        activeProfileRepository = activeProfileRepository,
        profileRepository = profileRepository,
        now = now,
        logger = logger,
        dispatcherProvider = dispatcherProvider,
        bibleSession = bibleSession,
        versificationCoordinator = versificationCoordinator,
        invalidateBibleWindowViewModels = invalidateBibleWindowViewModels,
        cacheStartupLocalizationLanguage = cacheStartupLocalizationLanguage,
    )
    // Cloud sync gets the pause and direction setters and the three pending-update lambdas. With
    // their defaults, peek reports no pending update, confirm returns false and discard does
    // nothing.
    internal val cloudSync = WorkspaceCloudSyncController(
        store = store,
        persistence = persistence,
        workspace = this,
        activeProfileRepository = activeProfileRepository,
        now = now,
        dispatcherProvider = dispatcherProvider,
        setCloudSyncDirection = setCloudSyncDirection,
        setCloudSyncPaused = setCloudSyncPaused,
        peekPendingActiveProfileCloudUpdate = peekPendingActiveProfileCloudUpdate,
        confirmApplyActiveProfileCloudUpdate = confirmApplyActiveProfileCloudUpdate,
        discardActiveProfileCloudUpdate = discardActiveProfileCloudUpdate,
    )
    // Import and export receive only the store and the view model, with no persistence.
    internal val importExport = WorkspaceImportExportController(store, this)
    // Troubleshooting shares the same startupRecoveryCoordinator instance as startup, and gets the
    // log reader and the log share port.
    val troubleshooting = WorkspaceTroubleshootingController(
        store = store,
        workspace = this,
        startupRecoveryCoordinator = startupRecoveryCoordinator,
        diagnosticLogReader = diagnosticLogReader,
        diagnosticLogShare = diagnosticLogShare,
        logger = logger,
    )
    // Appearance gets both sides of the startup cache: the style name cached by an earlier run
    // (null when omitted) and the callbacks that store a new name and window background colour. It
    // also gets the splash placeholder colour, which defaults to
    // StartupWindowBackgroundCache.defaultArgb().
    val appearance = WorkspaceAppearanceStyleController(
        store = store,
        persistence = persistence,
        workspace = this,
        profileRepository = profileRepository,
        appearanceStyleRepository = appearanceStyleRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        moduleRegistryRepository = moduleRegistryRepository,
        deviceAppStateRepository = deviceAppStateRepository,
        now = now,
        logger = logger,
        startupProcessLogger = startupProcessLogger,
        dispatcherProvider = dispatcherProvider,
        cacheStartupWindowBackgroundArgb = cacheStartupWindowBackgroundArgb,
        cachedStartupAppearanceStyleName = cachedStartupAppearanceStyleName,
        cacheStartupAppearanceStyleName = cacheStartupAppearanceStyleName,
        startupSplashPlaceholderBackgroundArgb = startupSplashPlaceholderBackgroundArgb,
    )
    // Like the two controllers after it, this one gets the store, the persistence and the view
    // model, and nothing else.
    val deviceDisplay = WorkspaceDeviceDisplayController(store, persistence, this)
    internal val layout = WorkspaceLayoutController(store, persistence, this)
    val chromeArrangements = WorkspaceChromeArrangementController(store, persistence, this)
    // The only controller here given the store and persistence but no view model reference.
    internal val bibleActionMode = WorkspaceBibleActionModeController(store, persistence)
    // Bible windows receive generateRandomBiblePosition, which returns null when omitted. They
    // also receive the BibleSession that profiles, reference links and navigation history use too.
    internal val bibleWindows = WorkspaceBibleWindowController(
        store = store,
        persistence = persistence,
        workspace = this,
        moduleCatalogRepository = moduleCatalogRepository,
        dispatcherProvider = dispatcherProvider,
        bibleSession = bibleSession,
        versificationCoordinator = versificationCoordinator,
        generateRandomBiblePosition = generateRandomBiblePosition,
    )
    // Gets the store, the persistence and the view model, and nothing else.
    val bibleWindowMenu = WorkspaceBibleWindowMenuController(store, persistence, this)
    // Position sync takes the now clock and logger, plus a versification coordinator that may be
    // null.
    val biblePositionSync = WorkspaceBiblePositionSyncController(
        store = store,
        persistence = persistence,
        workspace = this,
        now = now,
        logger = logger,
        dispatcherProvider = dispatcherProvider,
        versificationCoordinator = versificationCoordinator,
    )
    // Positional arguments, in order: store, persistence, view model, session.
    internal val bibleReferenceLinks = WorkspaceBibleReferenceLinkController(store, persistence, this, bibleSession)
    // The constructor's loadBookShortName may yield null. orEmpty turns that into an empty string
    // so this controller always gets a non-null String, and with the default lambda every short
    // name comes back empty.
    val bibleNavigationHistory = WorkspaceBibleNavigationHistoryController(
        store = store,
        persistence = persistence,
        workspace = this,
        dispatcherProvider = dispatcherProvider,
        bibleSession = bibleSession,
        versificationCoordinator = versificationCoordinator,
        loadBookShortName = { moduleName, bookNumber -> loadBookShortName(moduleName, bookNumber).orEmpty() },
    )
    // No persistence is passed, and readingPlanRepository may be null. With defaults,
    // loadMaxVerseInChapterForReadingPlan returns 0 for any chapter.
    val readingPlanItem = WorkspaceReadingPlanItemController(
        store = store,
        workspace = this,
        dispatcherProvider = dispatcherProvider,
        readingPlanRepository = readingPlanRepository,
        versificationCoordinator = versificationCoordinator,
        loadMaxVerseInChapterForReadingPlan = loadMaxVerseInChapterForReadingPlan,
        todayIsoForReadingPlan = todayIsoForReadingPlan,
    )
    // commentaryRepository is nullable and reaches the controller unchanged.
    val commentaryWindows = WorkspaceCommentaryWindowController(
        store = store,
        persistence = persistence,
        workspace = this,
        moduleCatalogRepository = moduleCatalogRepository,
        logger = logger,
        dispatcherProvider = dispatcherProvider,
        commentaryRepository = commentaryRepository,
    )
    // Gets the store alone, so it works only through shared state.
    val commentaryBalloon = WorkspaceCommentaryBalloonController(store)
    // Gets the store, the persistence and the view model.
    val noteWindows = WorkspaceNoteWindowController(store, persistence, this)
    // Shares dictionaryRepository with the lookup and preference controllers below.
    val dictionaryWindows = WorkspaceDictionaryWindowController(
        store = store,
        persistence = persistence,
        workspace = this,
        moduleCatalogRepository = moduleCatalogRepository,
        dictionaryRepository = dictionaryRepository,
        logger = logger,
        dispatcherProvider = dispatcherProvider,
    )
    // Gets the store, the persistence and the view model, and nothing else.
    val dictionaryNavigationHistory = WorkspaceDictionaryNavigationHistoryController(store, persistence, this)
    // Both the lookup repository and the indexing coordinator are nullable and are handed through
    // unchanged.
    val dictionaryLookup = WorkspaceDictionaryLookupController(
        store = store,
        persistence = persistence,
        workspace = this,
        moduleCatalogRepository = moduleCatalogRepository,
        dictionaryRepository = dictionaryRepository,
        dictionaryLookupRepository = dictionaryLookupRepository,
        dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
        logger = logger,
        dispatcherProvider = dispatcherProvider,
    )
    // Gets closeBalloonsInWindow, a no-op when omitted, and no persistence.
    val dictionaryBalloon = WorkspaceDictionaryBalloonController(
        store = store,
        workspace = this,
        closeBalloonsInWindow = closeBalloonsInWindow,
    )
    // strongReplacementLexiconSelector is nullable and is passed as it is.
    internal val dictionaryPreferences = WorkspaceDictionaryPreferenceController(
        store = store,
        persistence = persistence,
        workspace = this,
        dictionaryRepository = dictionaryRepository,
        strongReplacementLexiconSelector = strongReplacementLexiconSelector,
        dispatcherProvider = dispatcherProvider,
    )

    // Immutable snapshot held by the store; as a data class it is changed by copying. The defaults
    // describe a workspace before startup: no profile loaded, no windows, zero host size, the
    // default arrangement for each orientation, no pending requests, request ids at 0 and a
    // history highlight index of -1. Landscape and portrait each keep their own arrangement and
    // free flag, and landscapeHost picks which pair the derived members read and write.
    data class WorkspaceUiState(
        val profileLoaded: Boolean = false,
        val profileSession: WorkspaceProfileSession? = null,
        val activeAppearanceStyle: AppearanceStyle? = null,
        val activeAppearanceStyleName: String? = null,
        val appearanceMode: AppearanceMode = AppearanceMode.SYSTEM,
        val deviceAppState: DeviceAppState? = null,
        val overlays: List<WorkspaceOverlayEntry> = emptyList(),
        val windows: List<WorkspaceWindow> = emptyList(),
        val landscapeArrangement: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_LANDSCAPE,
        val portraitArrangement: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_PORTRAIT,
        /** Free-position arrangement flags of the landscape and portrait hosts. */
        val landscapeFreeArrangement: Boolean = false,
        val portraitFreeArrangement: Boolean = false,
        /** Whether the host is in landscape; selects [arrangement] / [freeArrangement]. */
        val landscapeHost: Boolean = false,
        val showArrangementUndoNotice: Boolean = false,
        val maximizedWindowId: String? = null,
        val hostSize: IntSize = IntSize.Zero,
        val tileGapPx: Float = 0f,
        val startupBibleWindowInitialLoadResolved: Boolean = false,
        val bibleWindowViewModelEpoch: Long = 0,
        val pendingModuleOperationProgress: ModulePendingOperationProgress? = null,
        val initialDownloadProgress: InitialModuleDownloadProgress? = null,
        val mainMenuTabYFraction: Float = 0.5f,
        val mainMenuArrangement: MainMenuArrangement = MainMenuArrangement.DEFAULT,
        val bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement =
            BibleWindowControlButtonArrangement.DEFAULT,
        val commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement =
            CommentaryWindowControlButtonIds.defaultArrangement(),
        val dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement =
            DictionaryWindowControlButtonIds.defaultArrangement(),
        val noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement =
            NoteWindowControlButtonIds.defaultArrangement(),
        val noteFormattingControlButtonArrangement: NoteFormattingControlButtonArrangement =
            NoteFormattingControlButtonIds.defaultArrangement(),
        val bibleActionModeButtonArrangements: BibleActionModeButtonArrangements =
            BibleActionModeButtonArrangements.DEFAULT,
        val showStartupRecoveryDialog: Boolean = false,
        val troubleshootLogSizeBytes: Long = 0L,
        val troubleshootOpenReason: String? = null,
        val troubleshootSendResult: DiagnosticLogShareResult? = null,
        val cloudOAuthErrorMessage: String? = null,
        val cloudOAuthBootstrapProviderId: String? = null,
        val navigationHistoryPopupWindowId: String? = null,
        val navigationHistoryPopupAnchorButtonId: String? = null,
        val navigationHistoryPopupItems: List<String> = emptyList(),
        val navigationHistoryPopupHighlightIndex: Int = -1,
        val navigationHistoryPopupHasCopyItem: Boolean = false,
        val navigationHistoryPopupPrefixActions: List<NavigationHistoryPopupAction> = emptyList(),
        val windowAppearanceStyles: Map<String, AppearanceStyle> = emptyMap(),
        val bibleWindowMenuEditScopes: Map<String, Boolean> = emptyMap(),
        val bibleWindowButtonOverflowWindowIds: Set<String> = emptySet(),
        val shownFeaturesFlushRequestId: Long = 0L,
        val versificationContentReloadRequestId: Long = 0L,
        /** Request counter for dismissing the open content balloons. */
        val balloonDismissRequestId: Long = 0L,
        /**
         * Stack of open dictionary-article balloons; its top entry is exposed as
         * [dictionaryArticleBalloonRequest].
         */
        val dictionaryArticleBalloonStack: DictionaryArticleBalloonStack = DictionaryArticleBalloonStack(),
        val commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest? = null,
        /** Whether the open commentary article balloon was opened over a dictionary article balloon. */
        val commentaryOverDictionaryBalloon: Boolean = false,
        val pendingModuleHtmlDictionaryTopicCandidates: DictionaryTopicCandidatesRequest? = null,
        val pendingModuleHtmlDictionaryTopicMissMessage: ModuleHtmlDictionaryTopicMiss? = null,
        /** Pending request to add a selection to a note. */
        val pendingAppendSelectionToNote: AddSelectionToNoteRequest? = null,
        /** Staged lazy dictionary-face resolve, pending until consumed. */
        val pendingLazyDictionaryFaceResolve: PendingLazyDictionaryFaceResolve? = null,
        /** Id of the Bible window pending a switch to its dictionary face. */
        val pendingWordFaceSwitchWindowId: String? = null,
        /** Whether the dictionary-article balloon should switch to its dictionary face. */
        val pendingBalloonSwitchToDictionaryFace: Boolean = false,
        val pendingActiveProfileCloudUpdate: ActiveProfileCloudUpdate? = null,
        val unreadableProfileNotice: UnreadableProfileNotice? = null,
        /** Notice about a favorite Bible module to show, or null. */
        val favoriteBibleModuleNotice: FavoriteBibleModuleNotice? = null,
    ) {
        // Computed from the stack on each read, never stored. Copying the state with a different
        // stack is enough to change this value.
        val dictionaryArticleBalloonRequest: DictionaryArticleBalloonRequest?
            get() = dictionaryArticleBalloonStack.top

        /** The arrangement of the host (landscape/portrait) currently on screen. */
        val arrangement: WorkspaceArrangement
            get() = if (landscapeHost) landscapeArrangement else portraitArrangement

        // Follows whichever arrangement landscapeHost selects. For example, with landscapeHost
        // true, withArrangement(a) replaces only landscapeArrangement, so arrangement and this
        // mode now come from a while portraitArrangement stays as it was. Flipping landscapeHost
        // to false then reads the portrait arrangement's mode, with neither arrangement changed.
        val layoutMode: WorkspaceLayoutMode
            get() = arrangement.mode

        /** Whether the current host's arrangement is in free-position mode. */
        val freeArrangement: Boolean
            get() = if (landscapeHost) landscapeFreeArrangement else portraitFreeArrangement

        /**
         * Sets the current host's arrangement, leaving the other host's
         * untouched.
         */
        fun withArrangement(arrangement: WorkspaceArrangement): WorkspaceUiState =
            if (landscapeHost) copy(landscapeArrangement = arrangement)
            else copy(portraitArrangement = arrangement)

        /** Per-host free-mode flag, the counterpart of [withArrangement]. */
        fun withFreeArrangement(free: Boolean): WorkspaceUiState =
            if (landscapeHost) copy(landscapeFreeArrangement = free)
            else copy(portraitFreeArrangement = free)
    }

    // asStateFlow wraps the store's MutableStateFlow as a read-only StateFlow. Collectors see
    // every state the store emits but cannot assign values through this property.
    val state: StateFlow<WorkspaceUiState> = store.stateFlow.asStateFlow()

    /**
     * Registered actions that commit pending Bible scroll positions; run by
     * [commitPendingBibleScrollPositions].
     */
    private val backgroundScrollCommitActions = linkedSetOf<() -> Unit>()

    // The returned lambda removes this exact action instance. The set holds lambda objects, so
    // registering the same instance twice keeps one entry and one call to the remover drops it.
    // Two separate lambdas with the same body count as two entries.
    fun registerBackgroundScrollCommitAction(action: () -> Unit): () -> Unit {
        backgroundScrollCommitActions += action
        // The remover captures action, so calling it again after removal just does nothing to the
        // set.
        return { backgroundScrollCommitActions -= action }
    }

    /**
     * The app is going to the background: commit every pending scroll
     * position and persist the whole workspace right away.
     */
    fun onAppMovedToBackground() {
        // Runs first so the positions committed by the registered actions are already in place
        // when the immediate save below runs.
        commitPendingBibleScrollPositions()
        persistence.persistWorkspaceNow()
    }

    // Internal so other code in the module can flush pending positions without the background
    // save.
    internal fun commitPendingBibleScrollPositions() {
        // Iterates over a copied list, so an action that unregisters itself, or registers another,
        // while running doesn't change the set being walked. Changing it mid-walk would make the
        // LinkedHashSet iterator throw ConcurrentModificationException. Actions run in
        // registration order.
        backgroundScrollCommitActions.toList().forEach { action -> action() }
    }

    fun onWorkspaceHostComposed() {
        // Logged before start() so the startup log records the host entering ahead of every
        // startup step.
        startupProcessLogger.log("Compose workspace host entered")
        // Nothing here guards against repeat calls.
        startup.start()
    }

    fun onWorkspaceHostVisibilityChanged(visible: Boolean) {
        // Forwarded unchanged; the startup controller decides what visibility changes mean.
        startup.onHostVisibilityChanged(visible)
    }

    // Saves first, then cancels the store's scope, so the final save is issued while that scope is
    // still active.
    fun close() {
        persistence.persistWorkspaceNow()
        // Cancelling store.scope cancels every coroutine launched in it.
        store.scope.cancel()
    }
}
