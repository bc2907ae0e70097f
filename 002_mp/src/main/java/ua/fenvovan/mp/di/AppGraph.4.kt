/*
 * Builds the app's object graph from an AppDependencies instance. Repositories and services are
 * created eagerly as properties when the graph is constructed, and are then handed to screen-level
 * view models that are built on demand. Several objects are shared by many consumers, notably one
 * CompositeBibleModules, one BookAbbreviationResolver, one ModuleCatalogRepository and one
 * SyncApplyGate, so every view model built here sees the same state. Most view model accessors
 * memoize into a nullable field and return that same instance afterwards, while a few factories
 * build a fresh object on every call. Style changes and deletions are forwarded to the sync layer
 * through callbacks wired here.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.data.bible.wordusage.WordUsageStatisticsRepositorySqlite
import ua.fenvovan.mp.data.style.generation.MaterialAppearanceStyleGenerator
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageStatisticsCalculator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.style.AppearanceStylePaths
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.FontCatalogRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.feature.annotation.AnnotationCollectionsViewModel
import ua.fenvovan.mp.feature.annotation.AnnotationsViewModel
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewLoader
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewViewModel
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionViewModel
import ua.fenvovan.mp.feature.bible.search.BibleSearchViewModel
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.wordusage.WordUsageStatisticsViewModel
import ua.fenvovan.mp.feature.dictionary.strongnumberusage.StrongNumberUsageViewModel
import ua.fenvovan.mp.feature.style.AppearanceStyleAutoSelectViewModel
import ua.fenvovan.mp.feature.style.AppearanceStyleViewModel
import ua.fenvovan.mp.feature.troubleshoot.StartupRecoveryViewModel
import ua.fenvovan.mp.feature.troubleshoot.TroubleshootViewModel

/**
 * Property initializers run top to bottom when the class is constructed, so a property may only
 * use properties declared above it. Moving one below a consumer would hand that consumer an
 * uninitialized reference.
 */
