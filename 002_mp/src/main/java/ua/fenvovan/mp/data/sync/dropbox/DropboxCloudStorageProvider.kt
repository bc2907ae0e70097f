/*
 * Connects the CloudStorageProvider port to Dropbox, covering the account lifecycle, access-token
 * caching and file operations that are handed to DropboxFolderClient. connect and
 * completeOAuthRedirectSession get tokens, cache the access token in memory and persist the
 * connected flag, account label and refresh token in secure storage. They then make sure the sync
 * root folder exists and publish Connected on the account-state flow. File operations first
 * require that published state and pass app-relative paths to the folder client, which asks for
 * access tokens on demand through ensureAccessToken.
 */
package ua.fenvovan.mp.data.sync.dropbox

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
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SecureTokenStorage
import ua.fenvovan.mp.common.port.stub.NoOpLogger
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

class DropboxCloudStorageProvider(
    private val authSession: DropboxAuthSession,
    private val secureTokenStorage: SecureTokenStorage,
    http: CloudHttpTransport,
    initialAccountState: CloudAccountState = CloudAccountState.Disconnected,
    private val logger: Logger = NoOpLogger,
) : CloudStorageProvider {
    /**
     * Held by connect, disconnect and completeOAuthRedirectSession. ensureAccessToken runs inside
     * connect through the folder client, so it must not take this lock, because a kotlinx Mutex is
     * not reentrant.
     */
    private val mutex = Mutex()
    private val accountStateFlow =
        MutableStateFlow<CloudAccountState>(initialAccountState)

    /**
     * Cached access token and its expiry. A null expiry with a non-null token means the token is
     * reused without any time check.
     */
    private var cachedAccessToken: String? = null
    private var cachedExpiresAtEpochMs: Long? = null

    /**
     * The folder client always asks for tokens non-interactively. An unauthorized response drops
     * the cached token, so the next request authorizes again.
     */
    private val dropboxClient = DropboxFolderClient(
        accessTokenProvider = { ensureAccessToken(interactive = false) },
        http = http,
        onUnauthorized = {
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
        },
    )

    override val accountState: Flow<CloudAccountState> = accountStateFlow.asStateFlow()

    override fun currentAccountState(): CloudAccountState = accountStateFlow.value

    override suspend fun connect() {
        mutex.withLock {
            logger.log("Dropbox connect: started")
            accountStateFlow.value = CloudAccountState.Connecting
            try {
                // A null result becomes an IllegalStateException, which the generic catch below
                // turns into the Error state.
                val tokens = authSession.authorize(interactive = true) ?: error("Dropbox authorization returned no tokens.")
                applyTokens(tokens)
                // Clearing the cached root folder first makes ensureRootFolder look it up again
                // for the newly authorized account.
                dropboxClient.clearCachedRootFolder()
                logger.log("Dropbox connect: ensuring sync root folder")
                dropboxClient.ensureRootFolder()
                // If the new tokens carry no label, the label stored by an earlier connection is
                // kept.
                val accountLabel = tokens.accountLabel ?: secureTokenStorage.read(KEY_ACCOUNT_LABEL)
                secureTokenStorage.write(KEY_CONNECTED, "true")
                accountLabel?.takeIf { it.isNotBlank() }?.let {
                    secureTokenStorage.write(KEY_ACCOUNT_LABEL, it)
                }
                tokens.refreshToken?.takeIf { it.isNotBlank() }?.let {
                    secureTokenStorage.write(KEY_REFRESH_TOKEN, it)
                }
                accountStateFlow.value = CloudAccountState.Connected(accountLabel)
                logger.log("Dropbox connect: succeeded (account=${accountLabel ?: "unknown"})")
            } catch (e: CancellationException) {
                logger.log("Dropbox connect: cancelled")
                accountStateFlow.value = CloudAccountState.Disconnected
                throw e
            } catch (e: Exception) {
                logger.log("Dropbox connect: failed: ${e::class.simpleName}: ${e.message ?: ""}")
                // The message falls back in order to the exception message, then the class name,
                // then fixed text. For example, an IOException with a blank message shows
                // "IOException".
                accountStateFlow.value = CloudAccountState.Error(
                    userMessage = e.message?.takeIf { it.isNotBlank() }
                        ?: e::class.simpleName?.takeIf { it.isNotBlank() }
                        ?: "Dropbox connection failed.",
                )
                throw e
            }
        }
    }

    override suspend fun disconnect() {
        mutex.withLock {
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
            dropboxClient.clearCachedRootFolder()
            authSession.clearLocalSession()
            secureTokenStorage.delete(KEY_CONNECTED)
            secureTokenStorage.delete(KEY_ACCOUNT_LABEL)
            secureTokenStorage.delete(KEY_REFRESH_TOKEN)
            accountStateFlow.value = CloudAccountState.Disconnected
        }
    }

    /**
     * Takes no lock and checks no token. It trusts the stored flag only, and the first file call
     * then authorizes silently. If the flag is not exactly "true", the state is left as it was.
     */
    suspend fun restoreSessionIfNeeded() {
        if (accountStateFlow.value is CloudAccountState.Connected) return
        val connected = secureTokenStorage.read(KEY_CONNECTED) == "true"
        if (!connected) return
        accountStateFlow.value = CloudAccountState.Connected(
            accountLabel = secureTokenStorage.read(KEY_ACCOUNT_LABEL),
        )
    }

    /**
     * Persists everything before checking the root folder. If that check fails, it rolls back the
     * cache and all three stored keys. The error message here never falls back to the class name.
     */
    suspend fun completeOAuthRedirectSession(tokens: DropboxAuthTokens) {
        mutex.withLock {
            applyTokens(tokens)
            dropboxClient.clearCachedRootFolder()
            tokens.refreshToken?.takeIf { it.isNotBlank() }?.let {
                secureTokenStorage.write(KEY_REFRESH_TOKEN, it)
            }
            secureTokenStorage.write(KEY_CONNECTED, "true")
            val accountLabel = tokens.accountLabel ?: secureTokenStorage.read(KEY_ACCOUNT_LABEL)
            accountLabel?.takeIf { it.isNotBlank() }?.let {
                secureTokenStorage.write(KEY_ACCOUNT_LABEL, it)
            }
            try {
                dropboxClient.ensureRootFolder()
                accountStateFlow.value = CloudAccountState.Connected(accountLabel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                cachedAccessToken = null
                cachedExpiresAtEpochMs = null
                dropboxClient.clearCachedRootFolder()
                secureTokenStorage.delete(KEY_CONNECTED)
                secureTokenStorage.delete(KEY_ACCOUNT_LABEL)
                secureTokenStorage.delete(KEY_REFRESH_TOKEN)
                accountStateFlow.value = CloudAccountState.Error(
                    e.message?.takeIf { it.isNotBlank() } ?: "Dropbox connection failed.",
                )
                throw e
            }
        }
    }

    /**
     * For example, "/docs " becomes "docs" with prefix "docs/". That matches "docs" and
     * "docs/a.txt" but not "docsx/a". An empty path returns every file, and the result is sorted
     * by path.
     */
    override suspend fun listFiles(path: String): List<CloudFileMetadata> {
        ensureConnected()
        val normalized = normalize(path)
        val prefix = if (normalized.isEmpty()) "" else "$normalized/"
        return dropboxClient.listAllFiles()
            .filter { file ->
                normalized.isEmpty() || file.path == normalized || file.path.startsWith(prefix)
            }
            .map { CloudFileMetadata(it.path, it.modifiedAtMillis, it.sizeBytes) }
            .sortedBy { it.path }
    }

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (position: Long, bytes: ByteArray) -> Unit,
    ): CloudFileReadResult {
        ensureConnected()
        val normalized = normalize(path)
        // The listing is used only for metadata. The reported size is the listed size when it is
        // positive, otherwise the number of bytes downloaded.
        val listed = dropboxClient.listAllFiles().firstOrNull { it.path == normalized }
        // A missing file fails here, before any download begins.
        val absolutePath = dropboxClient.findAbsolutePath(normalized)
            ?: throw IllegalArgumentException("Cloud file not found: $path")
        val size = dropboxClient.downloadStreaming(absolutePath, writeWindow)
        return CloudFileReadResult(
            sizeBytes = listed?.sizeBytes?.takeIf { it > 0L } ?: size,
            modifiedAtMillis = listed?.modifiedAtMillis,
        )
    }

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (position: Long, length: Int) -> ByteArray,
    ) {
        ensureConnected()
        dropboxClient.uploadStreaming(
            appRelativePath = normalize(path),
            sizeBytes = sizeBytes,
            modifiedAtMillis = modifiedAtMillis,
            readRange = readRange,
        )
    }

    override suspend fun deleteFile(path: String) {
        ensureConnected()
        // A file that cannot be found returns without error, so deleting it twice is harmless.
        val absolutePath = dropboxClient.findAbsolutePath(normalize(path)) ?: return
        dropboxClient.delete(absolutePath)
    }

    /**
     * Checks only the published state. A Connected state restored from storage may still fail
     * later when a token is needed.
     */
    private fun ensureConnected() {
        check(accountStateFlow.value is CloudAccountState.Connected) {
            "Dropbox is not connected."
        }
    }

    private suspend fun ensureAccessToken(interactive: Boolean): String {
        val token = cachedAccessToken
        val expiry = cachedExpiresAtEpochMs
        // An expiry equal to the current millisecond counts as expired.
        if (token != null && (expiry == null || expiry > Clock.System.now().toEpochMilliseconds())) {
            return token
        }

        return try {
            val tokens = authSession.authorize(interactive = interactive) ?: error("Dropbox authorization returned no tokens.")
            applyTokens(tokens)
            tokens.refreshToken?.takeIf { it.isNotBlank() }?.let {
                secureTokenStorage.write(KEY_REFRESH_TOKEN, it)
            }
            tokens.accessToken
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Interactive failures leave the state untouched. A failed silent refresh instead
            // clears the cache and connected flag and publishes Disconnected, but keeps the stored
            // refresh token and label.
            if (interactive) {
                throw e
            }

            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
            dropboxClient.clearCachedRootFolder()
            secureTokenStorage.delete(KEY_CONNECTED)
            accountStateFlow.value = CloudAccountState.Disconnected
            throw e
        }
    }

    private fun applyTokens(tokens: DropboxAuthTokens) {
        cachedAccessToken = tokens.accessToken
        cachedExpiresAtEpochMs = tokens.expiresAtEpochMs
    }

    /**
     * Trims whitespace, then leading slashes: " //a/b " becomes "a/b". Trailing slashes are kept.
     */
    private fun normalize(path: String): String = path.trim().trimStart('/')

    /**
     * Secure-storage keys. The connected flag counts only as the exact string "true".
     */
    companion object {
        const val KEY_CONNECTED = "dropbox.connected"
        const val KEY_ACCOUNT_LABEL = "dropbox.account_label"
        const val KEY_REFRESH_TOKEN = "dropbox.refresh_token"
    }
}
