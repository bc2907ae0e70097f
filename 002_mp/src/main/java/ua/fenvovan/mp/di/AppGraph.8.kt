/*
 * Builds the Bible and module repositories that AppGraph shares, and reacts when the set of
 * installed modules changes. Several repositories receive the same dispatcher, logger and
 * database, and the module catalog is passed on into the reference-data repository. When modules
 * change, onInstalledModulesChanged clears the caches, cancels any earlier rebuild and launches a
 * new one. It then asks the dictionary indexing coordinator to start. The open Bible window view
 * models are told about module changes through their module sessions.
 */
package ua.fenvovan.mp.di

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.Job
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositoryImpl
import ua.fenvovan.mp.data.bible.module.BibleModuleStructureRepositoryImpl
import ua.fenvovan.mp.data.bible.reference.BibleReferenceDataRepositoryImpl
import ua.fenvovan.mp.data.module.ModuleCatalogRepositoryImpl
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel

class AppGraph internal constructor() {
    /**
     * Open Bible window view models, keyed by string; notifyBibleWindowsModulesMayHaveChanged
     * walks its values.
     */
    private val bibleWindowViewModelInstances: MutableMap<String, BibleWindowViewModel> = mutableMapOf(
    )
    private val bibleModuleRepository: BibleModuleRepository = BibleModuleRepositoryImpl(
        moduleLoader = moduleLoader,
        assetModuleOverlayRepository = assetModuleOverlayRepository,
        fileManager = fileManager,
        appLogger = appLogger,
        backgroundDispatcher = backgroundDispatcher,
        readSettingBoolean = { key, default ->
            database.appSettingQueries
                .get(key)
                .executeAsOneOrNull()
                ?.toBooleanStrictOrNull() ?: default
        },
    )
    /**
     * Kept as the implementation type, since onInstalledModulesChanged calls
     * invalidateAllStructureNumberIndexes on it.
     */
    private val bibleModuleStructureRepositoryImpl: BibleModuleStructureRepositoryImpl = BibleModuleStructureRepositoryImpl(
        database = database,
        backgroundDispatcher = backgroundDispatcher,
    )
    private val moduleCatalogRepository: ModuleCatalogRepository = ModuleCatalogRepositoryImpl(
        assetModuleRepository = assetModuleRepository,
        installedModuleInventoryRepository = installedModuleInventoryRepository,
        installedBibleStructureSnapshotRepository = bibleModuleStructureRepository,
        backgroundDispatcher = backgroundDispatcher,
    )
    val bibleReferenceDataRepository: BibleReferenceDataRepository = BibleReferenceDataRepositoryImpl(
        moduleCatalogRepository = moduleCatalogRepository,
        bibleModuleStructureRepository = bibleModuleStructureRepository,
        readingSettingsRepository = readingSettingsRepository,
        appLogger = appLogger,
        backgroundDispatcher = backgroundDispatcher,
    )
    /**
     * Latest reference-data rebuild; null until the first module change, replaced on each later
     * one.
     */
    private var bibleReferenceDataRefreshJob: Job? = null
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator = DictionaryLookupIndexingCoordinator(
        applicationScope = applicationScope,
        installedModuleInventoryRepository = installedModuleInventoryRepository,
        appLogger = appLogger,
        backgroundDispatcher = backgroundDispatcher,
        updateModuleIsActive = { inventoryModuleId, isActive ->
            database.installedModuleInventoryQueries.updateModuleIsActiveById(
                is_active = if (isActive) 1L else 0L,
                id = inventoryModuleId,
            )
        },
    )

    /**
     * Starts dictionary indexing first, then lets every open window's module session re-check its
     * modules.
     */
    private fun notifyBibleWindowsModulesMayHaveChanged() {
        dictionaryLookupIndexingCoordinator.ensureStarted(reason = "bible_windows_modules_may_have_changed")
        bibleWindowViewModelInstances.values.forEach { viewModel -> viewModel.moduleSession.onModulesMayHaveChanged() }
    }

    // Drops module-derived caches and rebuilds the Bible reference data in the background.
    internal suspend fun onInstalledModulesChanged() {
        // Caches are cleared before the rebuild is launched, so the refresh below cannot read
        // metadata or indexes from the old module set.
        bibleModuleRepository.invalidateCachedModuleMetadata()
        moduleCatalogRepository.invalidateBibleModuleVersificationCache()
        bibleModuleStructureRepositoryImpl.invalidateAllStructureNumberIndexes()
        // Cancels any earlier rebuild so that, after repeated changes, the newest job is the one
        // kept in the field.
        bibleReferenceDataRefreshJob?.cancel()
        bibleReferenceDataRefreshJob = launchBibleReferenceDataCacheJob(
            operation = "rebuild",
        ) {
            // Reference data is dropped before being refreshed, so the refresh starts from an
            // empty state.
            bibleReferenceDataRepository.invalidateReferenceData()
            bibleReferenceDataRepository.refreshReferenceData()
        }
        dictionaryLookupIndexingCoordinator.ensureStarted(
            reason = "installed_modules_changed",
        )
    }

}
