/*
 * Wraps the Dropbox HTTP API so callers can list, look up, download, upload and delete files kept
 * under one root folder, addressed by paths relative to that root. Every request runs inside
 * AuthorizedCloudRequests.execute, whose closure receives the active token and sends the call over
 * CloudHttpTransport. Metadata calls go to the API host with JSON in the body, while content calls
 * go to the content host with their arguments in the Dropbox-API-Arg header. Listing, lookup and
 * upload first call ensureRootFolder, whose success is cached in rootReady until
 * clearCachedRootFolder resets it. Unsuccessful responses throw through error(), except a 409
 * where the caller allows it.
 */
package ua.fenvovan.mp.data.sync.dropbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import ua.fenvovan.mp.common.port.readAllWindows
import ua.fenvovan.mp.data.sync.googledrive.AuthorizedCloudRequests
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpResponse
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport
import ua.fenvovan.mp.data.sync.googledrive.formatEpochMillisToRfc3339
import ua.fenvovan.mp.data.sync.googledrive.parseRfc3339ToEpochMillis

/** Заменяет символы с кодом от 127 и выше на последовательности вида \uXXXX для заголовка Dropbox-API-Arg. */
fun encodeDropboxApiArgHeader(json: String): String =
    buildString(json.length) {
        // Iterates UTF-16 chars, so a character outside the basic plane is written as two escapes,
        // one per surrogate.
        for (ch in json) {
            val code = ch.code
            if (code >= 127) {
                append("\\u")
                append(code.toString(16).padStart(4, '0'))
            } else {
                append(ch)
            }
        }
    }

/**
 * REST client for Dropbox paths under a configurable root folder (default "/FenvoVan MP").
 */
