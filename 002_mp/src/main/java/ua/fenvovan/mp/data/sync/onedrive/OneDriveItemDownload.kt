/*
 * Downloads a OneDrive item's content as a stream, handing each chunk to a caller's writer at its
 * byte offset.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlin.jvm.internal.Ref

import ua.fenvovan.mp.data.sync.googledrive.CloudHttpResponse
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

internal suspend fun OneDriveFolderClient.downloadItemResponse(
    token: String,
    itemId: String,
    offset: Ref.LongRef,
    writeWindow: suspend (Long, ByteArray) -> Unit
): CloudHttpResponse {
    // Every attempt streams the item from its first byte.
    offset.element = 0L
    // The offset is read before it advances, so chunks of 4 and 3 bytes are written at 0 and 4.
    return http.executeStreaming(
        method = "GET",
        url = "https://graph.microsoft.com/v1.0/me/drive/items/$itemId/content",
        headers = mapOf("Authorization" to "Bearer $token"),
        body = null
    ) { chunk ->
        writeWindow(offset.element, chunk)
        offset.element += chunk.size
    }
}
