/*
 * Appends one downloaded chunk to a staging file in the cache file system, saves download
 * progress, then pauses before the next chunk.
 */
package ua.fenvovan.mp.data.sync

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal suspend fun SyncRepositoryImpl.appendDownloadChunk(
    staging: String,
    transferred: Ref.LongRef,
    path: String,
    expectedSizeBytes: Long,
    offset: Long,
    bytes: ByteArray,
) {
    cacheFileSystem.append(staging, bytes, false)
    transferred.element = offset + bytes.size
    metadataStore.saveTransferSession(
        SyncTransferSessionDto(
            path = path,
            direction = "download",
            sizeBytes = max(expectedSizeBytes, transferred.element),
            totalBytes = max(expectedSizeBytes, transferred.element),
            bytesTransferred = transferred.element,
        )
    )
    awaitBetweenChunks(max(expectedSizeBytes, transferred.element))
}