class DropboxFolderClient(
    accessTokenProvider: suspend () -> String,
    internal val http: CloudHttpTransport,
    onUnauthorized: suspend () -> Unit = {},
    private val rootFolderName: String = "FenvoVan MP",
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Holds the token provider and the unauthorized callback, and runs every request below with
    // the current token.
    private val authorized = AuthorizedCloudRequests(accessTokenProvider, onUnauthorized)

    // Set only after the root folder has been found or created, so later calls skip the metadata
    // request. It stays false if that step throws.
    private var rootReady: Boolean = false

    private val rootPath: String get() = "/$rootFolderName"

    // Checks the folder only once per client until the cache is cleared. A 409 from creation is
    // tolerated, so a folder created concurrently does not fail this call.
    suspend fun ensureRootFolder() {
        if (rootReady) return
        if (!folderExists(rootPath)) {
            createFolder(rootPath)
        }
        rootReady = true
    }

    // The next ensureRootFolder call then queries Dropbox again, for example after the root folder
    // was removed remotely.
    fun clearCachedRootFolder() {
        rootReady = false
    }

    // Collects every file under the root, at any depth, across all result pages. The first request
    // is list_folder, and each later page comes from list_folder/continue with the previous
    // cursor.
    suspend fun listAllFiles(): List<DropboxRemoteFile> {
        ensureRootFolder()
        val files = mutableListOf<DropboxRemoteFile>()
        var cursor: String? = null
        while (true) {
            val body =
                if (cursor == null) {
                    httpJson(
                        method = "POST",
                        url = "$API/files/list_folder",
                        requestJson = buildJsonObject {
                            put("path", rootPath)
                            put("recursive", true)
                            put("include_deleted", false)
                            put("include_mounted_folders", false)
                        }.toString(),
                    )
                } else {
                    httpJson(
                        method = "POST",
                        url = "$API/files/list_folder/continue",
                        requestJson = buildJsonObject { put("cursor", cursor) }.toString(),
                    )
                }
            val page = json.decodeFromString(DropboxListFolderResponse.serializer(), body)
            for (entry in page.entries) {
                // Folders, and any other tag, are skipped, so only files are returned.
                if (entry.tag != "file") continue
                // Prefers the display path, which keeps the original case, over the lowercased
                // one. An entry with neither path is dropped.
                val absolute = entry.pathDisplay ?: entry.pathLower ?: continue
                // Entries that resolve to the root itself or to a path outside it yield null and
                // are skipped.
                val relative = toAppRelativePath(absolute) ?: continue
                val modified = parseClientOrServerModified(entry.clientModified, entry.serverModified)
                // The relative path is the key callers use, and the absolute path is kept for
                // download and delete. A missing size becomes 0.
                files +=
                    DropboxRemoteFile(
                        path = relative,
                        absolutePath = absolute,
                        modifiedAtMillis = modified,
                        sizeBytes = entry.size ?: 0L,
                    )
            }
            cursor = page.cursor
            // Stops on the last page, and also if Dropbox reports more pages but gives no usable
            // cursor, which would otherwise loop forever.
            if (!page.hasMore) break
            if (cursor.isNullOrBlank()) break
        }
        return files
    }

    // Returns the absolute path only when a file exists there. A missing path (409) or a folder at
    // that path gives null.
    suspend fun findAbsolutePath(appRelativePath: String): String? {
        ensureRootFolder()
        val absolute = toAbsolutePath(appRelativePath)
        return absolute.takeIf { fileExists(it) }
    }

    // Buffers the whole file in memory. The path is absolute, as returned by listAllFiles or
    // findAbsolutePath, and the body is empty because the arguments travel in the header.
    suspend fun download(absolutePath: String): ByteArray {
        val apiArg = buildJsonObject { put("path", absolutePath) }.toString()
        return httpBytes(
            method = "POST",
            url = "$CONTENT/files/download",
            requestBody = ByteArray(0),
            contentType = "application/octet-stream",
            dropboxApiArg = apiArg,
        )
    }

    // Returns the total byte count. Each chunk is handed to writeWindow at the running offset, so
    // chunks of 3 and 5 bytes land at 0 and 3 and the call returns 8.
    suspend fun downloadStreaming(
        absolutePath: String,
        writeWindow: suspend (offset: Long, data: ByteArray) -> Unit,
    ): Long {
        val apiArg = buildJsonObject { put("path", absolutePath) }.toString()
        var offset = 0L
        val response =
            authorized.execute { activeToken ->
                http.executeStreaming(
                    method = "POST",
                    url = "$CONTENT/files/download",
                    headers =
                        mapOf(
                            "Authorization" to "Bearer $activeToken",
                            "Dropbox-API-Arg" to encodeDropboxApiArgHeader(apiArg),
                        ),
                    body = ByteArray(0),
                    onBodyChunk = { data ->
                        writeWindow(offset, data)
                        offset += data.size
                    },
                )
            }
        // The status is checked only after the streaming call has returned.
        if (!response.isSuccess) {
            error("Dropbox download failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return offset
    }

    // Adapts an in-memory array to the ranged reader, so small and large payloads share the
    // streaming path.
    suspend fun upload(
        appRelativePath: String,
        data: ByteArray,
        modifiedAtMillis: Long? = null,
    ): DropboxRemoteFile =
        uploadStreaming(appRelativePath, data.size.toLong(), modifiedAtMillis) { offset, length ->
            data.copyOfRange(offset.toInt(), offset.toInt() + length)
        }

    // readRange must return the bytes at the given offset. Files up to and including 8 MiB are
    // read fully and sent in one request, while larger ones are read chunk by chunk.
    suspend fun uploadStreaming(
        appRelativePath: String,
        sizeBytes: Long,
        modifiedAtMillis: Long? = null,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ): DropboxRemoteFile {
        ensureRootFolder()
        val absolute = toAbsolutePath(appRelativePath)
        // Creates the missing folders between the root and the file first, since the upload
        // request targets the full path.
        ensureParentFolders(absolute)
        // Files above 8 MiB go through an upload session.
        if (sizeBytes > 8L * 1024 * 1024) {
            return uploadSessionStreaming(
                appRelativePath = appRelativePath,
                absolute = absolute,
                sizeBytes = sizeBytes,
                modifiedAtMillis = modifiedAtMillis,
                readRange = readRange,
            )
        }
        val data = readAllWindows(sizeBytes, readRange)
        return simpleUpload(
            appRelativePath = appRelativePath,
            absolute = absolute,
            data = data,
            modifiedAtMillis = modifiedAtMillis,
        )
    }

    // Writes the file in one request, replacing any existing file at that path and never renaming
    // on conflict.
    private suspend fun simpleUpload(
        appRelativePath: String,
        absolute: String,
        data: ByteArray,
        modifiedAtMillis: Long?,
    ): DropboxRemoteFile {
        val apiArg =
            buildJsonObject {
                put("path", absolute)
                put("mode", "overwrite")
                put("autorename", false)
                put("mute", true)
                modifiedAtMillis?.let {
                    // Drops the milliseconds, so the timestamp has whole seconds only. For
                    // example, 12345 ms becomes 12000 ms.
                    put("client_modified", formatEpochMillisToRfc3339(it / 1000 * 1000, trimZeroMillis = true))
                }
            }.toString()
        val responseBody =
            httpBytes(
                method = "POST",
                url = "$CONTENT/files/upload",
                requestBody = data,
                contentType = "application/octet-stream",
                dropboxApiArg = apiArg,
            ).decodeToString()
        // Metadata returned by Dropbox wins, and the local byte count is used only when the
        // response has no size.
        return responseBody.toRemoteFile(
            appRelativePath = appRelativePath,
            absolutePath = absolute,
            fallbackSize = data.size.toLong(),
        )
    }

    // The session uses 8 MiB chunks. With 20 MiB, start sends bytes 0–8 MiB, append sends 8–16 MiB
    // at offset 8 MiB, and finish sends the last 4 MiB at offset 16 MiB and commits the file.
    private suspend fun uploadSessionStreaming(
        appRelativePath: String,
        absolute: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ): DropboxRemoteFile {
        val chunkSize = 8 * 1024 * 1024
        // This method is entered only for sizes above 8 MiB, so the first read is always a full
        // chunk request.
        val firstChunk = readRange(0L, minOf(chunkSize.toLong(), sizeBytes).toInt())
        val sessionStartArg = buildJsonObject { put("close", false) }.toString()
        val startBody =
            httpBytes(
                method = "POST",
                url = "$CONTENT/files/upload_session/start",
                requestBody = firstChunk,
                contentType = "application/octet-stream",
                dropboxApiArg = sessionStartArg,
            ).decodeToString()
        // Without a session id, no later append or finish can refer to this session, so the upload
        // stops here.
        val sessionId =
            json.decodeFromString(DropboxUploadSessionStart.serializer(), startBody).sessionId
                ?: error("Dropbox upload session missing session_id")

        // The offset counts bytes actually received, not bytes requested, and each cursor sends it
        // so Dropbox can check the sequence.
        var offset = firstChunk.size.toLong()
        while (offset < sizeBytes) {
            val want = minOf(chunkSize.toLong(), sizeBytes - offset).toInt()
            val chunk = readRange(offset, want)
            // An empty read fails the upload instead of spinning forever on the same offset.
            if (chunk.isEmpty()) error("Dropbox upload read returned no data at offset $offset of $sizeBytes")
            // The final chunk carries the commit, which saves one request compared with appending
            // and then finishing empty.
            val isLast = (sizeBytes - offset) <= chunkSize
            if (isLast) {
                val finishArg =
                    buildJsonObject {
                        putJsonObject("cursor") {
                            put("session_id", sessionId)
                            // Must equal the bytes Dropbox already holds for this session, or the
                            // finish request is rejected.
                            put("offset", offset)
                        }
                        put("close", true)
                        putJsonObject("commit") {
                            put("path", absolute)
                            put("mode", "overwrite")
                            put("autorename", false)
                            put("mute", true)
                            modifiedAtMillis?.let {
                                put("client_modified", formatEpochMillisToRfc3339(it / 1000 * 1000, trimZeroMillis = true))
                            }
                        }
                    }.toString()
                val finishBody =
                    httpBytes(
                        method = "POST",
                        url = "$CONTENT/files/upload_session/finish",
                        requestBody = chunk,
                        contentType = "application/octet-stream",
                        dropboxApiArg = finishArg,
                    ).decodeToString()
                return finishBody.toRemoteFile(
                    appRelativePath = appRelativePath,
                    absolutePath = absolute,
                    fallbackSize = sizeBytes,
                )
            }

            // Chunks that are not the last are appended without closing the session.
            val appendArg =
                buildJsonObject {
                    putJsonObject("cursor") {
                        put("session_id", sessionId)
                        put("offset", offset)
                    }
                    put("close", false)
                }.toString()
            httpBytes(
                method = "POST",
                url = "$CONTENT/files/upload_session/append_v2",
                requestBody = chunk,
                contentType = "application/octet-stream",
                dropboxApiArg = appendArg,
            )
            // Advances by the real chunk length, so a short read is followed by a request for the
            // remaining bytes.
            offset += chunk.size
        }

        // Reached only if reads return more than requested. The session is then committed with an
        // empty body at the offset Dropbox
        // already holds.
        val finishArg =
            buildJsonObject {
                putJsonObject("cursor") {
                    put("session_id", sessionId)
                    put("offset", offset)
                }
                put("close", true)
                putJsonObject("commit") {
                    put("path", absolute)
                    put("mode", "overwrite")
                    put("autorename", false)
                    put("mute", true)
                    modifiedAtMillis?.let {
                        put("client_modified", formatEpochMillisToRfc3339(it / 1000 * 1000, trimZeroMillis = true))
                    }
                }
            }.toString()
        val finishBody =
            httpBytes(
                method = "POST",
                url = "$CONTENT/files/upload_session/finish",
                requestBody = ByteArray(0),
                contentType = "application/octet-stream",
                dropboxApiArg = finishArg,
            ).decodeToString()
        return finishBody.toRemoteFile(
            appRelativePath = appRelativePath,
            absolutePath = absolute,
            fallbackSize = sizeBytes,
        )
    }

    // Parses the upload response metadata. The caller's relative path is kept as given, and the
    // absolute path uses the server's display form when present.
    private fun String.toRemoteFile(
        appRelativePath: String,
        absolutePath: String,
        fallbackSize: Long,
    ): DropboxRemoteFile {
        val entry = json.decodeFromString(DropboxMetadataJson.serializer(), this)
        val pathDisplay = entry.pathDisplay ?: absolutePath
        val modified = parseClientOrServerModified(entry.clientModified, entry.serverModified)
        return DropboxRemoteFile(
            path = appRelativePath,
            absolutePath = pathDisplay,
            modifiedAtMillis = modified,
            sizeBytes = entry.size ?: fallbackSize,
        )
    }

    // Takes an absolute path. Any 409 endpoint error returns quietly instead of throwing, so
    // deleting an entry that is already gone does not fail.
    suspend fun delete(absolutePath: String) {
        httpJson(
            method = "POST",
            url = "$API/files/delete_v2",
            requestJson = buildJsonObject { put("path", absolutePath) }.toString(),
            allowConflict = true,
        )
    }

    // Sends one metadata request per folder level below the root, plus a create request for each
    // missing level.
    private suspend fun ensureParentFolders(absoluteFilePath: String) {
        // "/FenvoVan MP/a/b/f.txt" gives ["FenvoVan MP", "a", "b"]. The loop then creates "/FenvoVan
        // MP/a" and "/FenvoVan MP/a/b" in order, parents before children.
        val parts = absoluteFilePath.trim('/').split('/').dropLast(1)
        // A file directly in the filesystem root has no parent folders to create.
        if (parts.isEmpty()) return
        var current = ""
        for (part in parts) {
            current = "$current/$part"
            // The root folder itself is handled by ensureRootFolder().
            if (current == rootPath) continue
            if (!folderExists(current)) {
                createFolder(current)
            }
        }
    }

    // A 409 means nothing is at that path. If a file sits there instead, this returns false, and
    // the following create hits a 409 that createFolder tolerates.
    private suspend fun folderExists(path: String): Boolean {
        val response = executeApi(
            method = "POST",
            url = "$API/files/get_metadata",
            requestJson = buildJsonObject { put("path", path) }.toString(),
        )
        if (response.statusCode == 409) return false
        if (!response.isSuccess) {
            error("Dropbox metadata request failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        val meta = json.decodeFromString(DropboxMetadataJson.serializer(), response.bodyUtf8())
        // Only a folder entry counts. A file with the same name does not.
        return meta.tag == "folder"
    }

    // Mirrors folderExists but accepts only file entries.
    private suspend fun fileExists(path: String): Boolean {
        val response = executeApi(
            method = "POST",
            url = "$API/files/get_metadata",
            requestJson = buildJsonObject { put("path", path) }.toString(),
        )
        if (response.statusCode == 409) return false
        if (!response.isSuccess) {
            error("Dropbox metadata request failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        val meta = json.decodeFromString(DropboxMetadataJson.serializer(), response.bodyUtf8())
        return meta.tag == "file"
    }

    // autorename is false, so an existing folder is not duplicated under a new name. The resulting
    // 409 is swallowed.
    private suspend fun createFolder(path: String) {
        httpJson(
            method = "POST",
            url = "$API/files/create_folder_v2",
            requestJson =
                buildJsonObject {
                    put("path", path)
                    put("autorename", false)
                }.toString(),
            allowConflict = true,
        )
    }

    private fun toAbsolutePath(appRelativePath: String): String {
        // "  /notes/a.txt" becomes "/FenvoVan MP/notes/a.txt". A blank or "/" path maps to the root
        // itself.
        val normalized = appRelativePath.trim().trimStart('/')
        return if (normalized.isEmpty()) rootPath else "$rootPath/$normalized"
    }

    // Returns null for the root folder and for paths outside it. A trailing slash is removed
    // before comparing.
    private fun toAppRelativePath(absolutePath: String): String? {
        val normalized = absolutePath.trimEnd('/')
        if (normalized == rootPath) return null
        val prefix = "$rootPath/"
        // The case-insensitive check lets entries that only carry the lowercased path still match.
        // For example, "/fenvovan mp/x.db" becomes "x.db".
        if (!normalized.startsWith(prefix) &&
            !normalized.lowercase().startsWith(prefix.lowercase())
        ) {
            return null
        }
        return normalized.substring(prefix.length).trimStart('/')
    }

    // Prefers the client-supplied time when it parses to a positive value, then the server time,
    // then 0 when neither is present.
    private fun parseClientOrServerModified(
        clientModified: String?,
        serverModified: String?,
    ): Long {
        val client = clientModified?.takeIf { it.isNotBlank() }?.let(::parseRfc3339ToEpochMillis)
        if (client != null && client > 0L) return client
        if (serverModified.isNullOrBlank()) return 0L
        return parseRfc3339ToEpochMillis(serverModified)
    }

    // Returns the raw body text. With allowConflict, a 409 body is returned as if it succeeded, so
    // callers must not parse it as a normal result.
    private suspend fun httpJson(
        method: String,
        url: String,
        requestJson: String,
        allowConflict: Boolean = false,
    ): String {
        val response = executeApi(method, url, requestJson)
        if (allowConflict && response.statusCode == 409) {
            return response.bodyUtf8()
        }
        if (!response.isSuccess) {
            error("Dropbox request failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return response.bodyUtf8()
    }

    // Returns the response without checking its status, so each caller decides which codes count
    // as failure.
    private suspend fun executeApi(
        method: String,
        url: String,
        requestJson: String,
    ): CloudHttpResponse =
        authorized.execute { activeToken ->
            http.execute(
                method = method,
                url = url,
                headers =
                    mapOf(
                        "Authorization" to "Bearer $activeToken",
                        "Content-Type" to "application/json",
                    ),
                body = requestJson.encodeToByteArray(),
            )
        }

    // Any non-success status, including 409, throws. The arguments are JSON escaped to ASCII for
    // the header.
    private suspend fun httpBytes(
        method: String,
        url: String,
        requestBody: ByteArray,
        contentType: String,
        dropboxApiArg: String,
    ): ByteArray {
        val response =
            authorized.execute { activeToken ->
                http.execute(
                    method = method,
                    url = url,
                    headers =
                        mapOf(
                            "Authorization" to "Bearer $activeToken",
                            "Content-Type" to contentType,
                            "Dropbox-API-Arg" to encodeDropboxApiArgHeader(dropboxApiArg),
                        ),
                    body = requestBody,
                )
            }
        if (!response.isSuccess) {
            error("Dropbox content request failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return response.body
    }

    // API serves metadata, listing, folder and delete calls. CONTENT serves file upload and
    // download.
    companion object {
        private const val API = "https://api.dropboxapi.com/2"
        private const val CONTENT = "https://content.dropboxapi.com/2"
    }
}
