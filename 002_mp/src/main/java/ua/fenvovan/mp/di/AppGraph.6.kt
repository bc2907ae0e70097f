/*
 * Wires the app's object graph: AppGraph takes an AppDependencies host, builds the shared
 * repositories, coordinators and loaders once in its property initializers, and hands out view
 * models built from them. Initializers run top to bottom at construction. Several of them pass
 * lambdas that read repository state only when invoked, so those values follow later changes
 * instead of being fixed at construction. View models come in three lifetimes: per-window
 * instances kept in maps keyed by window id, single-slot instances cached in nullable fields after
 * their first build, and new instances from each plain create call. Bible window view models have
 * an explicit release path here, which unwatches each one from the module read/apply quiesce
 * before closing it.
 */
package ua.fenvovan.mp.di

import kotlin.random.Random
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.WidgetRefresher
import ua.fenvovan.mp.data.bible.randomverse.RandomVerseModuleAccessImpl
import ua.fenvovan.mp.data.sync.ModuleReadApplyQuiesce
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bible.versification.VersificationRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.crossreference.CrossReferencesRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.note.NotesSearchEngine
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.widget.WidgetSnapshotProvider
import ua.fenvovan.mp.feature.bible.randomverse.RandomVerseViewModel
import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchRunner
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchViewModel
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseViewModel
import ua.fenvovan.mp.feature.crossreference.UserDefinedCrossReferencesViewModel
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchRunner
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchViewModel
import ua.fenvovan.mp.feature.dictionary.selection.DictionaryModuleSelectionViewModel
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupRunner
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupViewModel
import ua.fenvovan.mp.feature.module.ModuleManagementViewModel
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel
import ua.fenvovan.mp.feature.note.search.NotesSearchViewModel
import ua.fenvovan.mp.feature.style.BibleWindowStyleSelectionViewModel
import ua.fenvovan.mp.feature.subheading.SubheadingsViewModel
import ua.fenvovan.mp.feature.widget.WidgetSettingsViewModel
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleViewModel
import ua.fenvovan.mp.workspace.settings.WorkspaceSettingsViewModel

/**
 * Holds one instance of each shared repository for the graph's lifetime; dependencies is internal,
 * so other code in the module can reach the host factories through it as well.
 */
class AppGraph(internal val dependencies: AppDependencies) {
    /**
     * One logger tagged "di", passed to the cross-reference, subheading and module-management view
     * models, so their output shares that tag.
     */
    private val logger = Logger.tagged("di")
    /**
     * Created once and shared by every note editor and every workspace settings view model, so all
     * of them use the same device voice preferences object.
     */
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences = dependencies.createTtsDeviceVoicePreferences()

