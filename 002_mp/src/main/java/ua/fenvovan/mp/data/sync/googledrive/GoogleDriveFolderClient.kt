/*
 * Keeps the app's files in one Google Drive v3 folder at the top level of the user's Drive. The
 * folder is found by name or created on first use, and its id is cached in rootFolderId for every
 * later listing, lookup and upload. Requests are made through authorized.execute, which is given
 * the token provider and the onUnauthorized callback, and the actual HTTP call goes through
 * CloudHttpTransport. Listing follows page tokens until none remain. Uploads up to 5 MiB go as one
 * multipart request; larger ones use a resumable session sent in 8 MiB chunks.
 * clearCachedRootFolder makes the next call resolve the folder again.
 */
package ua.fenvovan.mp.data.sync.googledrive

import kotlin.jvm.internal.Ref

import kotlin.time.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ua.fenvovan.mp.common.port.readAllWindows

/** Thin Google Drive v3 REST client scoped to a single app-owned root folder. */
class GoogleDriveFolderClient(
    accessTokenProvider: suspend () -> String,
    internal val http: CloudHttpTransport,
    onUnauthorized: suspend () -> Unit = {},
    private val rootFolderName: String = "FenvoVan MP",
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Every request except the resumable chunk PUTs runs inside this wrapper, so each one gets a
    // fresh bearer token from accessTokenProvider.
    private val authorized = AuthorizedCloudRequests(accessTokenProvider, onUnauthorized)
    // Null until ensureRootFolder resolves the folder, and again after clearCachedRootFolder.
    private var rootFolderId: String? = null

    // Checks the cache first, then searches Drive, and creates the folder only when the search
    // finds nothing, so repeated calls cost no requests once the id is known.
    suspend fun ensureRootFolder(): String {
        rootFolderId?.let { return it }
        val existing = findRootFolderId()
        if (existing != null) {
            rootFolderId = existing
            return existing
        }
        val created = createRootFolder()
        rootFolderId = created
        return created
    }

    // Drops only the cached id; the next ensureRootFolder repeats the search and may create a new
    // folder.
    fun clearCachedRootFolder() {
        rootFolderId = null
    }

    suspend fun listAllFiles(): List<DriveRemoteFile> {
        val folderId = ensureRootFolder()
        val results = mutableListOf<DriveRemoteFile>()
        var nextPageToken: String? = null
        do {
            // Only direct children of the root folder match, so files inside subfolders are never
            // listed.
            val query = GoogleOAuthPkce.urlEncode("'$folderId' in parents and trashed = false")
            val url = buildString {
                append("https://www.googleapis.com/drive/v3/files?")
                append("q=$query")
                // The fields mask trims each response to the values read below.
                append("&fields=nextPageToken,files(id,name,modifiedTime,size,mimeType)")
                append("&pageSize=100")
                if (nextPageToken != null) {
                    append("&pageToken=${GoogleOAuthPkce.urlEncode(nextPageToken)}")
                }
            }
            val bodyText = httpJson(method = "GET", url = url)
            val page = json.decodeFromString<DriveFileListResponse>(bodyText)
            // Subfolders are skipped, and so are entries with a null or blank name, so every
            // result has a usable path.
            page.files.forEach { item ->
                if (item.mimeType == FOLDER_MIME) return@forEach
                val name = item.name.orEmpty()
                if (name.isBlank()) return@forEach
                // The path is just the Drive file name. A missing or non-numeric size becomes 0.
                results += DriveRemoteFile(
                    id = item.id,
                    path = name,
                    modifiedAtMillis = parseModifiedTime(item.modifiedTime),
                    sizeBytes = item.size?.toLongOrNull() ?: 0L,
                )
            }
            // A blank token is treated like a missing one, which ends the loop.
            nextPageToken = page.nextPageToken?.takeIf { it.isNotBlank() }
        } while (nextPageToken != null)
        return results
    }

    suspend fun findFileIdByPath(path: String): String? {
        val folderId = ensureRootFolder()
        // Backslashes are escaped before quotes so the escapes added for quotes are not doubled;
        // for example, a'b becomes a\'b inside the quoted query value.
        val escapedName = path.replace("\\", "\\\\").replace("'", "\\'")
        val query = GoogleOAuthPkce.urlEncode(
            "name = '$escapedName' and '$folderId' in parents and trashed = false and mimeType != '" + FOLDER_MIME + "'",
        )
        val url = "https://www.googleapis.com/drive/v3/files?q=$query&fields=files(id)&pageSize=1"
        val bodyText = httpJson(method = "GET", url = url)
        val page = json.decodeFromString<DriveFileListResponse>(bodyText)
        // Only one id comes back even when several files share the name, whichever Drive lists
        // first.
        return page.files.firstOrNull()?.id
    }

    // The alt=media parameter makes Drive return the file content rather than its metadata JSON.
    suspend fun download(fileId: String): ByteArray =
        httpBytes(
            method = "GET",
            url = "https://www.googleapis.com/drive/v3/files/$fileId?alt=media",
        )

    /** Downloads a file through a fixed-size window sink; returns the number of bytes written. */
    suspend fun downloadStreaming(
        fileId: String,
        writeWindow: suspend (offset: Long, data: ByteArray) -> Unit,
    ): Long {
        // The counter is passed by reference into downloadStreamingResponse, and its final value
        // is returned as the byte count.
        val offset = Ref.LongRef()
        val response = authorized.execute { token ->
            downloadStreamingResponse(token, offset, fileId, writeWindow)
        }
        // A failed status is turned into an exception that carries the status code and the
        // response body.
        if (!response.isSuccess) {
            throw IllegalStateException("Google Drive download failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return offset.element
    }

    /** Creates or replaces [path] under the root folder; returns the resulting remote file. */
    suspend fun upload(
        path: String,
        data: ByteArray,
        existingFileId: String?,
        modifiedAtMillis: Long? = null,
    ): DriveRemoteFile = uploadStreaming(path, data.size.toLong(), existingFileId, modifiedAtMillis) { offset, windowSize ->
        val end = minOf(data.size, (offset + windowSize).toInt())
        // The end is clamped to the array length; for example, with 10 bytes, offset 8 and window
        // 4, the end is min(10, 12) = 10 and bytes 8 and 9 are returned.
        data.copyOfRange(offset.toInt(), end)
    }

    /** Creates or replaces [path] from a fixed-size read-window provider. */
    suspend fun uploadStreaming(
        path: String,
        sizeBytes: Long,
        existingFileId: String?,
        modifiedAtMillis: Long? = null,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ): DriveRemoteFile {
        // Files above 5 MiB go through a resumable upload session.
        if (sizeBytes > 5L * 1024 * 1024) {
            // The threshold is 5,242,880 bytes, so a file of exactly 5 MiB still goes through
            // multipart.
            return resumableUploadStreaming(path, sizeBytes, existingFileId, modifiedAtMillis, readRange)
        }
        // The whole small file is gathered into memory before the single request.
        val data = readAllWindows(sizeBytes, readRange)
        // Small files are sent in a single multipart request.
        return if (existingFileId != null) {
            // PATCH on an existing id replaces that file's content and keeps its id.
            updateFile(existingFileId, path, data, modifiedAtMillis)
        } else {
            createFile(path, data, modifiedAtMillis)
        }
    }

    suspend fun delete(fileId: String) {
        // DELETE may return no body, so an empty response is allowed here.
        httpJson(method = "DELETE", url = "https://www.googleapis.com/drive/v3/files/$fileId", allowEmptyBody = true)
    }

    private suspend fun findRootFolderId(): String? {
        // The same escaping is used as in findFileIdByPath; 'root' in parents limits the search to
        // the top level of My Drive.
        val escapedName = rootFolderName.replace("\\", "\\\\").replace("'", "\\'")
        val query = GoogleOAuthPkce.urlEncode(
            "name = '$escapedName' and mimeType = '$FOLDER_MIME' and 'root' in parents and trashed = false",
        )
        val url = "https://www.googleapis.com/drive/v3/files?q=$query&fields=files(id)&pageSize=1"
        val bodyText = httpJson(method = "GET", url = url)
        val page = json.decodeFromString<DriveFileListResponse>(bodyText)
        return page.files.firstOrNull()?.id
    }

    // No parents are sent, so Drive puts the new folder at the root of My Drive, where
    // findRootFolderId searches.
    private suspend fun createRootFolder(): String {
        val metadata = buildJsonObject {
            put("name", rootFolderName)
            put("mimeType", FOLDER_MIME)
        }.toString()
        val response = httpBytes(
            method = "POST",
            url = "https://www.googleapis.com/drive/v3/files?fields=id",
            requestBody = metadata.encodeToByteArray(),
            contentType = "application/json; charset=UTF-8",
        ).decodeToString()
        return json.decodeFromString<DriveFileIdResponse>(response).id
    }

    private suspend fun createFile(path: String, data: ByteArray, modifiedAtMillis: Long?): DriveRemoteFile {
        val folderId = ensureRootFolder()
        val metadata = buildJsonObject {
            put("name", path)
            // Parents are set only on create, which places the new file inside the app folder.
            put("parents", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(folderId))))
            if (modifiedAtMillis != null) {
                // A provided timestamp becomes the file's modifiedTime; otherwise Drive sets its
                // own.
                put("modifiedTime", formatEpochMillisToRfc3339(modifiedAtMillis))
            }
        }.toString()
        val response = multipartUpload(
            url = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id,name,modifiedTime,size",
            metadataJson = metadata,
            data = data,
            method = "POST",
        )
        return parseFile(response)
    }

    // No parents are sent, so the file stays where it is and is only renamed to path and given new
    // content.
    private suspend fun updateFile(fileId: String, path: String, data: ByteArray, modifiedAtMillis: Long?): DriveRemoteFile {
        val metadata = buildJsonObject {
            put("name", path)
            if (modifiedAtMillis != null) {
                put("modifiedTime", formatEpochMillisToRfc3339(modifiedAtMillis))
            }
        }.toString()
        val response = multipartUpload(
            url = "https://www.googleapis.com/upload/drive/v3/files/$fileId?uploadType=multipart&fields=id,name,modifiedTime,size",
            metadataJson = metadata,
            data = data,
            method = "PATCH",
        )
        return parseFile(response)
    }

    private suspend fun resumableUploadStreaming(
        path: String,
        sizeBytes: Long,
        existingFileId: String?,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ): DriveRemoteFile {
        val folderId = ensureRootFolder()
        // As in createFile and updateFile, only a new file gets the parents field.
        val metadata = if (existingFileId == null) {
            buildJsonObject {
                put("name", path)
                put("parents", kotlinx.serialization.json.JsonArray(listOf(JsonPrimitive(folderId))))
                if (modifiedAtMillis != null) {
                    put("modifiedTime", formatEpochMillisToRfc3339(modifiedAtMillis))
                }
            }.toString()
        } else {
            buildJsonObject {
                put("name", path)
                if (modifiedAtMillis != null) {
                    put("modifiedTime", formatEpochMillisToRfc3339(modifiedAtMillis))
                }
            }.toString()
        }
        val initUrl = if (existingFileId == null) {
            "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&fields=id,name,modifiedTime,size"
        } else {
            "https://www.googleapis.com/upload/drive/v3/files/$existingFileId?uploadType=resumable&fields=id,name,modifiedTime,size"
        }
        val initMethod = if (existingFileId == null) "POST" else "PATCH"
        // The init request carries metadata only; the X-Upload headers declare the media type and
        // total size of the chunks that follow.
        val initResponse = authorized.execute { token ->
            http.execute(
                method = initMethod,
                url = initUrl,
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "application/json; charset=UTF-8",
                    "X-Upload-Content-Type" to "application/octet-stream",
                    "X-Upload-Content-Length" to sizeBytes.toString(),
                ),
                body = metadata.encodeToByteArray(),
            )
        }
        if (!initResponse.isSuccess) {
            throw IllegalStateException("Google Drive resumable init failed (${initResponse.statusCode}): ${initResponse.bodyUtf8()}")
        }
        // The session URL comes from the Location header; without it there is nowhere to send the
        // chunks.
        val sessionUrl = initResponse.header("Location")
            ?: throw IllegalStateException("Google Drive resumable upload missing Location header (large-file sync requires response headers on this platform).")
        var offset = 0L
        // 8 MiB is 8,388,608 bytes, a multiple of 256 KiB, which Drive requires for every chunk
        // except the last.
        val chunkSize = 8 * 1024 * 1024
        var finalBody = ""
        while (offset < sizeBytes) {
            // For example, a 20 MiB file is read as chunks of 8, 8 and 4 MiB.
            val length = minOf(chunkSize.toLong(), sizeBytes - offset).toInt()
            val chunk = readRange(offset, length)
            // A reader that returns no bytes before all sizeBytes are sent ends the upload with an
            // error.
            if (chunk.isEmpty()) {
                throw IllegalStateException("Google Drive resumable upload source ended at $offset of $sizeBytes bytes")
            }
            val end = offset + chunk.size
            // These PUTs bypass the authorized wrapper and carry no Authorization header; the
            // session URL alone identifies the upload.
            val chunkResponse = http.execute(
                method = "PUT",
                url = sessionUrl,
                headers = mapOf(
                    "Content-Length" to chunk.size.toString(),
                    "Content-Range" to "bytes $offset-${end - 1}/$sizeBytes",
                    "Content-Type" to "application/octet-stream",
                ),
                body = chunk,
            )
            // Status 308 means the chunk was accepted and more bytes are expected, so it is not an
            // error.
            if (chunkResponse.statusCode != 308 && !chunkResponse.isSuccess) {
                throw IllegalStateException("Google Drive resumable chunk failed (${chunkResponse.statusCode}): ${chunkResponse.bodyUtf8()}")
            }
            // Each body overwrites the last, so only the final response, which holds the file
            // metadata, is parsed.
            finalBody = chunkResponse.bodyUtf8()
            // The offset advances by the bytes actually read, so a reader that returns a short
            // chunk is handled; the next range starts right after it.
            offset = end
        }
        return parseFile(finalBody)
    }

    // A missing name gives an empty path, and a missing time or size gives 0.
    private fun parseFile(bodyText: String): DriveRemoteFile {
        val item = json.decodeFromString<DriveFileJson>(bodyText)
        return DriveRemoteFile(
            id = item.id,
            path = item.name.orEmpty(),
            modifiedAtMillis = parseModifiedTime(item.modifiedTime),
            sizeBytes = item.size?.toLongOrNull() ?: 0L,
        )
    }

    private suspend fun multipartUpload(
        url: String,
        metadataJson: String,
        data: ByteArray,
        method: String = "POST",
    ): String {
        // The boundary includes the current epoch milliseconds, so it changes between calls.
        val boundary = "fenvovan_mp_boundary_${Clock.System.now().toEpochMilliseconds()}"
        val header = buildString {
            // The body is the metadata part, then the media part, then the closing delimiter, as
            // the multipart/related upload type expects.
            append("--").append(boundary).append("\r\n")
            append("Content-Type: application/json; charset=UTF-8\r\n\r\n")
            append(metadataJson).append("\r\n")
            append("--").append(boundary).append("\r\n")
            append("Content-Type: application/octet-stream\r\n\r\n")
        }.encodeToByteArray()
        val footer = "\r\n--$boundary--\r\n".encodeToByteArray()
        // One array is sized for all three pieces, and each piece is copied in at its running
        // offset.
        val body = ByteArray(header.size + data.size + footer.size)
        header.copyInto(body, 0)
        data.copyInto(body, header.size)
        footer.copyInto(body, header.size + data.size)
        return httpBytes(
            method = method,
            url = url,
            requestBody = body,
            contentType = "multipart/related; boundary=$boundary",
        ).decodeToString()
    }

    private suspend fun httpJson(method: String, url: String, allowEmptyBody: Boolean = false): String =
        httpBytes(method, url, allowEmptyBody = allowEmptyBody).decodeToString()

    private suspend fun httpBytes(
        method: String,
        url: String,
        requestBody: ByteArray? = null,
        contentType: String? = null,
        allowEmptyBody: Boolean = false,
    ): ByteArray {
        // Headers are built inside the lambda so each attempt uses the token passed to it.
        val response = authorized.execute { token ->
            val headers = buildMap<String, String> {
                put("Authorization", "Bearer $token")
                if (requestBody != null) {
                    // Content-Type is sent only with a body and falls back to
                    // application/octet-stream.
                    put("Content-Type", contentType ?: "application/octet-stream")
                }
            }
            http.execute(method, url, headers, requestBody)
        }
        if (!response.isSuccess) {
            // A blank error body is replaced by text such as HTTP 404, so the message is never
            // empty.
            val bodyText = response.bodyUtf8().ifBlank { "HTTP ${response.statusCode}" }
            throw IllegalStateException("Google Drive request failed (${response.statusCode}): $bodyText")
        }
        if (response.body.isEmpty() && !allowEmptyBody && method != "DELETE") {
            return ByteArray(0)
        }
        return response.body
    }

    private fun parseModifiedTime(value: String?): Long {
        // A null or blank time maps to 0 instead of failing the parse.
        if (value.isNullOrBlank()) return 0L
        return parseRfc3339ToEpochMillis(value)
    }

    companion object {
        /**
         * Used to find and create the root folder and to exclude folders from listings and
         * lookups.
         */
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
    }
}
