/*
 * Mirrors one OneDrive folder tree through Microsoft Graph HTTP calls. It finds or creates the
 * app's root folder under the drive root and caches its id, then lists, looks up, downloads,
 * uploads and deletes items beneath it by app-relative path or item id. Most calls go through
 * executeApi, which gets a bearer token from AuthorizedCloudRequests and sends the request over
 * the CloudHttpTransport. Uploads first make sure the root and every parent folder exist, then
 * send a single PUT up to 4 MiB or use a chunked upload session above that. Graph JSON replies are
 * decoded into drive items and mapped to OneDriveRemoteFile values with a resolved modification
 * time.
 */
package ua.fenvovan.mp.data.sync.onedrive

import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import ua.fenvovan.mp.common.port.readAllWindows
import ua.fenvovan.mp.data.sync.googledrive.AuthorizedCloudRequests
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpResponse
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport
import ua.fenvovan.mp.data.sync.googledrive.GoogleOAuthPkce
import ua.fenvovan.mp.data.sync.googledrive.formatEpochMillisToRfc3339
import ua.fenvovan.mp.data.sync.googledrive.parseRfc3339ToEpochMillis

/**
 * Thin Microsoft Graph client scoped to the FenvoVan MP root folder in OneDrive.
 */
class OneDriveFolderClient(
    accessTokenProvider: suspend () -> String,
    internal val http: CloudHttpTransport,
    onUnauthorized: suspend () -> Unit = {},
    private val rootFolderName: String = ROOT_FOLDER_NAME,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Wraps every authorized call so the token comes from accessTokenProvider and onUnauthorized
    // is passed along to the wrapper.
    private val authorized = AuthorizedCloudRequests(accessTokenProvider, onUnauthorized)

    // Id of the root folder, null until ensureRootFolder has resolved it once; every later call
    // reuses it until clearCachedRootFolder resets it.
    private var rootItemId: String? = null

    // Returns the cached id when present, otherwise looks the folder up by name under the drive
    // root and creates it only when no match with an id is found.
    suspend fun ensureRootFolder(): String {
        rootItemId?.let { return it }
        val existing = findChildUnderRoot(rootFolderName)
        if (existing?.id != null) {
            rootItemId = existing.id
            return existing.id
        }
        val id = createFolderUnderRoot(rootFolderName)
        rootItemId = id
        return id
    }

    // Forces the next ensureRootFolder call to query Graph again, for example after the remote
    // folder may have been removed or replaced.
    fun clearCachedRootFolder() {
        rootItemId = null
    }

    // Walks the whole tree under the root folder depth-first and returns files only, each with a
    // path relative to the root folder.
    suspend fun listAllFiles(): List<OneDriveRemoteFile> {
        val rootId = ensureRootFolder()
        val result = ArrayList<OneDriveRemoteFile>()
        collectFiles(rootId, "", result)
        return result
    }

    // The root folder is ensured first, but the lookup itself addresses the item by its full path
    // from the drive root, so the cached id is not used here.
    suspend fun findItemIdByPath(appRelativePath: String): String? {
        ensureRootFolder()
        val encoded = encodeDrivePath("$rootFolderName/$appRelativePath")
        val url = "https://graph.microsoft.com/v1.0/me/drive/root:/$encoded"
        val response = executeApi("GET", url)
        // A missing item is reported as null rather than an error; any other failed status throws.
        if (response.statusCode == 404) return null
        if (!response.isSuccess) {
            error("OneDrive metadata failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return json.decodeFromString<GraphDriveItem>(response.bodyUtf8()).id
    }

    // Loads the whole body into memory; downloadStreaming is the variant that hands the content
    // over chunk by chunk.
    suspend fun download(itemId: String): ByteArray {
        val url = "https://graph.microsoft.com/v1.0/me/drive/items/$itemId/content"
        val response = executeApi("GET", url)
        if (!response.isSuccess) {
            error("OneDrive download failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return response.body
    }

    // Each chunk is handed to writeWindow with the number of bytes already written as its offset,
    // and the total is returned. For example, chunks of 100 and 50 bytes give writeWindow(0, ...),
    // then writeWindow(100, ...), and a result of 150.
    suspend fun downloadStreaming(itemId: String, writeWindow: suspend (Long, ByteArray) -> Unit): Long {
        // Mutable counter shared with the chunk callback, so the offset survives across callback
        // invocations.
        val written = Ref.LongRef()
        val response = authorized.execute { token ->
            http.executeStreaming(
                method = "GET",
                url = "https://graph.microsoft.com/v1.0/me/drive/items/$itemId/content",
                headers = mapOf("Authorization" to "Bearer $token"),
                onBodyChunk = { chunk: ByteArray ->
                    writeWindow(written.element, chunk)
                    written.element += chunk.size.toLong()
                },
            )
        }
        if (!response.isSuccess) {
            error("OneDrive download failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return written.element
    }

    // Adapts an in-memory array to the readRange callback, so both upload paths share one
    // implementation.
    suspend fun upload(
        appRelativePath: String,
        data: ByteArray,
        modifiedAtMillis: Long? = null,
    ): OneDriveRemoteFile {
        return uploadStreaming(appRelativePath, data.size.toLong(), modifiedAtMillis) { start, buffer ->
            val available = (data.size - start).coerceAtLeast(0L)
            // Here buffer is the requested length. With 10 bytes of data, start 8 and buffer 5,
            // available is 2 and count is 2, so bytes 8 and 9 are returned; a start at or past the
            // end yields an empty array.
            val count = available.coerceAtMost(buffer.toLong()).toInt()
            if (count <= 0) byteArrayOf() else data.copyOfRange(start.toInt(), start.toInt() + count)
        }
    }

    // readRange(offset, length) must return the bytes at that offset; the session path treats an
    // empty result before sizeBytes as a truncated source.
    suspend fun uploadStreaming(
        appRelativePath: String,
        sizeBytes: Long,
        modifiedAtMillis: Long? = null,
        readRange: suspend (Long, Int) -> ByteArray,
    ): OneDriveRemoteFile {
        ensureRootFolder()
        ensureParentFolders(appRelativePath)
        // Exactly 4194304 bytes still goes through the simple upload; only larger sizes use a
        // session.
        if (sizeBytes > SIMPLE_UPLOAD_MAX_BYTES) {
            return uploadSessionStreaming(appRelativePath, sizeBytes, modifiedAtMillis, readRange)
        }
        // Small files are gathered into a single array with readAllWindows and passed to
        // simpleUpload as the file's bytes.
        val data = readAllWindows(sizeBytes, readRange)
        return simpleUpload(appRelativePath, data, modifiedAtMillis)
    }

    // PUTs the whole content by path, then optionally sets the modification time with a separate
    // PATCH.
    private suspend fun simpleUpload(
        appRelativePath: String,
        data: ByteArray,
        modifiedAtMillis: Long?,
    ): OneDriveRemoteFile {
        val encoded = encodeDrivePath("$rootFolderName/$appRelativePath")
        val url = "https://graph.microsoft.com/v1.0/me/drive/root:/$encoded:/content"
        val response = executeApi("PUT", url, data, "application/octet-stream")
        if (!response.isSuccess) {
            error("OneDrive upload failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        val created = toRemoteFile(appRelativePath, data.size.toLong(), response.bodyUtf8())
        if (modifiedAtMillis == null) return created
        val patched = patchFileSystemInfo(created.id, appRelativePath, data.size.toLong(), modifiedAtMillis)
        // If the PATCH fails, the remote item keeps the server's time, but the returned value
        // still carries the requested modifiedAtMillis.
        return patched ?: created.copy(modifiedAtMillis = modifiedAtMillis)
    }

    // Creates an upload session for the path, then PUTs consecutive chunks of SESSION_CHUNK_BYTES
    // to the returned uploadUrl until sizeBytes have been sent.
    private suspend fun uploadSessionStreaming(
        appRelativePath: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (Long, Int) -> ByteArray,
    ): OneDriveRemoteFile {
        val encoded = encodeDrivePath("$rootFolderName/$appRelativePath")
        val sessionBody = buildJsonObject {
            putJsonObject("item") {
                put("@microsoft.graph.conflictBehavior", "replace")
                // The item name is the last path segment; the parent location comes from the
                // encoded path in the URL, and "replace" overwrites an existing file.
                put("name", appRelativePath.substringAfterLast('/'))
                if (modifiedAtMillis != null) {
                    putJsonObject("fileSystemInfo") {
                        // The modification time travels with the session request, so this path
                        // needs no follow-up PATCH.
                        put("lastModifiedDateTime", formatEpochMillisToRfc3339(modifiedAtMillis))
                    }
                }
            }
        }.toString()

        val createResponse = executeApi(
            method = "POST",
            url = "https://graph.microsoft.com/v1.0/me/drive/root:/$encoded:/createUploadSession",
            body = sessionBody.encodeToByteArray(),
            contentType = "application/json",
        )
        if (!createResponse.isSuccess) {
            error("OneDrive upload session failed (${createResponse.statusCode}): ${createResponse.bodyUtf8()}")
        }
        val session = json.decodeFromString<GraphUploadSession>(createResponse.bodyUtf8())
        // Without uploadUrl the session cannot be used, so the upload fails before any chunk is
        // read.
        val uploadUrl = session.uploadUrl ?: error("OneDrive upload session missing uploadUrl")

        var offset = 0L
        val chunkSize = SESSION_CHUNK_BYTES
        // Holds the reply to the most recent chunk; only the reply to the final chunk is parsed
        // into the result.
        var finalBody = ""
        while (offset < sizeBytes) {
            // The last chunk is shorter. For example, 20 MiB is sent as two full chunks and a shorter one.
            val length = min(chunkSize.toLong(), sizeBytes - offset).toInt()
            val chunk = readRange(offset, length)
            // An empty read before sizeBytes is reached fails the upload.
            if (chunk.isEmpty()) error("OneDrive upload source ended at $offset of $sizeBytes bytes")
            // The range is inclusive. A first full chunk sends "bytes 0-8191999/<sizeBytes>".
            val rangeEnd = offset + chunk.size - 1
            // Chunks go to the session URL through the raw transport, without the Authorization
            // header that executeApi adds.
            val response = http.execute(
                method = "PUT",
                url = uploadUrl,
                headers = mapOf(
                    "Content-Length" to chunk.size.toString(),
                    "Content-Range" to "bytes $offset-$rangeEnd/$sizeBytes",
                    "Content-Type" to "application/octet-stream",
                ),
                body = chunk,
            )
            // Intermediate chunks are accepted with 202; any other status outside the success
            // range aborts the upload.
            if (response.statusCode != 202 && !response.isSuccess) {
                error("OneDrive session chunk failed (${response.statusCode}): ${response.bodyUtf8()}")
            }
            finalBody = response.bodyUtf8()
            // The offset advances by the bytes actually read, so a short read is followed by a
            // smaller next range rather than a gap. For 20 MiB the offsets run 0, 8192000 and
            // 16384000, and the last chunk is 4587520 bytes.
            offset += chunk.size
        }
        return toRemoteFile(appRelativePath, sizeBytes, finalBody)
    }

    // Sets only fileSystemInfo.lastModifiedDateTime on the item and returns null on any failed
    // status instead of throwing.
    private suspend fun patchFileSystemInfo(
        itemId: String,
        appRelativePath: String,
        sizeBytes: Long,
        modifiedAtMillis: Long,
    ): OneDriveRemoteFile? {
        val body = buildJsonObject {
            putJsonObject("fileSystemInfo") {
                put("lastModifiedDateTime", formatEpochMillisToRfc3339(modifiedAtMillis))
            }
        }.toString()
        val response = executeApi(
            method = "PATCH",
            url = "https://graph.microsoft.com/v1.0/me/drive/items/$itemId",
            body = body.encodeToByteArray(),
            contentType = "application/json",
        )
        if (!response.isSuccess) return null
        return toRemoteFile(appRelativePath, sizeBytes, response.bodyUtf8())
    }

    // Maps a Graph item reply to OneDriveRemoteFile, keeping the caller's path and using
    // fallbackSize when the reply has no size.
    private fun toRemoteFile(
        appRelativePath: String,
        fallbackSize: Long,
        body: String,
    ): OneDriveRemoteFile {
        val item = json.decodeFromString<GraphDriveItem>(body)
        return OneDriveRemoteFile(
            id = item.id,
            path = appRelativePath,
            modifiedAtMillis = resolveModifiedAtMillis(item),
            sizeBytes = item.size ?: fallbackSize,
        )
    }

    // Prefers the file-system time when it is non-blank and parses to a positive value; otherwise
    // it parses the item's own lastModifiedDateTime.
    private fun resolveModifiedAtMillis(item: GraphDriveItem): Long {
        val fromFileSystem = item.fileSystemInfo?.lastModifiedDateTime
            ?.takeIf { it.isNotBlank() }
            ?.let(::parseRfc3339ToEpochMillis)
        if (fromFileSystem != null && fromFileSystem > 0L) return fromFileSystem
        return parseRfc3339ToEpochMillis(item.lastModifiedDateTime ?: "")
    }

    // Deletes by item id; a 404 is treated as already deleted, so repeated deletes do not throw.
    suspend fun delete(itemId: String) {
        val response = executeApi(
            method = "DELETE",
            url = "https://graph.microsoft.com/v1.0/me/drive/items/$itemId",
        )
        if (!response.isSuccess && response.statusCode != 404) {
            error("OneDrive delete failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
    }

    // Pages through the children of itemId by following nextLink and recurses into each subfolder
    // with the extended prefix. For example, folder "a" holding "b.txt" yields the path "a/b.txt".
    private suspend fun collectFiles(
        itemId: String,
        relativePrefix: String,
        into: MutableList<OneDriveRemoteFile>,
    ) {
        // $select limits each child to the fields that the mapping and the folder/file checks
        // read.
        var nextUrl: String? = "https://graph.microsoft.com/v1.0/me/drive/items/$itemId/children?\$select=id,name,size,lastModifiedDateTime,fileSystemInfo,folder,file"
        while (nextUrl != null) {
            val response = executeApi("GET", nextUrl)
            if (!response.isSuccess) {
                error("OneDrive list failed (${response.statusCode}): ${response.bodyUtf8()}")
            }
            val page = json.decodeFromString<GraphChildrenResponse>(response.bodyUtf8())
            for (item in page.value) {
                // Children without a usable name are skipped, since no path can be built for them.
                val name = item.name?.takeIf { it.isNotBlank() } ?: continue
                val relative = if (relativePrefix.isEmpty()) name else "$relativePrefix/$name"
                when {
                    // Items that are neither folder nor file are ignored, and a file without a
                    // size is listed as 0 bytes.
                    item.folder != null -> collectFiles(item.id, relative, into)
                    item.file != null -> into += OneDriveRemoteFile(
                        id = item.id,
                        path = relative,
                        modifiedAtMillis = resolveModifiedAtMillis(item),
                        sizeBytes = item.size ?: 0L,
                    )
                }
            }
            nextUrl = page.nextLink
        }
    }

    // Creates each missing folder along the path below the root. For "x/y/z.bin" it walks "x" then
    // "y" and leaves the last segment, the file name, to the upload.
    private suspend fun ensureParentFolders(appRelativePath: String) {
        val parts = appRelativePath.trim('/').split('/').dropLast(1)
        if (parts.isEmpty()) return
        var parentId = ensureRootFolder()
        var relative = ""
        for (part in parts) {
            relative = if (relative.isEmpty()) part else "$relative/$part"
            val existing = findChild(parentId, part)
            parentId = when {
                existing?.folder != null -> existing.id
                // A file that holds a needed folder name stops the upload instead of being
                // overwritten.
                existing != null -> error("OneDrive path conflict (file where folder expected): $relative")
                else -> createFolder(parentId, part)
            }
        }
    }

    // Tries a server-side name filter first and, when that request fails or returns no folder with
    // the exact name, falls back to paging through every root child.
    private suspend fun findChildUnderRoot(name: String): GraphDriveItem? {
        val filter = escapeOData(name)
        val url = "https://graph.microsoft.com/v1.0/me/drive/root/children?\$filter=" +
            GoogleOAuthPkce.urlEncode("name eq '$filter'")
        val response = executeApi("GET", url)
        if (response.isSuccess) {
            val page = json.decodeFromString<GraphChildrenResponse>(response.bodyUtf8())
            // The filter result is rechecked for an exact name match and for being a folder.
            return page.value.firstOrNull { it.name == name && it.folder != null }
                ?: findChild("root", name, useRootChildren = true)
        }
        return findChild("root", name, useRootChildren = true)
    }

    // Returns the first child whose name equals name exactly across all pages, whether folder or
    // file, or null once the pages run out.
    private suspend fun findChild(
        parentId: String,
        name: String,
        useRootChildren: Boolean = false,
    ): GraphDriveItem? {
        val base = if (useRootChildren || parentId == "root") {
            "https://graph.microsoft.com/v1.0/me/drive/root/children"
        } else {
            "https://graph.microsoft.com/v1.0/me/drive/items/$parentId/children"
        }
        var nextUrl: String? = "$base?\$select=id,name,folder,file"
        while (nextUrl != null) {
            val response = executeApi("GET", nextUrl)
            if (!response.isSuccess) {
                error("OneDrive children failed (${response.statusCode}): ${response.bodyUtf8()}")
            }
            val page = json.decodeFromString<GraphChildrenResponse>(response.bodyUtf8())
            page.value.firstOrNull { it.name == name }?.let { return it }
            nextUrl = page.nextLink
        }
        return null
    }

    private suspend fun createFolderUnderRoot(name: String): String = createFolder("root", name)

    // Creates a folder with conflictBehavior "fail", so an existing name yields 409 instead of a
    // renamed duplicate.
    private suspend fun createFolder(parentId: String, name: String): String {
        val url = if (parentId == "root") {
            "https://graph.microsoft.com/v1.0/me/drive/root/children"
        } else {
            "https://graph.microsoft.com/v1.0/me/drive/items/$parentId/children"
        }
        val body = buildJsonObject {
            put("name", name)
            putJsonObject("folder") {}
            put("@microsoft.graph.conflictBehavior", "fail")
        }.toString()
        val response = executeApi(
            method = "POST",
            url = url,
            body = body.encodeToByteArray(),
            contentType = "application/json",
        )
        // On 409 the existing child with that name is looked up and its id reused.
        if (response.statusCode == 409) {
            return findChild(parentId, name, parentId == "root")?.id
                ?: error("OneDrive folder conflict but child missing: $name")
        }
        if (!response.isSuccess) {
            error("OneDrive create folder failed (${response.statusCode}): ${response.bodyUtf8()}")
        }
        return json.decodeFromString<GraphDriveItem>(response.bodyUtf8()).id
    }

    // Encodes each segment separately and rejoins them with "/", so separators stay literal in the
    // Graph path syntax; leading and trailing slashes are trimmed first.
    private fun encodeDrivePath(path: String): String =
        path.trim('/').split('/').joinToString("/") { part ->
            GoogleOAuthPkce.urlEncode(part)
        }

    // Doubles single quotes for an OData string literal. For example, "it's" becomes "it''s".
    private fun escapeOData(value: String): String = value.replace("'", "''")

    // Adds the bearer token on every call, and Content-Type only when a body is sent.
    private suspend fun executeApi(
        method: String,
        url: String,
        body: ByteArray? = null,
        contentType: String? = null,
    ): CloudHttpResponse =
        authorized.execute { token ->
            val headers = mutableMapOf("Authorization" to "Bearer $token")
            if (body != null) {
                headers["Content-Type"] = contentType ?: "application/octet-stream"
            }
            http.execute(method, url, headers, body)
        }

    private companion object {
        const val ROOT_FOLDER_NAME = "FenvoVan MP"
        /**
         * 4 MiB, that is 4194304 bytes, is the largest size sent as one PUT.
         */
        const val SIMPLE_UPLOAD_MAX_BYTES = 4L * 1024L * 1024L
        /**
         * 25 x 320 KiB is 8192000 bytes per session chunk, a multiple of 320 KiB.
         */
        const val SESSION_CHUNK_BYTES = 25 * 320 * 1024
    }
}
