/*
 * Streams a Dropbox download for a given token, passing each body chunk to writeWindow at the
 * current offset. The offset lives in a shared LongRef, so the holder can read the total byte
 * count after the call. The file argument is JSON escaped into the Dropbox-API-Arg header, and the
 * body is empty.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpResponse

/** Потоковое скачивание файла: каждый кусок передаётся в writeWindow по текущему смещению. */
internal class DropboxFolderClientDownloadResponse(
    private val offset: Ref.LongRef,
    private val client: DropboxFolderClient,
    private val arg: String,
    private val writeWindow: suspend (Long, ByteArray) -> Unit,
) {
    suspend operator fun invoke(
        token: String,
    ): CloudHttpResponse {
        // Смещение сбрасывается при каждом вызове, запись начинается с начала.
        offset.element = 0L
        return client.http.executeStreaming(
            "POST",
            "https://content.dropboxapi.com/2/files/download",
            mapOf(
                "Authorization" to "Bearer $token",
                "Dropbox-API-Arg" to encodeDropboxApiArgHeader(arg),
                "Content-Type" to "application/octet-stream",
            ),
            ByteArray(0),
        ) { chunk ->
            writeWindow(offset.element, chunk)
            // Advances after each write, so chunks of 3 and 5 bytes go to offsets 0 and 3, leaving
            // the offset at 8.
            offset.element += chunk.size.toLong()
        }
    }
}
