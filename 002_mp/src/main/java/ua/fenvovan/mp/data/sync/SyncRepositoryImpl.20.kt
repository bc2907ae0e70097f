/*
 * Builds per-file sync records, decides when an incoming change to the active user profile must
 * wait for the user, and keeps an apply hold on the gate while it waits. Record sizes come from
 * the reported size, then the staged copy, then the live file. Confirmation is needed only for an
 * active profile that already exists locally. The hold methods keep at most one hold, stored in a
 * field, so callers pair ensure with clear.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.domain.sync.SyncDataCatalog
import ua.fenvovan.mp.domain.sync.SyncRepository

class SyncRepositoryImpl(
    private val fileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
    private val applyGate: SyncApplyGate,
    private val activeProfilePath: () -> String?
) : SyncRepository {
    /**
     * Holds the one hold this instance owns; replaced or released only by the two hold methods
     * below.
     */
    private var activeProfileConfirmHold: SyncApplyHoldHandle? = null

    // Falls back to the staged copy, then the live file, when no size was reported.
    private suspend fun recordAfterSync(
        path: String,
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
        sizeBytes: Long,
        discardedRemoteModifiedAtMillis: Long? = null
    ): SyncFileRecordDto {
        val stagingPath = metadataStore.stagingPath(path)
        val resolvedSize = when {
            sizeBytes > 0L -> sizeBytes
            // A staged file whose size reads as null yields 0 here and does not fall through to
            // the live file.
            cacheFileSystem.exists(stagingPath) -> cacheFileSystem.sizeBytes(stagingPath) ?: 0L
            fileSystem.exists(path) -> fileSystem.sizeBytes(path) ?: 0L
            else -> 0L
        }
        return SyncFileRecordDto(
            modifiedAtMillis = localModifiedAtMillis,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
            sizeBytes = resolvedSize,
            discardedRemoteModifiedAtMillis = discardedRemoteModifiedAtMillis
        )
    }

    private fun resolvedActiveProfilePath(): String {
        // For example " /user/profiles/a.json" becomes "user/profiles/a.json"; null or blank input
        // uses the default below.
        val provided = activeProfilePath()?.trim()?.trimStart('/')
        if (!provided.isNullOrEmpty()) return provided
        return "user/profiles/default.profile.json"
    }

    private suspend fun requiresActiveProfileUserConfirmation(path: String): Boolean {
        val normalized = path.trim().trimStart('/')
        if (!ProfilePaths.isUserProfileFile(normalized)) return false
        if (normalized != resolvedActiveProfilePath()) return false
        // Returns true only if the path is a user profile file, is the active profile and exists
        // locally, so a remote copy would overwrite it.
        return fileSystem.exists(normalized)
    }

    private suspend fun isAwaitingUserConfirmation(path: String, remoteModifiedAtMillis: Long): Boolean {
        val entry = metadataStore.loadPendingApplies().firstOrNull {
            it.path == path && it.awaitsUserConfirmation
        } ?: return false
        // A differing remote timestamp means a newer remote version than the one awaiting
        // confirmation.
        if (entry.remoteModifiedAtMillis != remoteModifiedAtMillis) return false
        // The staged copy must still exist; without it there is nothing to confirm.
        return cacheFileSystem.exists(metadataStore.stagingPath(path))
    }

    private fun ensureActiveProfileConfirmHold(path: String) {
        val normalized = SyncDataCatalog.normalizePath(path)
        val current = activeProfileConfirmHold
        // Same path means no change; another path releases the old hold first, so at most one hold
        // stays active.
        if (current != null && current.path == normalized) return
        if (current != null) {
            applyGate.clearSyncApplyHold(current)
        }
        activeProfileConfirmHold = applyGate.markSyncApplyHold(
            path = normalized,
            reason = "profile.cloud_update_pending"
        )
    }

    private fun clearActiveProfileConfirmHold() {
        activeProfileConfirmHold?.let { applyGate.clearSyncApplyHold(it) }
        // Nulling the field lets the next ensure call create a fresh hold.
        activeProfileConfirmHold = null
    }

    companion object

    private data class ReconcileResult(
        val modulesChanged: Boolean,
        val observedRemoteDeltas: Boolean,
        val deletedUserPaths: Set<String> = emptySet(),
        val deletedModulePaths: Set<String> = emptySet()
    )

    private enum class InboundApplyOutcome {
        PROMOTED_LIVE,
        AWAITING_USER_CONFIRMATION,
        STAGED_HELD
    }
}
