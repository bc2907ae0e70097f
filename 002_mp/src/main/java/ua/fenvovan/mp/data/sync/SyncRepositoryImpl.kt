package ua.fenvovan.mp.data.sync

import kotlin.time.Clock
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.NetworkMonitor
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.common.port.UnknownProcessMemoryMonitor
import ua.fenvovan.mp.domain.sync.ActiveProfileCloudUpdate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.SyncStatus

/**
 * Cache files default to the main file system, and metadata is stored across both.
 */
class SyncRepositoryImpl(
    internal val fileSystem: FileSystem,
    private val cloudStorageProvider: CloudStorageProvider,
    private val networkMonitor: NetworkMonitor,
    internal val cacheFileSystem: FileSystem = fileSystem,
    internal val metadataStore: SyncMetadataStore = SyncMetadataStore(cacheFileSystem, fileSystem),
    private val applyGate: SyncApplyGate = SyncApplyGateImpl(),
    private val processMemoryMonitor: ProcessMemoryMonitor = UnknownProcessMemoryMonitor,
    private val logger: Logger? = null,
    private val onModulesMayHaveChanged: suspend (changedRelativePaths: Set<String>) -> Unit =
        {},
    private val onUserPathsApplied: suspend (changedPaths: Set<String>) -> Unit =
        {},
    private val preparePathForApply: suspend (relativePath: String) -> Unit =
        {},
    private val activeProfilePath: () -> String = {
        "user/profiles/default.profile.json"
    },
    private val onActiveProfileCloudUpdateReady:
        suspend (ActiveProfileCloudUpdate) -> Unit =
        {},
    private val onModuleReadHoldBlockingApply: (relativePath: String) -> Unit =
        {},
    private val nowMillis: () -> Long = {
        Clock.System.now().toEpochMilliseconds()
    },
) : SyncRepository {
    private val mutex = Mutex()
    private val statusFlow = MutableStateFlow<SyncStatus>(SyncStatus.LocalOnly)
    private val lastSuccessfulSyncAtMillisFlow = MutableStateFlow<Long?>(null)
    private val localScanner = SyncableFileScanner(fileSystem)
    private val remoteScanner = RemoteSyncableFileScanner(cloudStorageProvider)

    private var currentPassDirection = SyncDirection.TWO_WAY
    // Each bump of this counter invalidates whichever pass is running, so callers can stop a pass
    // without taking the mutex.
    private val syncPassEpoch = atomic(0)
    // A value of -1 means no pass epoch has been recorded yet.
    private var runningPassEpoch = -1

    private var activeProfileConfirmHold: SyncApplyHoldHandle? = null
    // This is atomic because the foreground flag may be set from a different thread than the one
    // reading it.
    private val appInForeground = atomic(false)

    override fun setAppInForeground(foreground: Boolean) { appInForeground.value = foreground }

    override val syncStatus: Flow<SyncStatus> = statusFlow.asStateFlow()

    override val lastSuccessfulSyncAtMillis: Flow<Long?> =
        lastSuccessfulSyncAtMillisFlow.asStateFlow()

    override fun clearSyncStatusToLocalOnly() {
        // The epoch is bumped first, so a pass still running is invalidated before the status is
        // reset.
        syncPassEpoch.incrementAndGet()
        lastSuccessfulSyncAtMillisFlow.value = null
        statusFlow.value = SyncStatus.LocalOnly
    }

    override fun abortOngoingSync() {
        // The epoch bump invalidates the running pass.
        syncPassEpoch.incrementAndGet()
        // Only a Syncing status is replaced, so an error or finished status that is already
        // showing stays visible.
        if (statusFlow.value is SyncStatus.Syncing) {
            statusFlow.value = idleStatusAfterInterrupt()
        }
    }

    override suspend fun clearLocalSyncHistory() {
        // Scratch metadata is cleared under the mutex, so it cannot interleave with other work
        // that holds the same lock.
        mutex.withLock {
            metadataStore.clearAllScratch()
            syncPassEpoch.incrementAndGet()
            lastSuccessfulSyncAtMillisFlow.value = null
            statusFlow.value = SyncStatus.LocalOnly
        }
    }

    /** One-shot upgrade — see [SyncMetadataStore.migrateLegacyDeviceSyncIfNeeded]. */
    override suspend fun migrateLocalScratchIfNeeded() {
        metadataStore.migrateLegacyDeviceSyncIfNeeded()
    }

    companion object {
        /**
         * Largest combined byte size of local + remote paragraph files for a three-way merge.
         */
        private const val MAX_PARAGRAPH_MERGE_BYTES = 4_194_304L

        // Network resilience: connectivity poll interval and settle time.
        private const val NETWORK_ABORT_POLL_MS = 100L
        private const val NETWORK_SETTLE_MS = 1_000L
        // Escalating waits while the network recovers.
        private val NETWORK_BACKOFF_MS = longArrayOf(2_000L, 5_000L, 15_000L, 30_000L)
        // Pauses between chunks and between files.
        private const val INTER_CHUNK_DELAY_MS = 20L
        private const val INTER_FILE_DELAY_MS = 50L
        // Poll interval while memory pressure persists.
        private const val MEMORY_PRESSURE_POLL_MS = 200L
    }
}
