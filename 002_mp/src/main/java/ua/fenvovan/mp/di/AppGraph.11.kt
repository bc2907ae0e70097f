/*
 * Wires repositories, the sync coordinator and factories from one AppDependencies bundle built
 * from the platform context. The settings writer it creates saves through the profile, workspace
 * and app-state repositories, then tells the sync coordinator that local data may have changed.
 * After a module change, the module metadata, versification, structure index and reference data
 * caches are cleared in a fixed order before a new reference-data refresh starts.
 */
package ua.fenvovan.mp.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.datetime.Instant
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.bible.module.BibleModuleStructureRepositoryImpl
import ua.fenvovan.mp.data.profile.DebouncedProfileSettingsWriter
import ua.fenvovan.mp.data.sync.SyncCoordinator
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.BibleReferenceDataRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSettingsWriter
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncController
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.feature.sync.CloudSyncUiEvent
import ua.fenvovan.mp.feature.sync.CloudSyncViewModel

/**
 * Manual application dependency graph.
 */
class AppGraph private constructor(
    private val dependencies: AppDependencies,
) {
    /**
     * Public entry point: converts the platform context into dependencies. With no arguments
     * given, there is no widget publisher and a new invalidation bus is created for this graph.
     */
    constructor(
        platformContext: PlatformContext,
        widgetContentPublisher: WidgetContentPublisher? = null,
        moduleCacheInvalidationBus: ModuleCacheInvalidationBus = ModuleCacheInvalidationBus(),
    ) : this(platformContext.toAppDependencies(widgetContentPublisher, moduleCacheInvalidationBus))

    /**
     * Tracks the running reference-data refresh so a later rebuild can cancel it and wait for it
     * before starting a new one; null means no refresh has been launched.
     */
    private var bibleReferenceDataRefreshJob: Job? = null

    private val logger: Logger
    private val syncApplyGate: SyncApplyGate
    internal val bibleModuleRepository: BibleModuleRepository
    private val moduleCatalogRepository: ModuleCatalogRepository
    val bibleReferenceDataRepository: BibleReferenceDataRepository
    /**
     * Kept as the concrete implementation because the rebuild step calls
     * invalidateAllStructureNumberIndexes on it.
     */
    private val bibleModuleStructureRepositoryImpl: BibleModuleStructureRepositoryImpl =
        dependencies.bibleModuleStructureRepositoryImpl
    val deviceAppStateRepository: DeviceAppStateRepository
    val profileRepository: ProfileRepository
    val deviceWorkspaceRepository: DeviceWorkspaceRepository

    /**
     * Returns a new import destination rooted at the fixed "/Bibles/" path on each call.
     */
    fun assetBundleImportDir(): AssetBundleDest {
        return ua.fenvovan.mp.data.module.bundle.AssetBundleImportDest("/Bibles/")
    }

    /**
     * Formats the injected clock's epoch milliseconds as an ISO-8601 instant, for example 0 gives
     * "1970-01-01T00:00:00Z".
     */
    fun now(): String =
        Instant.fromEpochMilliseconds(dependencies.clock.nowEpochMillis()).toString()

    /**
     * The caller's scope runs the writer's work. Each save lambda calls now() when it runs, so the
     * timestamp marks the save time, not the time the writer was created.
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
            onPersistedProfileChanged = {
                syncCoordinator.onLocalDataMayHaveChanged()
            },
            syncApplyGate = syncApplyGate,
        )

    val syncRepository: SyncRepository
    val syncCoordinator: SyncCoordinator

    /**
     * Not a separate object: the same coordinator, exposed through the SyncController interface.
     */
    val syncController: SyncController
        get() = syncCoordinator

    /**
     * The caller supplies both user-facing messages. When a provider connects, the id is passed
     * back to handleCloudProviderSelected along with this graph.
     */
    internal fun createCloudSyncViewModel(
        notImplementedMessage: String,
        connectFailedMessage: String,
        initialOpen: CloudSyncUiEvent.Open = CloudSyncUiEvent.Open.InitialSetup,
    ): CloudSyncViewModel =
        CloudSyncViewModel(
            cloudStorageProvider = dependencies.cloudStorageProvider,
            syncRepository = syncRepository,
            syncController = syncCoordinator,
            cloudProviderRegistrations = dependencies.cloudProviderRegistrations,
            notImplementedMessage = notImplementedMessage,
            connectFailedMessage = connectFailedMessage,
            dispatcherProvider = dependencies.dispatcherProvider,
            clipboard = dependencies.clipboard,
            logger = logger,
            onProviderConnected = { providerId: String ->
                handleCloudProviderSelected(this, providerId)
            },
            initialOpen = initialOpen,
        )

    private suspend fun rebuildBibleReferenceDataCacheAfterModuleChange() {
        bibleModuleRepository.invalidateCachedModuleMetadata()
        moduleCatalogRepository.invalidateBibleModuleVersificationCache()
        bibleModuleStructureRepositoryImpl.invalidateAllStructureNumberIndexes()
        // Waits for any earlier refresh to stop before the reference data is invalidated, so a
        // stale refresh cannot refill the cache after it is cleared.
        bibleReferenceDataRefreshJob?.cancelAndJoin()
        bibleReferenceDataRepository.invalidateReferenceData()
        // The new job replaces the stored one, so the next rebuild cancels this refresh if it is
        // still running.
        bibleReferenceDataRefreshJob = launchBibleReferenceDataCacheJob("rebuild") {
            bibleReferenceDataRepository.refreshReferenceData()
        }
    }

}
