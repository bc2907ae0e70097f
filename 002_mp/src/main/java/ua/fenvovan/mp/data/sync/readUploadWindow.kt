/*
 * Reads one upload chunk from the live file, saves upload progress, then pauses before returning
 * the bytes.
 */
package ua.fenvovan.mp.data.sync

import kotlin.jvm.internal.Ref

internal suspend fun SyncRepositoryImpl.readUploadWindow(
    path: String,
    transferred: Ref.LongRef,
    fileSize: Long,
    offset: Long,
    length: Int,
): ByteArray {
    val bytes = fileSystem.readRange(path, offset, length)
    // Capped at fileSize, so progress never exceeds the whole file even if a read runs past it.
    transferred.element = minOf(offset + bytes.size, fileSize)
    metadataStore.saveTransferSession(
        SyncTransferSessionDto(
            path = path,
            direction = "upload",
            sizeBytes = fileSize,
            totalBytes = fileSize,
            bytesTransferred = transferred.element,
        )
    )
    awaitBetweenChunks(fileSize)
    return bytes
}
