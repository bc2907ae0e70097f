/*
 * Manages file sync between public storage and cloud storage, through collaborators passed to the
 * constructor; the shown helpers handle pacing and notification. Large transfers are throttled by
 * sampling process memory pressure between chunks and before each copy. Applied paths are reported
 * to two callbacks, split by the "modules/" prefix. A module path whose apply is blocked only by
 * readers triggers a callback so those readers can be asked to release it.
 */
package ua.fenvovan.mp.data.sync

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import ua.fenvovan.mp.common.port.ProcessMemoryLevel
import ua.fenvovan.mp.common.port.ProcessMemoryMonitor
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncRepository

@StabilityInferred(parameters = 0)
class SyncRepositoryImpl(
    private val storage: PlatformFileStorage,
    private val passGate: SyncPassGate,
    private val manifestStore: LocalManifestStore,
    private val cloudStorage: CloudStorage,
    private val manifestBuilder: ManifestBuilder,
    private val diffEngine: DiffEngine,
    private val applyEngine: ApplyEngine,
    private val paths: PublicSyncPaths,
    private val publicStorageRoot: String,
    private val coordinator: SyncCoordinator,
    private val cacheSweeper: SyncCacheSweeper,
    private val applyGate: SyncApplyGate,
    private val syncHealthRecorder: SyncHealthRecorder,
    private val settings: Settings,
    private val processMemoryMonitor: ProcessMemoryMonitor,
    private val moduleBulkStagingFolder: PlatformFile?,
    private val precheckSpaceAffordable: suspend (necessaryBytes: Long, headroomBytes: Long) -> SpaceAffordability,
    private val onModulesMayHaveChanged: suspend (Set<String>) -> Unit,
    private val onUserPathsApplied: suspend (Set<String>) -> Unit,
    private val networkConnectivityProbe: NetworkConnectivityProbe,
    private val missedCheckpointGuard: SyncMissedCheckpointGuard,
    private val onModuleReadHoldBlockingApply: (String) -> Unit,
    private val localPublicRevisionPath: String? = null,
) : SyncRepository {

    companion object

    private fun requestModuleReadQuiesceIfBlockedOnlyByReaders(path: String) {
        // Non-module paths never request reader quiescing.
        if (!path.startsWith("modules/")) return
        val reasons = applyGate.coveringHoldReasonIds(path)
        // The callback fires only when "module_read" is the sole covering hold; holds such as
        // {"module_read", "x"} leave the path blocked without a request.
        if (reasons.size == 1 && reasons.single() == "module_read") {
            onModuleReadHoldBlockingApply(path)
        }
    }

    /** Fires the apply callbacks for the given paths, split into module and user paths; failures are ignored. */
    private suspend fun notifyPathsApplied(paths: Set<String>) {
        if (paths.isEmpty()) return
        // "modules/a.bin" goes to the module set, while "notes/a.txt" goes to the user set.
        val moduleScoped = paths.filter { it.startsWith("modules/") }
        val userScoped = paths.filterNot { it.startsWith("modules/") }
        if (userScoped.isNotEmpty()) {
            // The user callback runs before the module callback, and a failure in one does not
            // stop the other.
            runCatching { onUserPathsApplied(userScoped.toSet()) }
        }
        if (moduleScoped.isEmpty()) return
        runCatching { onModulesMayHaveChanged(moduleScoped.toSet()) }
    }

    /**
     * Cooperative pause between chunks. Always yields; transfers over 1 MiB additionally
     * wait longer the higher the current memory level is.
     */
    internal suspend fun awaitBetweenChunks(transferSizeBytes: Long) {
        yield()
        val level = processMemoryMonitor.currentSample().level
        // A normal level still adds 20 ms, so large transfers are always paced.
        val extraMs = when (level) {
            ProcessMemoryLevel.WATCH    -> 40L
            ProcessMemoryLevel.PRESSURE -> 80L
            else                        -> 20L
        }
        // Example: a 2 MiB transfer at WATCH yields and then waits 40 ms, while exactly 1,048,576
        // bytes only yields.
        if (extraMs <= 0L || transferSizeBytes <= 1L * 1024 * 1024) return
        delay(extraMs)
    }

    /** Between fully completed files. */
    private suspend fun awaitBetweenFiles() {
        yield()
        // The fixed 50 ms pause applies whatever the file's size.
        delay(50L)
    }

    /**
     * Before copying more than 1 MiB, waits while the process is at [ProcessMemoryLevel.PRESSURE],
     * checking that the pass is still active before each pause.
     */
    private suspend fun awaitTransferMemoryHeadroom(sizeBytes: Long) {
        if (sizeBytes <= 1L * 1024 * 1024) return
        // The memory level is polled every 200 ms with no time limit, so the copy proceeds only
        // once the level leaves PRESSURE.
        while (processMemoryMonitor.currentSample().level == ProcessMemoryLevel.PRESSURE) {
            checkPassActive()
            delay(200L)
        }
    }
}
