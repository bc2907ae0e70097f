/*
 * Builds the view models of the app's screens by handing one shared set of repositories,
 * coordinators and platform services from the constructor to each view model's constructor. Each
 * create method builds a fresh instance on every call. The four window view models are instead
 * cached per window id in maps supplied from outside, so repeated calls with one id return the
 * same object. The profiles and favorites factories pass lambdas that read
 * workspaceViewModelInstance only when invoked, so they see whichever workspace view model is held
 * at that moment.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSetRepository
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeSpeechSubstitutionsRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.sync.SyncAppliedPathBus
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.feature.annotation.AnnotationBibleEditorViewModel
import ua.fenvovan.mp.feature.annotation.AnnotationsForVerseViewModel
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonViewModel
import ua.fenvovan.mp.feature.bible.comparison.BibleModulesForComparisonViewModel
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesViewModel
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bookabbreviation.BookAbbreviationsViewModel
import ua.fenvovan.mp.feature.commentary.CommentaryForVerseViewModel
import ua.fenvovan.mp.feature.commentary.CommentaryModulesForVerseViewModel
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowViewModel
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowViewModel
import ua.fenvovan.mp.feature.favorite.FavoriteItemsSession
import ua.fenvovan.mp.feature.favorite.FavoriteItemsViewModel
import ua.fenvovan.mp.feature.memorize.MemorizeCollectionsViewModel
import ua.fenvovan.mp.feature.memorize.MemorizeExerciseRawTextProvider
import ua.fenvovan.mp.feature.memorize.MemorizeViewModel
import ua.fenvovan.mp.feature.memorize.exercise.MemorizeExerciseTextLoader
import ua.fenvovan.mp.feature.module.ModulesSelectionByLanguageViewModel
import ua.fenvovan.mp.feature.module.selection.ModuleSelectionViewModel
import ua.fenvovan.mp.feature.note.browser.NoteListViewModel
import ua.fenvovan.mp.feature.note.selection.NotesSelectViewModel
import ua.fenvovan.mp.feature.profile.ProfilesViewModel
import ua.fenvovan.mp.feature.readingplace.ReadingPlacesViewModel
import ua.fenvovan.mp.feature.readingplan.ReadingPlansViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel

/**
 * The application's dependency graph; builds the view models of the screens.
 */