class AppGraph(
    private val dependencies: AppDependencies,
) {

    /**
     * One gate instance is passed to the appearance style view model, the word usage statistics
     * repository and the annotations view model, so all three coordinate through the same object.
     */
    private val syncApplyGate = SyncApplyGate()
    /**
     * Created once and shared by the module repository, the module catalog, the style font source
     * and the word usage repository, so they all work from one set of composite modules.
     */
    private val compositeBibleModules = CompositeBibleModules(dependencies.getModuleStorageInfo())

    // Core repositories and services shared by screen-level view models.
    internal val bibleModuleRepository: BibleModuleRepository = BibleModuleRepositoryImpl(
        databaseProvider = dependencies.getModuleStorageDatabaseProvider(),
        compositeModuleSource = compositeBibleModules,
    )

    /**
     * The store's lambdas call dependencies.getFileSystem() on each read, write or delete instead
     * of capturing a file system at construction time.
     */
    private val bookAbbreviationResolver = BookAbbreviationResolver(
        store = BookAbbreviationStore(
            readText = { path -> dependencies.getFileSystem().readTextOrNull(path) },
            writeText = { path, text -> dependencies.getFileSystem().writeText(path, text) },
            deleteFile = { path -> dependencies.getFileSystem().delete(path) },
        ),
        filePath = BookAbbreviationFilePath,
    )

    /**
     * Shared by the dictionary window dependencies, the lookup repository, the Strong's lexicon
     * provider in the style source, the word usage statistics repository and the Strong number
     * usage view model.
     */
    private val dictionaryRepository = DictionaryRepository(
        storageInfo = dependencies.getModuleStorageInfo(),
        fileSystem = dependencies.getFileSystem(),
        databaseProvider = dependencies.getModuleStorageDatabaseProvider(),
    )

    /**
     * Supplies the loader and HTML composer that createStrongNumberUsageViewModel passes into
     * every StrongNumberUsageViewModel it builds.
     */
    private val dictionaryWindowDependencies = DictionaryWindowFeatureDependencies(
        dictionaryRepository = dictionaryRepository,
        logger = dependencies.getLogger(),
    )

    /**
     * Wraps the diagnostic log store for the troubleshoot view model, which reads logs only
     * through this reader.
     */
    private val diagnosticLogReader = DiagnosticLogReader(
        dependencies.getDiagnosticLogStore(),
    )

    /**
     * Receives the same compositeBibleModules as bibleModuleRepository. It must stay above the
     * lookup repository, versification coordinator and reference recognizer, which take it as
     * input during their own construction.
     */
    private val moduleCatalogRepository: ModuleCatalogRepository = ModuleCatalogRepositoryImpl(
        storageInfo = dependencies.getModuleStorageInfo(),
        fileSystem = dependencies.getFileSystem(),
        databaseProvider = dependencies.getModuleStorageDatabaseProvider(),
        imagePackProvider = dependencies.getImagePackProvider(),
        compositeBibleModules = compositeBibleModules,
    )
    /**
     * Combines the dictionary repository with the module catalog, so it is declared after both.
     */
    private val dictionaryLookupRepository = DictionaryLookupRepository(
        dictionaryRepository = dictionaryRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        fileSystem = dependencies.getFileSystem(),
        dispatcherProvider = dependencies.getDispatcherProvider(),
    )

    /**
     * One coordinator serves search, position selection, annotations, word usage and workspace
     * screens.
     */
    private val versificationCoordinator = VersificationCoordinator(
        moduleCatalogRepository = moduleCatalogRepository,
    )

    /**
     * Used only by the annotations view model to turn verse lists into plain text.
     */
    private val bibleVerseListPlainTextLoader = BibleVerseListPlainTextLoader(
        bibleModuleRepository = bibleModuleRepository,
        moduleDataSource = dependencies.getBibleModuleDataSource(),
        bookAbbreviationResolver = bookAbbreviationResolver,
    )

    /**
     * Takes the structure repository straight from dependencies because the
     * bibleModuleStructureRepository property is declared further down and is not yet set when
     * this initializer runs.
     */
    private val recognizeBibleReferences = RecognizeBibleReferencesUseCase(
        moduleRepository = moduleCatalogRepository,
        structureRepository = dependencies.getBibleModuleStructureRepository(),
        bookAbbreviationResolver = bookAbbreviationResolver,
    )

    /**
     * Position selection and the annotations view model read this field.
     */
    private val bibleModuleStructureRepository: BibleModuleStructureRepository =
        dependencies.getBibleModuleStructureRepository()

    private val bibleMarkupRepository: BibleMarkupRepository = dependencies.getBibleMarkupRepository()

    /**
     * Wraps the file-based style repository so that each change the wrapper reports is passed to
     * onChanged with the changed file path. That callback first asks the sync repository to
     * capture the style, then tells the sync coordinator that local data may have changed. The
     * Strong's lexicon provider and the batch processor's isEnabled and getExpressions are lambdas
     * evaluated on each call. As a result, the currently selected lexicon path and current
     * settings values are used without rebuilding the graph.
     */
    private val appearanceStyleRepository: AppearanceStyleRepository = SyncingAppearanceStyleRepository(
        delegate = AppearanceStyleRepositoryImpl(
            fileSystem = dependencies.getFileSystem(),
            fontStyleSource = AppearanceStyleFontStyleSource(
                fileSystem = dependencies.getFileSystem(),
                strongsLexiconContentProvider = {
                    dictionaryRepository.getModuleOrNull(getStrongReplacementLexiconSelector().selectedPath())
                },
                referenceRecognizer = recognizeBibleReferences,
                moduleRepository = moduleCatalogRepository,
                parallelModules = compositeBibleModules,
                markupRepository = bibleMarkupRepository,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            batchProcessor = FundamentalAppearanceStyleSnapshotProcessor(
                CrossAppearanceStyleSnapshotProcessor(
                    isEnabled = { dependencies.getSettings().batchProcessCrossAppearance },
                    getExpressions = { dependencies.getSettings().crossAppearanceExpressions },
                ),
            ),
        ),
        onChanged = { filePath ->
            getSyncRepository().captureStyleIfManaged(filePath)
            getSyncCoordinator().onLocalDataMayHaveChanged()
        },
    )
    /**
     * Taken as-is from dependencies and shared by the annotations and annotation collections view
     * models.
     */
    private val annotationCollectionRepository: AnnotationCollectionRepository = dependencies.getAnnotationCollectionRepository()
    /**
     * Combines file-system fonts with the platform font catalog; only the appearance style view
     * model consumes it.
     */
    private val fontCatalogRepository: FontCatalogRepository = FontCatalogRepositoryImpl(
        fileSystem = dependencies.getFileSystem(),
        platformFontCatalogSource = dependencies.getPlatformFontCatalogSource(),
    )
    /**
     * Unlike the lazy lambdas above, getStrongReplacementLexiconSelector() is called here once
     * during construction, and the resulting selector is stored in these workspace dependencies.
     * Their strongNumberUsage members feed createStrongNumberUsageViewModel.
     */
    private val workspaceScreenDependencies = WorkspaceScreenDependencies(
        dependencies = dependencies,
        moduleCatalogRepository = moduleCatalogRepository,
        bibleModuleRepository = bibleModuleRepository,
        versificationCoordinator = versificationCoordinator,
        bookAbbreviationResolver = bookAbbreviationResolver,
        dictionaryLookupRepository = dictionaryLookupRepository,
        strongReplacementLexiconSelector = getStrongReplacementLexiconSelector(),
    )

    /**
     * Each cache field stays null until its accessor first runs, and afterwards holds the instance
     * returned on every later call.
     */
    private var appearanceStyleViewModelInstance: AppearanceStyleViewModel? = null

    private var appearanceStyleAutoSelectViewModelInstance: AppearanceStyleAutoSelectViewModel? = null

    private var bibleSearchViewModelInstance: BibleSearchViewModel? = null

    private var wordUsageStatisticsViewModelInstance: WordUsageStatisticsViewModel? = null

    /**
     * Unlike the other cache fields, this one is overwritten on every factory call and is read
     * only to clear the previous instance.
     */
    private var strongNumberUsageViewModelInstance: StrongNumberUsageViewModel? = null

    private var biblePositionSelectionViewModelInstance: BiblePositionSelectionViewModel? = null

    private var troubleshootViewModelInstance: TroubleshootViewModel? = null

    private var startupRecoveryViewModelInstance: StartupRecoveryViewModel? = null

    /**
     * Filled by createAnnotationsViewModelInstance, which also returns the cached value on later
     * calls.
     */
    private var annotationsViewModelInstance: AnnotationsViewModel? = null

    /**
     * Lazily creates and caches the appearance style view model. Label changes only notify the
     * sync coordinator. A deleted style first has its file path, derived from the style name by
     * AppearanceStylePaths.stylePath, recorded as a local delete with the sync repository, and
     * then the coordinator is notified.
     */
    internal fun appearanceStyleViewModel(): AppearanceStyleViewModel {
        // The return inside let exits the whole function, so a cached instance skips construction
        // entirely.
        appearanceStyleViewModelInstance?.let { return it }
        return AppearanceStyleViewModel(
            repository = appearanceStyleRepository,
            fontCatalogRepository = fontCatalogRepository,
            generator = MaterialAppearanceStyleGenerator,
            dispatcherProvider = dependencies.getDispatcherProvider(),
            onLabelsChanged = {
                getSyncCoordinator().onLocalDataMayHaveChanged()
            },
            onStyleDeleted = { name ->
                val filePath = AppearanceStylePaths.stylePath(name)
                getSyncRepository().recordLocalDelete(filePath)
                getSyncCoordinator().onLocalDataMayHaveChanged()
            },
            syncApplyGate = syncApplyGate,
        ).also { appearanceStyleViewModelInstance = it }
    }

    /**
     * Lazily cached; needs only the language display name provider and dispatchers.
     */
    internal fun appearanceStyleAutoSelectViewModel(): AppearanceStyleAutoSelectViewModel {
        appearanceStyleAutoSelectViewModelInstance?.let { return it }
        return AppearanceStyleAutoSelectViewModel(
            languageDisplayNameProvider = dependencies.getLanguageDisplayNameProvider(),
            dispatcherProvider = dependencies.getDispatcherProvider(),
        ).also { appearanceStyleAutoSelectViewModelInstance = it }
    }

    /**
     * Construction is delegated to createBibleSearchViewModelInstance, and the result is stored so
     * later calls get the same view model.
     */
    internal fun bibleSearchViewModel(): BibleSearchViewModel {
        bibleSearchViewModelInstance?.let { return it }
        return createBibleSearchViewModelInstance().also {
            bibleSearchViewModelInstance = it
        }
    }

    /**
     * The whole statistics chain, a SQLite repository inside a calculator inside the view model,
     * is built only on the first call. Later calls reuse it, so that repository is created at most
     * once per graph.
     */
    internal fun wordUsageStatisticsViewModel(): WordUsageStatisticsViewModel {
        wordUsageStatisticsViewModelInstance?.let { return it }
        return WordUsageStatisticsViewModel(
            statisticsCalculator = WordUsageStatisticsCalculator(
                repository = WordUsageStatisticsRepositorySqlite(
                    databaseProvider = dependencies.getModuleStorageDatabaseProvider(),
                    moduleCatalogRepository = moduleCatalogRepository,
                    dictionaryRepository = dictionaryRepository,
                    syncApplyGate = syncApplyGate,
                    compositeBibleModules = compositeBibleModules,
                ),
            ),
            bibleModuleRepository = bibleModuleRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            dictionaryLookupRepository = dictionaryLookupRepository,
            bookAbbreviationResolver = bookAbbreviationResolver,
            dispatcherProvider = dependencies.getDispatcherProvider(),
        ).also { wordUsageStatisticsViewModelInstance = it }
    }

    /**
     * Always builds a new view model. The previously returned one, if any, is cleared first and
     * then replaced in the cache field, so the graph references only the latest. On the first call
     * the field is null and the safe call skips clear.
     */
    internal fun createStrongNumberUsageViewModel(): StrongNumberUsageViewModel {
        strongNumberUsageViewModelInstance?.clear()
        return StrongNumberUsageViewModel(
            usageService = workspaceScreenDependencies.strongNumberUsage.repository,
            moduleDataSource = workspaceScreenDependencies.strongNumberUsage.moduleDataSource,
            moduleRepository = workspaceScreenDependencies.strongNumberUsage.moduleCatalogRepository,
            usageVerseDictionaryLoader = dictionaryWindowDependencies.loader,
            htmlComposer = dictionaryWindowDependencies.htmlComposer,
            dictionaryRepository = dictionaryRepository,
            clipboard = dependencies.getClipboard(),
            textShare = dependencies.getTextShare(),
            dispatcherProvider = dependencies.getDispatcherProvider(),
            logger = dependencies.getLogger(),
            bookAbbreviationResolver = bookAbbreviationResolver,
            strongReplacementLexiconSelector = getStrongReplacementLexiconSelector(),
        ).also { strongNumberUsageViewModelInstance = it }
    }

    /**
     * Same lazy pattern as the other accessors, with construction split into a private helper.
     */
    internal fun biblePositionSelectionViewModel(): BiblePositionSelectionViewModel {
        biblePositionSelectionViewModelInstance?.let { return it }
        return createBiblePositionSelectionViewModelInstance().also {
            biblePositionSelectionViewModelInstance = it
        }
    }

    /**
     * Cached troubleshoot view model that reads logs through the shared diagnosticLogReader and
     * can copy to the clipboard.
     */
    internal fun troubleshootViewModel(): TroubleshootViewModel {
        troubleshootViewModelInstance?.let { return it }
        return TroubleshootViewModel(
            logReader = diagnosticLogReader,
            clipboard = dependencies.getClipboard(),
            dispatcherProvider = dependencies.getDispatcherProvider(),
        ).also { troubleshootViewModelInstance = it }
    }

    /**
     * Cached; the startup recovery view model depends only on the dispatcher provider.
     */
    internal fun startupRecoveryViewModel(): StartupRecoveryViewModel {
        startupRecoveryViewModelInstance?.let { return it }
        return StartupRecoveryViewModel(
            dispatcherProvider = dependencies.getDispatcherProvider(),
        ).also { startupRecoveryViewModelInstance = it }
    }

    /**
     * The search lambda looks up getBibleSearch().runner at the moment a search runs, not when the
     * view model is built, and forwards the request and both progress callbacks unchanged.
     */
    private fun createBibleSearchViewModelInstance(): BibleSearchViewModel = BibleSearchViewModel(
        runSearch = { request, onProgress, onModuleComplete ->
            getBibleSearch().runner.run(request, onProgress, onModuleComplete)
        },
        bibleModuleRepository = bibleModuleRepository,
        moduleCatalogRepository = moduleCatalogRepository,
        clipboard = dependencies.getClipboard(),
        textShare = dependencies.getTextShare(),
        dispatcherProvider = dependencies.getDispatcherProvider(),
        versificationCoordinator = versificationCoordinator,
        bookAbbreviationResolver = bookAbbreviationResolver,
    )

    /**
     * Builds without caching; reuse is handled by biblePositionSelectionViewModel, the only caller
     * here.
     */
    private fun createBiblePositionSelectionViewModelInstance(): BiblePositionSelectionViewModel =
        BiblePositionSelectionViewModel(
            bibleModuleStructureRepository = bibleModuleStructureRepository,
            moduleCatalogRepository = moduleCatalogRepository,
            bibleModuleRepository = bibleModuleRepository,
            referenceRecognizer = recognizeBibleReferences,
            versificationCoordinator = versificationCoordinator,
            dispatcherProvider = dependencies.getDispatcherProvider(),
            bookAbbreviationResolver = bookAbbreviationResolver,
        )

    /**
     * Builds a new view model and a new RemarksReviewLoader on every call and keeps no reference,
     * so each caller owns its instance. The loader and the view model share the same markup and
     * module repositories.
     */
    internal fun createRemarksReviewViewModelInstance(): RemarksReviewViewModel {
        return RemarksReviewViewModel(
            loader = RemarksReviewLoader(
                markupRepository = bibleMarkupRepository,
                bibleModuleRepository = bibleModuleRepository,
                bookAbbreviationResolver = bookAbbreviationResolver,
            ),
            bibleModuleRepository = bibleModuleRepository,
            markupRepository = bibleMarkupRepository,
            clipboard = dependencies.getClipboard(),
            textShare = dependencies.getTextShare(),
            dispatcherProvider = dependencies.getDispatcherProvider(),
            bookAbbreviationResolver = bookAbbreviationResolver,
        )
    }

    /**
     * Caches like the accessors above, so repeated calls return the same instance with the same
     * shared gate and repositories.
     */
    internal fun createAnnotationsViewModelInstance(): AnnotationsViewModel {
        annotationsViewModelInstance?.let { return it }
        return AnnotationsViewModel(
            collectionRepository = annotationCollectionRepository,
            versificationCoordinator = versificationCoordinator,
            syncApplyGate = syncApplyGate,
            dispatcherProvider = dependencies.getDispatcherProvider(),
            bibleModuleRepository = bibleModuleRepository,
            bibleModuleStructureRepository = bibleModuleStructureRepository,
            verseListPlainTextLoader = bibleVerseListPlainTextLoader,
            dateTimeFormatter = dependencies.getDateTimeFormatter(),
            bookAbbreviationResolver = bookAbbreviationResolver,
        ).also { annotationsViewModelInstance = it }
    }

    /**
     * Builds a new instance on every call with no cache field. It shares
     * annotationCollectionRepository with the annotations view model and uses the zip archive
     * creator from dependencies.
     */
    internal fun createAnnotationCollectionsViewModel(): AnnotationCollectionsViewModel {
        return AnnotationCollectionsViewModel(
            repository = annotationCollectionRepository,
            fileSystem = dependencies.getFileSystem(),
            zipArchiveCreator = dependencies.getZipArchiveCreator(),
            dispatcherProvider = dependencies.getDispatcherProvider(),
        )
    }

}
