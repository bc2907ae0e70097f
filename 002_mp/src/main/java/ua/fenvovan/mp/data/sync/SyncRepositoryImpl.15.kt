/*
 * Reconciles one text file that changed both locally and in cloud storage by merging it paragraph
 * by paragraph. It reads the local copy, the remote copy and any stored base version from the
 * metadata store, then hands all three to an HTML or plain-text merger. A merged result that
 * matches both sides ends the call. Otherwise the result is written to a staging file in the cache
 * file system and handed on to the shared inbound staging step.
 */
package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.sync.SyncPathOperation
import ua.fenvovan.mp.domain.sync.SyncRepository
import ua.fenvovan.mp.domain.sync.resolution.HtmlParagraphMerger
import ua.fenvovan.mp.domain.sync.resolution.PlainTextParagraphMerger

class SyncRepositoryImpl(
    private val fileSystem: FileSystem,
    private val cloudStorageProvider: CloudStorageProvider,
    private val cacheFileSystem: FileSystem,
    private val metadataStore: SyncMetadataStore,
) : SyncRepository {

    // Returns false when the merge result equals both sides, true once the merged content has been staged.
    private suspend fun mergeParagraphFile(
        path: String,
        localModifiedAtMillis: Long,
        remoteModifiedAtMillis: Long,
        localSizeBytes: Long,
        remoteSizeBytes: Long,
        reason: String,
    ): Boolean {
        // The merge operation is reported for this path before any content is read.
        reportPathOp(path, SyncPathOperation.MERGE)
        val localBytes = fileSystem.read(path)
        // Only the remote read goes through runCloudCall; the local and base reads are plain
        // calls.
        val remoteBytes = runCloudCall { cloudStorageProvider.readFile(path) }
        val baseBytes = metadataStore.loadBaseContent(path)
        val localString = localBytes.decodeToString()
        val remoteString = remoteBytes.decodeToString()
        // A missing base stays null, so the merger receives no common ancestor rather than an
        // empty text.
        val baseString = baseBytes?.decodeToString()
        // The extension check ignores case, so "Notes.HTM" takes the HTML branch and "notes.txt"
        // takes the plain-text branch.
        val merged = if (path.endsWith(".html", ignoreCase = true) ||
            path.endsWith(".htm", ignoreCase = true)
        ) {
            HtmlParagraphMerger.merge(
                baseString = baseString,
                localString = localString,
                remoteString = remoteString,
                localModifiedAtMillis = localModifiedAtMillis,
                remoteModifiedAtMillis = remoteModifiedAtMillis,
            )
        } else {
            PlainTextParagraphMerger.merge(
                baseString = baseString,
                localString = localString,
                remoteString = remoteString,
                localModifiedAtMillis = localModifiedAtMillis,
                remoteModifiedAtMillis = remoteModifiedAtMillis,
            )
        }
        val mergedBytes = merged.encodeToByteArray()
        if (mergedBytes.contentEquals(localBytes) && mergedBytes.contentEquals(remoteBytes)) {
            return false
        }
        logSyncTransfer(
            operation = "merge",
            path = path,
            reason = reason,
            localSizeBytes = localSizeBytes,
            localModifiedAtMillis = localModifiedAtMillis,
            remoteSizeBytes = remoteSizeBytes,
            remoteModifiedAtMillis = remoteModifiedAtMillis,
        )
        // The merged bytes go to a staging file in the cache first, never straight to the real
        // path.
        val stagingPath = metadataStore.stagingPath(path)
        cacheFileSystem.writeAtomically(stagingPath, mergedBytes)
        stageOrApplyInboundFromStaging(
            path = path,
            sizeBytes = mergedBytes.size.toLong(),
            remoteModifiedAtMillis = maxOf(localModifiedAtMillis, remoteModifiedAtMillis),
            uploadMergedToCloud = !mergedBytes.contentEquals(remoteBytes),
            mergedBytesForParagraphBase = mergedBytes,
        )
        return true
    }
}