class AppGraph(
    /** Platform-provided components. */
    private val dependencies: AppDependencies,
    private val logger: Logger,
    private val syncApplyGate: SyncApplyGate,
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences,

    internal val bibleModuleRepository: BibleModuleRepository,
    private val bookAbbreviationSetRepository: BookAbbreviationSetRepository,
    private val bookAbbreviationResolver: BookAbbreviationResolver,
    private val commentaryRepository: CommentaryRepository,
    private val dictionaryRepository: DictionaryRepository,
    private val readingPlanRepository: ReadingPlanRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,

    private val versificationCoordinator: VersificationCoordinator,
    private val bibleVerseListPlainTextLoader: BibleVerseListPlainTextLoader,
    private val bibleModuleStructureRepository: BibleModuleStructureRepository,
    private val syncAppliedPathBus: SyncAppliedPathBus,

    private val favoriteItemsSession: FavoriteItemsSession,
    private val profileRepository: ProfileRepository,
    private val deviceWorkspaceRepository: DeviceWorkspaceRepository,
    private val annotationCollectionRepository: AnnotationCollectionRepository,
    private val memorizeCollectionRepository: MemorizeCollectionRepository,
    private val memorizeSpeechSubstitutionsRepository: MemorizeSpeechSubstitutionsRepository,
    private val noteRepository: NoteRepository,
    private val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator,
    private val ttsSession: TtsSession,
    /** Supplies the loaders of the workspace feature screens. */
    private val workspaceScreenDependencies: WorkspaceScreenDependencies,
    /** Cache of [commentaryWindowViewModelFor], by window id. */
    private val commentaryWindowViewModelInstances: MutableMap<String, CommentaryWindowViewModel>,
    /** Cache of [dictionaryWindowViewModelFor], by window id. */
    private val dictionaryWindowViewModelInstances: MutableMap<String, DictionaryWindowViewModel>,
    /** Cache of [noteListViewModelFor], by window id. */
    private val noteListViewModelInstances: MutableMap<String, NoteListViewModel>,
    /** Cache of [notesSelectViewModelFor], by window id. */
    private val notesSelectViewModelInstances: MutableMap<String, NotesSelectViewModel>,
) {

    // Read lazily by the lambdas in createProfilesViewModel and
    // createFavoriteItemsViewModelInstance. It starts as null, and while it is null those lambdas
    // yield null, do nothing, or yield an empty string.
    private var workspaceViewModelInstance: WorkspaceViewModel? = null

    // Each call returns a new ProfilesViewModel; the graph keeps no reference to it.
    private fun createProfilesViewModel(): ProfilesViewModel {
        // The fifth argument is a function, not a snapshot: every call walks state.value, then
        // profileSession, then profile through safe calls. It gives null when the workspace view
        // model, its session or its profile is absent. persistActiveProfileNow likewise becomes a
        // no-op when no workspace view model is held.
        return ProfilesViewModel(
            profileRepository,
            deviceWorkspaceRepository,
            profileSettingsRecoveryCoordinator,
            dependencies.dispatcherProvider,
            { workspaceViewModelInstance?.state?.value?.profileSession?.profile },
            // Saves the active profile of the workspace, if there is one, right away.
            persistActiveProfileNow = { workspaceViewModelInstance?.persistence?.persistActiveProfileNow() },
        )
    }

    // Besides the annotation editor, this is the only shown factory that receives syncApplyGate.
    private fun createBookAbbreviationsViewModel(): BookAbbreviationsViewModel {
        // Positional arguments, so their order must match the constructor's parameter order:
        // abbreviation set repository, Bible module repository, gate, dispatcher provider.
        return BookAbbreviationsViewModel(
            bookAbbreviationSetRepository,
            bibleModuleRepository,
            syncApplyGate,
            dependencies.dispatcherProvider,
        )
    }

    // Builds a new reading-plans view model each call. Together with the memorize view model, it
    // is one of two factories here that get syncAppliedPathBus.
    private fun createReadingPlansViewModelInstance(): ReadingPlansViewModel {
        // Passes the same structure repository, module repository, versification coordinator and
        // abbreviation resolver as the reading-places factory, plus the plan repository and the
        // applied-path bus.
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

    // Builds the memorize screen's view model with the memorize-specific speech recognizer and
    // synthesizer from dependencies. These are distinct from the speechSynthesizer given to the
    // commentary and dictionary windows.
    private fun createMemorizeViewModelInstance(): MemorizeViewModel {
        // For rawTextProvider, a new MemorizeExerciseTextLoader is made for each view model from
        // the shared plain-text loader and Bible module repository. Its load method reference is
        // wrapped in MemorizeExerciseRawTextProvider, so the view model sees only that function
        // and never the loader itself.
        return MemorizeViewModel(
            memorizeCollectionRepository = memorizeCollectionRepository,
            memorizeSpeechSubstitutionsRepository = memorizeSpeechSubstitutionsRepository,
            speechRecognizer = dependencies.memorizeSpeechRecognizer,
            speechSynthesizer = dependencies.memorizeSpeechSynthesizer,
            microphonePermission = dependencies.microphonePermission,
            memorizeReminderScheduler = dependencies.memorizeReminderScheduler,
            deviceVibrator = dependencies.deviceVibrator,
            notificationPermission = dependencies.notificationPermission,
            versificationCoordinator = versificationCoordinator,
            bibleVerseListPlainTextLoader = bibleVerseListPlainTextLoader,
            bibleModuleStructureRepository = bibleModuleStructureRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
            rawTextProvider = MemorizeExerciseTextLoader(
                bibleVerseListPlainTextLoader = bibleVerseListPlainTextLoader,
                bibleModuleRepository = bibleModuleRepository,
            ).let { loader -> MemorizeExerciseRawTextProvider(loader::load) },
            syncAppliedPathBus = syncAppliedPathBus,
        )
    }

    // Among the shown factories, only this one gets the file system and the zip archive creator
    // from dependencies.
    private fun createMemorizeCollectionsViewModel(): MemorizeCollectionsViewModel {
        // Each call yields a separate view model, but all of them share the one
        // memorizeCollectionRepository held by the graph.
        return MemorizeCollectionsViewModel(
            memorizeCollectionRepository = memorizeCollectionRepository,
            fileSystem = dependencies.fileSystem,
            zipArchiveCreator = dependencies.zipArchiveCreator,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    // Builds the reading-places view model from the same Bible structure, module, versification
    // and abbreviation services used by the reading-plans factory, without the plan repository or
    // the sync bus.
    private fun createReadingPlacesViewModelInstance(): ReadingPlacesViewModel {
        // Named arguments, so reordering them cannot swap the two repositories of the same family.
        return ReadingPlacesViewModel(
            structureRepository = bibleModuleStructureRepository,
            moduleRepository = bibleModuleRepository,
            versificationCoordinator = versificationCoordinator,
            dateTimeFormatter = dependencies.dateTimeFormatter,
            dispatcherProvider = dependencies.dispatcherProvider,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
    }

    // Every favorites view model built here shares the single favoriteItemsSession passed into the
    // graph, so they all work on that one session.
    private fun createFavoriteItemsViewModelInstance(): FavoriteItemsViewModel {
        // bibleModuleFamilyTag is evaluated on each invocation rather than once. orEmpty folds a
        // null anywhere along the chain, including a missing workspace view model, into an empty
        // string.
        return FavoriteItemsViewModel(
            favoriteItemsSession = favoriteItemsSession,
            dictionaryRepository = dictionaryRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            bibleModuleStructureRepository = bibleModuleStructureRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
            dateTimeFormatter = dependencies.dateTimeFormatter,
            clipboard = dependencies.clipboard,
            // The primary Bible module of the active workspace, or empty when there is none.
            bibleModuleFamilyTag = { workspaceViewModelInstance?.state?.value?.profileSession?.profile?.prefs?.workspace?.primaryBibleModuleAbbreviation.orEmpty() },
        )
    }

    // Takes the annotations loader from workspaceScreenDependencies when the view model is built.
    // A new instance is returned on every call.
    internal fun createAnnotationsForVerseViewModel(): AnnotationsForVerseViewModel =
        AnnotationsForVerseViewModel(
            annotationsForVerseLoader = workspaceScreenDependencies.annotationsForVerse.loader,
            annotationCollectionRepository = annotationCollectionRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )

    // The editor receives the full text-loading set (module and structure repositories, plain-text
    // loader, abbreviation resolver) plus syncApplyGate. This is the only annotation factory given
    // the gate.
    internal fun createAnnotationBibleEditorViewModel(): AnnotationBibleEditorViewModel =
        AnnotationBibleEditorViewModel(
            annotationCollectionRepository = annotationCollectionRepository,
            versificationCoordinator = versificationCoordinator,
            syncApplyGate = syncApplyGate,
            dispatcherProvider = dependencies.dispatcherProvider,
            bibleModuleRepository = bibleModuleRepository,
            bibleModuleStructureRepository = bibleModuleStructureRepository,
            bibleVerseListPlainTextLoader = bibleVerseListPlainTextLoader,
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    // ModuleSelectionViewModel receives nothing from the graph, so each call returns an
    // independent instance with no dependencies injected here.
    internal fun createModuleSelectionViewModel(): ModuleSelectionViewModel {
        // Uses the no-argument constructor, unlike every other factory in this class.
        return ModuleSelectionViewModel()
    }

    // Like createModuleSelectionViewModel, this factory builds its view model with no arguments,
    // on every call.
    internal fun createModulesSelectionByLanguageViewModel(): ModulesSelectionByLanguageViewModel {
        // Nothing from the graph is handed in, so the result has no access to its repositories
        // through this factory.
        return ModulesSelectionByLanguageViewModel()
    }

    // Both comparison-list factories pass the identical pair of catalog repository and dispatcher
    // provider; a new instance is made per call.
    internal fun createBibleModulesForComparisonViewModel(): BibleModulesForComparisonViewModel {
        // The view model reads Bible modules through the shared moduleCatalogRepository.
        return BibleModulesForComparisonViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    // Same arguments as createBibleModulesForComparisonViewModel, but a different view model type.
    internal fun createBibleModuleSetForComparisonViewModel(): BibleModuleSetForComparisonViewModel {
        // A new instance is built on every call; nothing is cached.
        return BibleModuleSetForComparisonViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    // Only this factory receives commentaryRepository; the commentary window gets its data through
    // a loader instead.
    internal fun createCommentaryModulesForVerseViewModel(): CommentaryModulesForVerseViewModel {
        // The catalog repository is passed alongside commentaryRepository.
        return CommentaryModulesForVerseViewModel(
            moduleCatalogRepository = moduleCatalogRepository,
            commentaryRepository = commentaryRepository,
            dispatcherProvider = dependencies.dispatcherProvider,
        )
    }

    // Only this factory receives textShare. It also takes the shared clipboard and the
    // versification coordinator, and reads its loader from workspaceScreenDependencies at
    // construction.
    internal fun createVersesInDifferentModulesViewModel(): VersesInDifferentModulesViewModel =
        VersesInDifferentModulesViewModel(
            versesInDifferentModulesLoader = workspaceScreenDependencies.versesInDifferentModules.loader,
            clipboard = dependencies.clipboard,
            textShare = dependencies.textShare,
            dispatcherProvider = dependencies.dispatcherProvider,
            versificationCoordinator = versificationCoordinator,
        )

    // Builds a new view model per call, using the same shared logger that the commentary and
    // dictionary windows receive.
    internal fun createCommentaryForVerseViewModel(): CommentaryForVerseViewModel =
        CommentaryForVerseViewModel(
            commentaryForVerseLoader = workspaceScreenDependencies.commentaryForVerse.loader,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            logger = logger,
        )

    /**
     * The commentaries window's ViewModel, created once per window id and reused afterwards.
     */
    internal fun commentaryWindowViewModelFor(windowId: String): CommentaryWindowViewModel =
        commentaryWindowViewModelInstances.getOrPut(windowId) {
            // getOrPut runs this block only when windowId has no entry, stores the result under
            // that id, and returns the stored one afterwards. For example, calls with "w1", "w1",
            // "w2" build two view models, and the second "w1" call gets the first instance.
            CommentaryWindowViewModel(
                windowLoader = workspaceScreenDependencies.commentaryWindow.loader,
                dispatcherProvider = dependencies.dispatcherProvider,
                logger = logger,
                ttsSession = ttsSession,
                moduleCatalogRepository = moduleCatalogRepository,
                deviceVoicePreferences = ttsDeviceVoicePreferences,
                speechSynthesizer = dependencies.speechSynthesizer,
                systemLocaleProvider = dependencies.systemLocaleProvider,
            )
        }

    /**
     * The dictionaries window's ViewModel, created once per window id and reused afterwards.
     */
    internal fun dictionaryWindowViewModelFor(windowId: String): DictionaryWindowViewModel =
        dictionaryWindowViewModelInstances.getOrPut(windowId) {
            // Same caching as the commentary window but in its own map, so one id can hold one of
            // each. Both window kinds, for every id, share the single ttsSession and
            // ttsDeviceVoicePreferences.
            DictionaryWindowViewModel(
                windowLoader = workspaceScreenDependencies.dictionaryWindow.loader,
                dispatcherProvider = dependencies.dispatcherProvider,
                logger = logger,
                ttsSession = ttsSession,
                moduleCatalogRepository = moduleCatalogRepository,
                deviceVoicePreferences = ttsDeviceVoicePreferences,
                speechSynthesizer = dependencies.speechSynthesizer,
                systemLocaleProvider = dependencies.systemLocaleProvider,
            )
        }

    /**
     * The note-cards list ViewModel of the notes window with the given id, created once per window id.
     */
    internal fun noteListViewModelFor(windowId: String): NoteListViewModel =
        noteListViewModelInstances.getOrPut(windowId) {
            // Cached in noteListViewModelInstances, separate from the selection cache. All cached
            // note lists use the one noteRepository.
            NoteListViewModel(
                noteRepository = noteRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
            )
        }

    /**
     * The notes-selection ViewModel of the notes window with the given id, created once per window id.
     */
    internal fun notesSelectViewModelFor(windowId: String): NotesSelectViewModel =
        notesSelectViewModelInstances.getOrPut(windowId) {
            // Built with the same two arguments as the note list but stored in
            // notesSelectViewModelInstances. The same window id therefore maps to two different
            // objects, one per cache.
            NotesSelectViewModel(
                noteRepository = noteRepository,
                dispatcherProvider = dependencies.dispatcherProvider,
            )
        }
}