    /**
     * Bible module repository over the module catalog plus book-introduction persistence; widget
     * citations, the workspace loaders, the search runners and several view models read Bible text
     * through it.
     */
    private val bibleModuleRepository: BibleModuleRepository = BibleModuleRepository(
        moduleCatalog = getModuleCatalogRepository(),
        bookIntroductionPersistence = dependencies.bookIntroductionPersistence(),
    )
    /**
     * One resolver, passed to the workspace loaders, the commentary search runner and the
     * cross-reference and subheading view models.
     */
    private val bookAbbreviationResolver: BookAbbreviationResolver = dependencies.createBookAbbreviationResolver()
    private val crossReferencesRepository: CrossReferencesRepository = dependencies.createCrossReferencesRepository()
    private val commentaryRepository: CommentaryRepository = dependencies.createCommentaryRepository()
    /**
     * Dictionary repository whose module roots come from the preference key pref_dict_module_roots
     * and whose active-module overrides come from the availability override store keyed
     * "dictionary"; search, topic lookup, module selection and bookmark loading all share this one
     * instance.
     */
    private val dictionaryRepository: DictionaryRepository = DictionaryRepository(
        catalogRepository = getModuleCatalogRepository(),
        configuredRoots = dependencies.createModuleRoots("pref_dict_module_roots"),
        activeModuleStore = dependencies.createModuleAvailabilityOverrideStore("dictionary"),
    )
    /**
     * Plan definitions come from the host source and per-plan progress from a separate store; the
     * widget snapshot provider and widget settings read both.
     */
    private val readingPlanRepository: ReadingPlanRepository = ReadingPlanRepository(
        source = dependencies.createReadingPlanSource(),
        progressStore = dependencies.createReadingPlanProgressStore(),
    )
    /**
     * Discovery is wrapped with withCachedAssets and introspection results go to the host cache.
     * Because initializers run in declaration order, the earlier initializers reach the catalog
     * through getModuleCatalogRepository() rather than through this field.
     */
    private val moduleCatalogRepository: ModuleCatalogRepository = ModuleCatalogRepository(
        discovery = dependencies.createModuleDiscovery().withCachedAssets(),
        introspectionCache = dependencies.createModuleIntrospectionCache(),
    )
    /**
     * Cross-dictionary lookup layered on the shared dictionaryRepository with its own
     * CrossDictionarySearchEngine; topic lookup uses it, and the bookmark loader reaches the
     * dictionary repository back through it.
     */
    private val dictionaryLookupRepository: DictionaryLookupRepository =
        DictionaryLookupRepository(
            repository = dictionaryRepository,
            searchEngine = CrossDictionarySearchEngine(),
        )
    /**
     * The cache is the host's versification store, wrapped in
     * PersistentCachingVersificationDataStore only when the host also supplies a module
     * fingerprint store; when that factory returns null, the bare store is used as is.
     */
    private val versificationRepository: VersificationRepository =
        VersificationRepository(
            bibleModules = getBibleModuleRepository(),
            moduleLoader = ModuleLoader(),
            persistence = dependencies.createBibleVersificationSystemChoicePersistence(),
            cache = dependencies.createCachedVersificationDataStore().let { store ->
                dependencies.createModuleFingerprintStore()?.let { fingerprintStore ->
                    PersistentCachingVersificationDataStore(
                        store = store,
                        fingerprintStore = fingerprintStore,
                    )
                } ?: store
            },
        )
    /**
     * The roots lambda re-reads the catalog's real content roots on every call, so the coordinator
     * follows catalog changes instead of keeping the roots seen at construction.
     */
    private val versificationCoordinator: VersificationCoordinator =
        VersificationCoordinator(
            repository = getVersificationRepository(),
            localityRootsProvider = { getModuleCatalogRepository().getCatalog().realContentRoots() },
        )
    /**
     * Shared by the random-verse and widget-settings view models and fed by the quiesce tap. The
     * active Bible and the book repository are lambdas, read again on each use. The versification
     * choice is the repository's choiceChanges value, and Random.Default supplies the randomness.
     */
    private val randomVerseModuleAccess = RandomVerseModuleAccessImpl(
        activeBibleRepository = { getBibleModuleRepository().active.value },
        bookRepository = { getBibleModuleRepository() },
        randomSlot = Random.Default,
        versificationCoordinator = getVersificationCoordinator(),
        versificationSystemChoice = getVersificationRepository().choiceChanges,
    )
    /** The module read/apply quiesce; null when the host provides no module access. Released Bible
     *  window view models are unwatched from it. Its tap wraps [randomVerseModuleAccess]. */
    private var moduleReadApplyQuiesce: ModuleReadApplyQuiesce? = dependencies.createModuleAccess()?.let { access ->
        ModuleReadApplyQuiesce(access.withResultTap { reader, loader -> randomVerseModuleAccess.withModules(reader, loader) })
    }
    /**
     * Device-level app state on the host dispatchers; it also backs note drafts, the TTS
     * preference JSON, the active-profile choice and widget settings.
     */
    private val deviceAppStateRepository: DeviceAppStateRepository =
        DeviceAppStateRepository(
            preferences = dependencies.createDeviceAppStatePreferences(),
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    /**
     * Profile database over the host SQL driver; notes, annotation collections, the active profile
     * and widget preference storage build on it.
     */
    private val profileRepository: ProfileRepository =
        ProfileRepository(
            driver = dependencies.createSqlDatabaseDriver(),
            hostInfo = dependencies.createProfileDatabaseHostInfo(),
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    /**
     * Combines device state with the profile database to pick the active profile; its
     * activeProfileId drives which TTS preferences the session opens.
     */
    private val activeProfileRepository: ActiveProfileRepository =
        ActiveProfileRepository(getDeviceAppStateRepository(), getProfileRepository())
    /**
     * Built from the active bundle repository and the profile database; the bookmark loader and
     * widget settings read this field directly.
     */
    private val annotationCollectionRepository: AnnotationCollectionRepository =
        AnnotationCollectionRepository(getActiveBundleRepository(), getProfileRepository())
    /**
     * Widget data comes from callbacks, so each repository is queried only when a snapshot is
     * built. Plan loading takes the first catalog item whose source equals the requested one and
     * yields null when none matches or when load fails (getOrNull). citeActiveBible returns null
     * when readOrDefaultTranslation finds no text. buildQuoteCitation formats the quote as one
     * shared verse, and the version name is the matching module's name, or empty when none is
     * listed. localizedStrings is computed once, from the locale tag current at construction.
     */
    private val widgetSnapshotProvider: WidgetSnapshotProvider =
        WidgetSnapshotProvider(
            readPlanProgress = getReadingPlanRepository().progressFor,
            loadWidgetPlanSource = { planSource ->
                getReadingPlanRepository().getCatalog()
                    .items
                    .find { it.source == planSource }
                    ?.let { getReadingPlanRepository().load(it).getOrNull() }
            },
            citeActiveBible = { reference ->
                val repository = getBibleModuleRepository()
                val text = repository.readOrDefaultTranslation(reference) ?: return@WidgetSnapshotProvider null
                SharedVerseFormatter.citation(text, repository.citationFormatFor(text.moduleId))
            },
            buildQuoteCitation = { quote, reference, citation ->
                // The widget quote citation uses the same formatting as verse sharing.
                getBibleModuleRepository().listAvailable().toVerseReferenceVersions()
                    .let { versions ->
                        SharedVerseFormatter.selectionSharing(
                            verses = listOf(reference.verse to SharedVerse(text = quote, citation = citation)),
                            referenceVersions = versions,
                            translationVisibilityOn = true,
                            referenceVersion = reference.moduleId to versions.firstOrNull { it.moduleId == reference.moduleId }?.name.orEmpty(),
                            formatting = SharingFormatting(),
                        ).text
                    }
            },
            citationFormatForReference = { reference ->
                getBibleModuleRepository().citationFormatFor(reference.moduleId)
            },
            localizedStrings = dependencies.systemLocaleProvider.currentDesiredLocaleTag().toPlatformStrings(),
        )
    /**
     * Host widget refresher, handed to the widget settings view model together with the snapshot
     * provider.
     */
    private val widgetRefresher: WidgetRefresher = dependencies.widgetRefresher
    /**
     * Notes live in the profile database; notes search, the bookmark loader and module management
     * share this repository.
     */
    private val noteRepository: NoteRepository =
        NoteRepository(getProfileRepository())
    /** Single-slot note-draft persistence that owns its coroutine scope ([ownsScope]). */
    private val noteDraftRegistry: NoteDraftRegistry =
        NoteDraftRegistry(deviceAppStateRepository, dependencies.dispatcherProvider, ownsScope = true)
    /** TTS session bound to the active profile's TTS preferences. */
    private val ttsSession: TtsSession =
        TtsSession(
            applicationScope = dependencies.applicationScope,
            prefsIdChanges = getActiveProfileRepository().activeProfileId,
            scopeKey = { windowId -> "window:$windowId" },
            openTtsPrefs = { prefsId ->
                getDeviceAppStateRepository().readTtsPrefsJson(prefsId)
                    .let { json -> if (json == null) TtsPrefs() else TtsPrefgenCodec.decodeTtsPrefsOrNull(json) ?: TtsPrefs() }
            },
            speechSynthesizer = dependencies.speechSynthesizer,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
            backgroundWorkKeepAlive = { dependencies.backgroundWorkKeepAlive },
        )
    /**
     * Built once here; the cross-reference and subheading factories below take the same loader
     * objects for every view model they create. The bookmark loader gets the dictionary repository
     * through the lookup repository.
     */
    private val workspaceScreenDependencies: WorkspaceScreenDependencies =
        WorkspaceScreenDependencies(
            bookmarkAndHighlight = BookmarkAndHighlightAlsoAtTargetLoader(
                noteRepository = getNoteRepository(),
                activeBundleRepository = getActiveBundleRepository(),
                bundleRepository = annotationCollectionRepository,
                commentaryRepository = getCommentaryRepository(),
                bibleModuleRepository = getBibleModuleRepository(),
                versificationCoordinator = getVersificationCoordinator(),
                bookAbbreviationResolver = getBookAbbreviationResolver(),
                dictionaryRepository = getDictionaryLookupRepository().dictionaryRepository,
                moduleCatalogRepository = getModuleCatalogRepository(),
                dispatcherProvider = dependencies.dispatcherProvider,
            ),
            crossReferencesForVerse = CrossReferencesForVerseLoader(
                crossReferencesRepository = getCrossReferencesRepository(),
                bibleModuleRepository = getBibleModuleRepository(),
                moduleCatalogRepository = getModuleCatalogRepository(),
                versificationCoordinator = getVersificationCoordinator(),
                bookAbbreviationResolver = getBookAbbreviationResolver(),
                dispatcherProvider = dependencies.dispatcherProvider,
            ),
            subheadings = SubheadingsLoader(
                bibleModuleRepository = getBibleModuleRepository(),
                bookAbbreviationResolver = getBookAbbreviationResolver(),
                dispatcherProvider = dependencies.dispatcherProvider,
            ),
        )
    /** Per-window note-editor view models by window id. */
    private val noteEditorViewModelInstances: MutableMap<String, NoteEditorViewModel> = mutableMapOf()

    /** The window-scoped note-editor view model, created on first use for the window. */
    internal fun noteEditorViewModelFor(windowId: String): NoteEditorViewModel =
        noteEditorViewModelInstances.getOrPut(windowId) {
            // Every editor shares the one noteDraftRegistry, ttsSession and voice preferences;
            // only windowId differs. Calling with "w1" twice returns the same editor, while "w2"
            // gets a new one.
            NoteEditorViewModel(
                windowId = windowId,
                noteDraftRegistry = noteDraftRegistry,
                dispatcherProvider = dependencies.dispatcherProvider,
                ttsSession = ttsSession,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
                speechSynthesizer = dependencies.speechSynthesizer,
            )
        }

    /** Note search, single-slot like the commentary and dictionary search tools. */
    private var notesSearchViewModelInstance: NotesSearchViewModel? = null
    /**
     * Returns the cached instance when present; otherwise builds one with a new NotesSearchEngine
     * over noteRepository and stores it, so each later call returns that same object.
     */
    internal fun notesSearchViewModel(): NotesSearchViewModel = notesSearchViewModelInstance
        ?: NotesSearchViewModel(
            engine = NotesSearchEngine(noteRepository),
            noteRepository = noteRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
        ).also { notesSearchViewModelInstance = it }

    /** Workspace-scoped commentary search, single-slot. */
    private var commentarySearchViewModelInstance: CommentarySearchViewModel? = null
    /**
     * The .also binds only to the run block's result, so the field is assigned only when a new
     * view model is built; a cached hit is returned unchanged.
     */
    internal fun commentarySearchViewModel(): CommentarySearchViewModel = commentarySearchViewModelInstance
        ?: run {
            // The runner gets the search-side repositories, the versification coordinator and the
            // background keep-alive; the view model gets the catalog plus clipboard and text
            // share.
            CommentarySearchViewModel(
                runner = CommentarySearchRunner(
                    commentaryRepository = commentaryRepository,
                    bibleModuleRepository = bibleModuleRepository,
                    versificationCoordinator = versificationCoordinator,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
                    bookAbbreviationResolver = bookAbbreviationResolver,
                ),
                moduleCatalogRepository = moduleCatalogRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            )
        }.also { commentarySearchViewModelInstance = it }

    /** Workspace-scoped dictionary search: the dictionary analogue of [commentarySearchViewModel],
     *  also single-slot. */
    private var dictionarySearchViewModelInstance: DictionarySearchViewModel? = null
    /**
     * Same caching shape as commentarySearchViewModel: a new instance is stored only when the
     * field was null.
     */
    internal fun dictionarySearchViewModel(): DictionarySearchViewModel = dictionarySearchViewModelInstance
        ?: run {
            // Runner and view model both hold dictionaryRepository; only the runner gets the
            // background keep-alive, and only the view model gets the catalog, clipboard and text
            // share.
            DictionarySearchViewModel(
                runner = DictionarySearchRunner(
                    dictionaryRepository = dictionaryRepository,
                    dispatcherProvider = dependencies.dispatcherProvider,
                    backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
                ),
                moduleCatalogRepository = moduleCatalogRepository,
                dictionaryRepository = dictionaryRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                clipboard = dependencies.clipboard,
                textShare = dependencies.textShare,
            )
        }.also { dictionarySearchViewModelInstance = it }

    /** Workspace-scoped dictionary topic lookup, single-slot like the dictionary search. */
    private var dictionaryTopicLookupViewModelInstance: DictionaryTopicLookupViewModel? = null
    /**
     * Cached after the first build; the runner holds both the dictionary repository and the
     * cross-dictionary lookup repository, and the view model holds the dictionary repository as
     * well.
     */
    internal fun dictionaryTopicLookupViewModel(): DictionaryTopicLookupViewModel = dictionaryTopicLookupViewModelInstance
        ?: DictionaryTopicLookupViewModel(
            runner = DictionaryTopicLookupRunner(
                dictionaryRepository = dictionaryRepository,
                dictionaryLookupRepository = dictionaryLookupRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
                backgroundWorkKeepAlive = dependencies.backgroundWorkKeepAlive,
            ),
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryRepository = dictionaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
        ).also { dictionaryTopicLookupViewModelInstance = it }

    /**
     * Nothing is cached here, so each call returns a new view model over the shared
     * cross-reference loader.
     */
    internal fun createCrossReferencesForVerseViewModel(): CrossReferencesForVerseViewModel =
        CrossReferencesForVerseViewModel(
            loader = workspaceScreenDependencies.crossReferencesForVerse.loader,
            catalog = moduleCatalogRepository,
            bibleModules = bibleModuleRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            clipboard = dependencies.clipboard,
            logger = logger,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    /**
     * New per call, over the shared subheadings loader and the graph's logger.
     */
    internal fun createSubheadingsViewModel(): SubheadingsViewModel =
        SubheadingsViewModel(
            loader = workspaceScreenDependencies.subheadings.loader,
            bibleModuleRepository = bibleModuleRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    /**
     * Cache slot read and filled by createUserDefinedCrossReferencesViewModel.
     */
    private var userDefinedCrossReferencesViewModelInstance: UserDefinedCrossReferencesViewModel? = null
    /**
     * The first call builds and stores the view model; each later call returns that same instance.
     */
    internal fun createUserDefinedCrossReferencesViewModel(): UserDefinedCrossReferencesViewModel =
        userDefinedCrossReferencesViewModelInstance
            ?: UserDefinedCrossReferencesViewModel(
                crossReferencesRepository = crossReferencesRepository,
                bibleModuleRepository = bibleModuleRepository,
                versificationCoordinator = versificationCoordinator,
                dispatcherProvider = dependencies.dispatcherProvider,
                systemLocaleProvider = dependencies.systemLocaleProvider,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ).also { userDefinedCrossReferencesViewModelInstance = it }

    /**
     * New instance per call, over the shared catalog and dictionary repository.
     */
    internal fun createDictionaryModuleSelectionViewModel(): DictionaryModuleSelectionViewModel =
        DictionaryModuleSelectionViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryRepository = dictionaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    /**
     * New instance per call, needing only the catalog and the dispatchers.
     */
    internal fun createBibleModuleSelectionViewModel(): BibleModuleSelectionViewModel =
        BibleModuleSelectionViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    /**
     * The versification id list is a lambda, so the repository is queried when the view model
     * invokes it, not when this factory runs.
     */
    internal fun createWorkspaceSettingsViewModel(): WorkspaceSettingsViewModel =
        WorkspaceSettingsViewModel(
            availableBibleVersificationIds = { getVersificationRepository().listAvailableVersificationIds() },
            dispatchers = dependencies.dispatcherProvider,
            speechSynthesizer = dependencies.speechSynthesizer,
            ttsDeviceVoicePreferences = ttsDeviceVoicePreferences,
        )

    /**
     * Takes no graph dependencies; each call returns a new instance.
     */
    internal fun createVersesSharingViewModel(): VersesSharingViewModel =
        VersesSharingViewModel()

    /**
     * Takes no graph dependencies; each call returns a new instance.
     */
    internal fun createWorkspaceContentScaleViewModel(): WorkspaceContentScaleViewModel =
        WorkspaceContentScaleViewModel()

    /**
     * New per call, but every instance shares randomVerseModuleAccess, which the quiesce tap also
     * feeds.
     */
    internal fun createRandomVerseViewModel(): RandomVerseViewModel =
        RandomVerseViewModel(
            moduleAccess = randomVerseModuleAccess,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    /**
     * New per call. moduleManagementViewModel is passed as a lambda, so the lazy property below is
     * first built only when the widget settings view model invokes it.
     */
    internal fun createWidgetSettingsViewModel(): WidgetSettingsViewModel =
        WidgetSettingsViewModel(
            appStateStore = deviceAppStateRepository,
            profileSettingsWriter = getWidgetProfileSettingsWriter(),
            prefsStore = profileRepository,
            activeProfiles = activeProfileRepository,
            catalogRepository = moduleCatalogRepository,
            bundleRepository = annotationCollectionRepository,
            planRepository = readingPlanRepository,
            modulesAccess = randomVerseModuleAccess,
            snapshotProvider = widgetSnapshotProvider,
            refresher = widgetRefresher,
            systemLocaleProvider = dependencies.systemLocaleProvider,
            dispatcherProvider = dependencies.dispatcherProvider,
            moduleManagementViewModel = { moduleManagementViewModel },
        )

    /**
     * Takes no graph dependencies; each call returns a new instance.
     */
    internal fun createBibleWindowStyleSelectionViewModel(): BibleWindowStyleSelectionViewModel =
        BibleWindowStyleSelectionViewModel()

    /**
     * Built on first access and reused afterwards; LazyThreadSafetyMode.NONE adds no
     * synchronization around the initializer.
     */
    private val moduleManagementViewModel: ModuleManagementViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The fingerprint store comes from its own createModuleFingerprintStore() call and may be
        // null, as the versification cache setup also allows.
        ModuleManagementViewModel(
            uninstallTarget = dependencies.moduleUninstallTarget(),
            editor = dependencies.createModuleEditor(),
            catalogRepository = getModuleCatalogRepository(),
            noteRepository = getNoteRepository(),
            visitHistoryRepository = getAppVisitHistoryMaintenance(),
            fingerprintStore = dependencies.createModuleFingerprintStore(),
            knownModuleLocations = dependencies.knownModuleLocations(),
            dispatcherProvider = dependencies.dispatcherProvider,
            logger = logger,
        )
    }

    /** Window-scoped Bible view models by window id; a window that closes
     *  [releases][releaseBibleWindowViewModel] only its own entry. */
    private val bibleWindowViewModelInstances: MutableMap<String, BibleWindowViewModel> = mutableMapOf()

    /**
     * Creates the window's view model on its first request and returns that same one until
     * releaseBibleWindowViewModel drops it; a later request for the id then builds a new instance.
     */
    internal fun bibleWindowViewModelFor(windowId: String): BibleWindowViewModel =
        bibleWindowViewModelInstances.getOrPut(windowId) { createBibleWindowViewModelInstance() }

    /** Unwatches and closes one window's view model and forgets it. */
    internal fun releaseBibleWindowViewModel(windowId: String) {
        // remove returns null for an unknown id, so releasing twice or releasing a window never
        // created does nothing. retainBibleWindowViewModels takes the key difference as a new set
        // before calling this, so removing from the map while iterating is not an issue: with
        // windows {a, b, c} and ids {b, d}, a and c are released and d is not created.
        bibleWindowViewModelInstances.remove(windowId)?.let { viewModel ->
            moduleReadApplyQuiesce?.unwatch(viewModel)
            // Closing comes after unwatch, so the quiesce no longer tracks the view model once it
            // is closed; when the host gave no module access, the quiesce is null and only close
            // runs.
            viewModel.close()
        }
    }

    /** Closes the view models of every window not in [windowIds]. Idempotent over ids that were
     *  never created. */
    internal fun retainBibleWindowViewModels(windowIds: Set<String>) {
        (bibleWindowViewModelInstances.keys - windowIds).forEach(::releaseBibleWindowViewModel)
    }

}
