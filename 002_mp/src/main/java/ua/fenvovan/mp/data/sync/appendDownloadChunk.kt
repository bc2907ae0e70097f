package ua.fenvovan.mp.data.sync

import kotlin.jvm.internal.Ref
import kotlin.math.max

private suspend fun SyncRepositoryImpl.appendDownloadChunk(
    staging: String,
    transferred: Ref.LongRef,
    path: String,
    expectedSizeBytes: Long,
    offset: Long,
    bytes: ByteArray,
) {
    cacheFileSystem.append(staging, bytes, false)
    // Set from offset, not summed: offset 100 plus 50 bytes gives 150.
    transferred.element = offset + bytes.size
    // max keeps recorded size at least the bytes already received.
    metadataStore.saveTransferSession(
        SyncTransferSessionDto(
            filePath = path,
            direction = "download",
            expectedSizeBytes = max(expectedSizeBytes, transferred.element),
            remoteSizeBytes = max(expectedSizeBytes, transferred.element),
            transferredBytes = transferred.element,
        )
    )
    awaitBetweenChunks(max(expectedSizeBytes, transferred.element))
}
