/*
 * Implements the sync repository on top of a cache file system, a metadata store, a remote source,
 * a per-path apply gate and caller-supplied hooks. The shown method confirms a staged
 * active-profile cloud update. It finds the pending entry and checks that its staging copy still
 * exists. It then takes the gate, promotes staging to live, drops the pending entry, records the
 * file's synced metadata and notifies listeners.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncRepository

class SyncRepositoryImpl(
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
    private val remoteSource: CloudRemoteSource,
    private val applyGate: SyncApplyGate,
    private val selectedModuleId: () -> String?,
    private val shouldIncludePath: (String) -> Boolean,
    private val onPathsApplied: (Set<String>) -> Unit,
    private val onPathChanged: ((String) -> Unit)? = null,
    private val onDeferredPathsReady: (suspend () -> Unit)? = null,
    private val applyMergedBlobFile: (suspend (String, FileSystem.StoredFile) -> Unit)? = null,
    private val preparePathForApply: suspend (String) -> Unit = {},
    private val observeCloudChanges: (suspend () -> CloudFeed?)? = null,
    private val onCloudSyncSuccess: (suspend () -> Unit)? = null,
    private val activeProfileRescueHooks: ActiveProfileRescueHooks = ActiveProfileRescueHooks(),
    private val snapshotManager: SyncSnapshotManager? = null,
    private val onSnapshotPreRestore: (suspend () -> Unit)? = null,
    private val logger: Logger? = null,
) : SyncRepository {

    // Applies a staged cloud update that is waiting for user confirmation.
    // Returns true only when the update was promoted to the live file.
    private suspend fun confirmApplyActiveProfileCloudUpdateLocked(path: String): Boolean {
        // Trims whitespace and leading slashes, so " /profiles/a.json" becomes "profiles/a.json"
        // before it is compared with pending entry paths.
        val normalized = path.trim().trimStart('/')
        val entry = metadataStore.loadPendingApplies()
            .firstOrNull { it.path == normalized && it.awaitsUserConfirmation }
            ?: return false
        val staging = metadataStore.stagingPath(normalized)
        if (!cacheFileSystem.exists(staging)) {
            // Staged copy is gone: drop the pending entry for this path.
            clearActiveProfileConfirmHold()
            val remaining = metadataStore.loadPendingApplies().filterNot { it.path == normalized }
            metadataStore.savePendingApplies(remaining)
            return false
        }
        // The hold is cleared before the gate attempt and restored below if the gate refuses, so a
        // busy path keeps awaiting confirmation.
        clearActiveProfileConfirmHold()
        preparePathForApply(normalized)
        // A false return here leaves the pending entry and staged file untouched, so a later
        // confirmation can retry.
        if (!applyGate.tryBeginApplying(normalized)) {
            ensureActiveProfileConfirmHold(normalized)
            return false
        }
        try {
            promoteStagingToLive(normalized, entry.sizeBytes, entry.remoteModifiedAtMillis, false, null)
            // The list is read again instead of reusing the earlier one; every entry for this path
            // is removed.
            val remaining = metadataStore.loadPendingApplies().filterNot { it.path == normalized }
            metadataStore.savePendingApplies(remaining)
            val metadata = metadataStore.loadMetadata()
            val updatedFiles = metadata.files.toMutableMap()
            // Both timestamp arguments take the entry's remote modification time, with the entry's
            // size.
            updatedFiles[normalized] = recordAfterSync(
                normalized,
                entry.remoteModifiedAtMillis,
                entry.remoteModifiedAtMillis,
                entry.sizeBytes,
                null,
            )
            metadataStore.saveMetadata(metadata.copy(files = updatedFiles))
            notifyPathsApplied(setOf(normalized))
            logger?.log("Sync applied active profile cloud update: $normalized @${entry.remoteModifiedAtMillis}")
            return true
        } finally {
            // Runs on success and on any exception from promotion or metadata writes, so the gate
            // is never left held for this path.
            applyGate.endApplying(normalized)
        }
    }

}
