/*
 * Drops a pending cloud update for one path without applying it, and records the remote timestamp
 * in sync metadata. It clears that path's staging and pending-apply entry and releases the
 * confirmation hold. Only when an entry was waiting for user confirmation does it also rewrite the
 * file's metadata record.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.SyncRepository

class SyncRepositoryImpl(
    private val config: SyncConfig = SyncConfig(),
    private val fileSystem: FileSystem,
    private val statePaths: StatePaths? = null,
    private val metadataStore: SyncMetadataStore,
    private val logger: Logger? = null,
    private val translationDir: String? = null,
    private val backupDir: String? = null,
    private val remoteFileProvider: RemoteFileProvider? = null,
    private val remoteFileUploader: RemoteFileUploader? = null,
    private val remoteFolderCreator: RemoteFolderCreator? = null,
    private val remoteFolderLister: RemoteFolderLister? = null,
) : SyncRepository {

    // Discards a pending cloud update for the active profile: removes the pending entry,
    // clears its staging, and records the current local file state in the metadata.
    private suspend fun discardActiveProfileCloudUpdateLocked(path: String) {
        // Normalizing makes "/notes.txt" and " notes.txt" both match the stored key "notes.txt".
        val normalized = path.trim().trimStart('/')
        // remember the entry awaiting confirmation before clearing
        val pending = metadataStore.loadPendingApplies().find { it.path == normalized && it.awaitsUserConfirmation }
        metadataStore.clearStaging(normalized)
        // This filter drops every pending entry for the path, whether or not it awaited
        // confirmation.
        val applies = metadataStore.loadPendingApplies().filterNot { it.path == normalized }
        metadataStore.savePendingApplies(applies)
        clearActiveProfileConfirmHold()
        // record the remote version in metadata
        if (pending == null) return
        val metadata = metadataStore.loadMetadata()
        val existing = metadata.files[normalized]
        val localNow = fileSystem.lastModifiedMillis(normalized)
        val size = fileSystem.sizeBytes(normalized)
        val files = metadata.files.toMutableMap()
        // The remote timestamp fills both the second and fourth positions. Local time and size
        // fall back to the prior record when the file system returns null.
        files[normalized] = SyncFileRecordDto(
            localNow ?: existing?.localModifiedAtMillis,
            pending.remoteModifiedAtMillis,
            size ?: existing?.sizeBytes,
            pending.remoteModifiedAtMillis,
        )
        metadataStore.saveMetadata(metadata.copy(files = files))
        logger?.log("Sync discarded active profile cloud update: $normalized @${pending.remoteModifiedAtMillis}")
    }
}
