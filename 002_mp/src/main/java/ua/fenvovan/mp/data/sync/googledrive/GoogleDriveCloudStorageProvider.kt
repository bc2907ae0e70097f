/*
 * Adapts a Google Drive folder client to the app's CloudStorageProvider port, holding connection
 * state in a StateFlow and the access token in memory. connect authorizes interactively, caches
 * the tokens, ensures the root folder and persists the connected flag, label and refresh token.
 * File operations first require the Connected state, then normalize the path and delegate to
 * GoogleDriveFolderClient. That client pulls tokens through ensureAccessToken without user
 * interaction. connect and disconnect run under a mutex, while token refresh and session restore
 * do not take it.
 */
package ua.fenvovan.mp.data.sync.googledrive

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.CloudFileReadResult
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.SecureTokenStorage

class GoogleDriveCloudStorageProvider(
    private val authSession: GoogleDriveAuthSession,
    private val secureTokenStorage: SecureTokenStorage,
    http: CloudHttpTransport,
    initialAccountState: CloudAccountState = CloudAccountState.Disconnected,
) : CloudStorageProvider {

    private val mutex = Mutex()
    /**
     * The client asks for a token lazily on each request; when it reports an unauthorized
     * response, only the cached token is dropped, so the next request goes back through authorize.
     */
    private val drive = GoogleDriveFolderClient(
        accessTokenProvider = { ensureAccessToken(interactive = false) },
        http = http,
        onUnauthorized = {
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
        },
    )

    private val accountStateFlow = MutableStateFlow(initialAccountState)
    override val accountState: Flow<CloudAccountState> = accountStateFlow.asStateFlow()
    override fun currentAccountState(): CloudAccountState = accountStateFlow.value

    private var cachedAccessToken: String? = null
    private var cachedExpiresAtEpochMs: Long? = null

    /**
     * State moves to Connecting, then Connected on success; cancellation reverts to Disconnected
     * and any other failure becomes Error, and both are rethrown to the caller.
     */
    override suspend fun connect() {
        mutex.withLock {
            try {
                accountStateFlow.value = CloudAccountState.Connecting
                val tokens = authSession.authorize(interactive = true) ?: error("Google Drive authorization returned no tokens.")
                applyTokens(tokens)
                // The cached root folder is cleared so the root is resolved again for the account
                // that was just authorized.
                drive.clearCachedRootFolder()
                drive.ensureRootFolder()
                // When authorization supplies no label, the label stored by an earlier connect is
                // kept.
                val label = tokens.accountLabel ?: secureTokenStorage.read(KEY_ACCOUNT_LABEL)
                secureTokenStorage.write(KEY_CONNECTED, "true")
                if (!label.isNullOrBlank()) {
                    secureTokenStorage.write(KEY_ACCOUNT_LABEL, label)
                }
                if (!tokens.refreshToken.isNullOrBlank()) {
                    secureTokenStorage.write(KEY_REFRESH_TOKEN, tokens.refreshToken)
                }
                accountStateFlow.value = CloudAccountState.Connected(label)
            } catch (error: CancellationException) {
                accountStateFlow.value = CloudAccountState.Disconnected
                throw error
            } catch (error: Exception) {
                accountStateFlow.value = CloudAccountState.Error(
                    error.message?.takeIf { it.isNotBlank() } ?: "Google Drive connection failed.",
                )
                throw error
            }
        }
    }

    override suspend fun disconnect() {
        mutex.withLock {
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
            drive.clearCachedRootFolder()
            authSession.clearLocalSession()
            secureTokenStorage.delete(KEY_CONNECTED)
            secureTokenStorage.delete(KEY_ACCOUNT_LABEL)
            secureTokenStorage.delete(KEY_REFRESH_TOKEN)
            accountStateFlow.value = CloudAccountState.Disconnected
        }
    }

    /**
     * Marks the account as connected again from the stored flag and label, without re-authorizing.
     */
    suspend fun restoreSessionIfNeeded() {
        // No token is fetched here; the first file operation finds the cache empty and authorizes
        // non-interactively through ensureAccessToken.
        if (accountStateFlow.value is CloudAccountState.Connected) return
        if (secureTokenStorage.read(KEY_CONNECTED) != "true") return
        accountStateFlow.value = CloudAccountState.Connected(secureTokenStorage.read(KEY_ACCOUNT_LABEL))
    }

    /**
     * Every file is listed once and then filtered here by prefix. For example, "/Backups" becomes
     * "Backups", which matches "Backups" and "Backups/a.db" but not "BackupsOld/x". An empty path
     * matches every file.
     */
    override suspend fun listFiles(path: String): List<CloudFileMetadata> {
        ensureConnected()
        val normalizedDir = normalize(path)
        val allMatches = drive.listAllFiles()
        val prefix = normalizedDir + "/"
        return allMatches.mapNotNull { info ->
            val normalizedPath = info.path
            val matches = normalizedDir.isEmpty() ||
                normalizedPath == normalizedDir ||
                normalizedPath.startsWith(prefix)
            if (!matches) {
                null
            } else {
                CloudFileMetadata(
                    path = normalizedPath,
                    modifiedAtMillis = info.modifiedAtMillis,
                    sizeBytes = info.sizeBytes,
                )
            }
        }.sortedBy { it.path }
    }

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (Long, ByteArray) -> Unit,
    ): CloudFileReadResult {
        ensureConnected()
        val normalized = normalize(path)
        // Prefer the id from the listing; fall back to a lookup by path.
        val metadata = drive.listAllFiles().firstOrNull { it.path == normalized }
        val fileId = metadata?.id
            ?: drive.findFileIdByPath(normalized)
            ?: throw IllegalArgumentException("Cloud file not found: $path")
        val bytesRead = drive.downloadStreaming(fileId, writeWindow)
        return CloudFileReadResult(
            sizeBytes = metadata?.sizeBytes?.takeIf { it > 0 } ?: bytesRead,
            modifiedAtMillis = metadata?.modifiedAtMillis,
        )
    }

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ) {
        ensureConnected()
        val normalized = normalize(path)
        // The id of a file already at this path is handed to the upload, or null when the lookup
        // finds none.
        val existingFileId = drive.findFileIdByPath(normalized)
        drive.uploadStreaming(normalized, sizeBytes, existingFileId, modifiedAtMillis, readRange)
    }

    override suspend fun deleteFile(path: String) {
        ensureConnected()
        // Deleting a path that cannot be found does nothing.
        drive.findFileIdByPath(normalize(path))?.let { drive.delete(it) }
    }

    /**
     * Only the state is checked here; whether a usable token exists is settled later by
     * ensureAccessToken.
     */
    private fun ensureConnected() {
        check(accountStateFlow.value is CloudAccountState.Connected) { "Google Drive is not connected." }
    }

    private suspend fun ensureAccessToken(interactive: Boolean): String {
        val token = cachedAccessToken
        val expires = cachedExpiresAtEpochMs
        // The cached token is reused when no expiry is known or the expiry is still in the future;
        // no margin is subtracted before expiry.
        if (token != null && (expires == null || expires > Clock.System.now().toEpochMilliseconds())) {
            return token
        }
        return try {
            val tokens = authSession.authorize(interactive) ?: error("Google Drive authorization returned no tokens.")
            applyTokens(tokens)
            if (!tokens.refreshToken.isNullOrBlank()) {
                secureTokenStorage.write(KEY_REFRESH_TOKEN, tokens.refreshToken)
            }
            tokens.accessToken
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Interactive failures leave the state untouched for the caller to handle. A silent
            // failure clears the cache, the root folder and the connected flag and sets
            // Disconnected, while the stored label and refresh token remain.
            if (interactive) {
                throw error
            }
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
            drive.clearCachedRootFolder()
            secureTokenStorage.delete(KEY_CONNECTED)
            accountStateFlow.value = CloudAccountState.Disconnected
            throw error
        }
    }

    private fun applyTokens(tokens: GoogleDriveAuthTokens) {
        cachedAccessToken = tokens.accessToken
        cachedExpiresAtEpochMs = tokens.expiresAtEpochMs
    }

    /**
     * Example: " /a/b.txt " becomes "a/b.txt"; trailing slashes are kept.
     */
    private fun normalize(path: String): String = path.trim().trimStart('/')

    /**
     * Keys under which connection data is kept in secure token storage.
     */
    companion object {
        const val KEY_CONNECTED = "google_drive.connected"
        const val KEY_ACCOUNT_LABEL = "google_drive.account_label"
        const val KEY_REFRESH_TOKEN = "google_drive.refresh_token"
    }
}
