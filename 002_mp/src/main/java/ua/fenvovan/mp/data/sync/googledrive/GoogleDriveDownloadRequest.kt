/*
 * Streams a file's content from the Drive API with a bearer token, handing each chunk to
 * writeChunk at the running offset.
 */
package ua.fenvovan.mp.data.sync.googledrive

import kotlin.jvm.internal.Ref

internal suspend fun GoogleDriveFolderClient.downloadStreamingResponse(
    token: String,
    offset: Ref.LongRef,
    fileId: String,
    writeWindow: suspend (Long, ByteArray) -> Unit,
): CloudHttpResponse {
    // Resets the shared offset so the first chunk lands at position zero.
    offset.element = 0L
    return http.executeStreaming(
        method = "GET",
        url = "https://www.googleapis.com/drive/v3/files/$fileId?alt=media",
        headers = mapOf("Authorization" to "Bearer $token"),
    ) { chunk -> writeChunk(chunk, offset, writeWindow) }
}
