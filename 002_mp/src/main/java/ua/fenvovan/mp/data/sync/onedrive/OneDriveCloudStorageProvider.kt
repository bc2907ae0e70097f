/*
 * Adapts OneDrive to the CloudStorageProvider port. connect runs an interactive authorization,
 * keeps the access token and its expiry in memory, and persists a connected flag, an account label
 * and a refresh token in secure storage. Every file operation first requires a Connected state,
 * normalizes the path and delegates to a OneDriveFolderClient. That client pulls tokens through
 * ensureAccessToken without interaction and clears the cached token through its onUnauthorized
 * callback. connect and disconnect are serialized by the mutex, while the file operations and
 * restoreSessionIfNeeded run without it.
 */
package ua.fenvovan.mp.data.sync.onedrive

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
import ua.fenvovan.mp.data.sync.googledrive.CloudHttpTransport

class OneDriveCloudStorageProvider(
    private val authSession: OneDriveAuthSession,
    private val secureTokenStorage: SecureTokenStorage,
    http: CloudHttpTransport,
    initialAccountState: CloudAccountState = CloudAccountState.Disconnected,
) : CloudStorageProvider {
    private val mutex = Mutex()
    private val accountStateFlow = MutableStateFlow(initialAccountState)
    /**
     * A null expiry is treated as never expiring, so a cached token without an expiry is reused
     * until onUnauthorized or disconnect clears it.
     */
    private var cachedAccessToken: String? = null
    private var cachedExpiresAtEpochMs: Long? = null
    /**
     * The token provider closes over this instance, so each drive call either reuses the cached
     * token or triggers a silent authorization. Clearing the cache on an unauthorized response
     * makes the next call re-authorize.
     */
    private val driveClient =
        OneDriveFolderClient(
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
            accountStateFlow.value = CloudAccountState.Connecting
            try {
                // The steps run in a fixed order. Tokens are applied before the root folder is
                // touched because driveClient reads them through ensureAccessToken. The cached
                // root folder is dropped first so it is resolved again for the newly authorized
                // account.
                val tokens = authSession.authorize(interactive = true)
                applyTokens(tokens)
                driveClient.clearCachedRootFolder()
                driveClient.ensureRootFolder()
                // When the authorization result carries no label, the label stored by an earlier
                // connect is kept and reused.
                val accountLabel = tokens.accountLabel ?: secureTokenStorage.read(KEY_ACCOUNT_LABEL)
                secureTokenStorage.write(KEY_CONNECTED, "true")
                if (!accountLabel.isNullOrBlank()) {
                    secureTokenStorage.write(KEY_ACCOUNT_LABEL, accountLabel)
                }
                tokens.refreshToken?.takeIf { it.isNotBlank() }
                    ?.let { secureTokenStorage.write(KEY_REFRESH_TOKEN, it) }
                accountStateFlow.value = CloudAccountState.Connected(accountLabel = accountLabel)
            } catch (cancelled: CancellationException) {
                accountStateFlow.value = CloudAccountState.Disconnected
                throw cancelled
            } catch (e: Exception) {
                accountStateFlow.value = CloudAccountState.Error(
                    e.message?.takeIf { it.isNotBlank() } ?: "OneDrive connection failed.",
                )
                throw e
            }
        }
    }

    /**
     * Clears the in-memory token, the folder cache, the auth session and all three stored keys, so
     * restoreSessionIfNeeded will not reconnect afterwards.
     */
    override suspend fun disconnect() {
        mutex.withLock {
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
            driveClient.clearCachedRootFolder()
            authSession.clearLocalSession()
            secureTokenStorage.delete(KEY_CONNECTED)
            secureTokenStorage.delete(KEY_ACCOUNT_LABEL)
            secureTokenStorage.delete(KEY_REFRESH_TOKEN)
            accountStateFlow.value = CloudAccountState.Disconnected
        }
    }

    /**
     * Marks the provider Connected purely from the stored flag, with no network or token check. A
     * stale session therefore only surfaces on the first drive call, when ensureAccessToken may
     * fail and drop the state to Disconnected.
     */
    suspend fun restoreSessionIfNeeded() {
        if (accountStateFlow.value is CloudAccountState.Connected) return
        if (secureTokenStorage.read(KEY_CONNECTED) != "true") return
        val accountLabel = secureTokenStorage.read(KEY_ACCOUNT_LABEL)
        accountStateFlow.value = CloudAccountState.Connected(accountLabel = accountLabel)
    }

    override suspend fun listFiles(path: String): List<CloudFileMetadata> {
        ensureConnected()
        val normalizedDirectory = normalize(path)
        // For example, "/docs" normalizes to "docs" with prefix "docs/". That matches "docs" and
        // "docs/a.txt" but not "docsx/a.txt". An empty path matches every file.
        val prefix = if (normalizedDirectory.isEmpty()) "" else "$normalizedDirectory/"
        return driveClient.listAllFiles().mapNotNull { file ->
            val matches = normalizedDirectory.isEmpty() ||
                file.path == normalizedDirectory ||
                file.path.startsWith(prefix)
            if (!matches) return@mapNotNull null
            CloudFileMetadata(
                path = file.path,
                modifiedAtMillis = file.modifiedAtMillis,
                sizeBytes = file.sizeBytes,
            )
        }.sortedBy { it.path }
    }

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (Long, ByteArray) -> Unit,
    ): CloudFileReadResult {
        ensureConnected()
        val normalized = normalize(path)
        // The listing entry supplies metadata. The path lookup is only a fallback for finding the
        // id, in which case modifiedAtMillis is null and the size comes from the download.
        val listed = driveClient.listAllFiles().firstOrNull { it.path == normalized }
        val itemId = listed?.id
            ?: driveClient.findItemIdByPath(normalized)
            ?: throw IllegalArgumentException("Cloud file not found: $path")
        val downloadedLength = driveClient.downloadStreaming(
            itemId = itemId,
            writeWindow = writeWindow,
        )
        return CloudFileReadResult(
            sizeBytes = listed?.sizeBytes?.takeIf { it > 0L } ?: downloadedLength,
            modifiedAtMillis = listed?.modifiedAtMillis,
        )
    }

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (Long, Int) -> ByteArray,
    ) {
        ensureConnected()
        driveClient.uploadStreaming(
            normalize(path),
            sizeBytes,
            modifiedAtMillis,
            readRange,
        )
    }

    override suspend fun deleteFile(path: String) {
        ensureConnected()
        // Deleting a path that cannot be found is a silent no-op.
        val itemId = driveClient.findItemIdByPath(normalize(path)) ?: return
        driveClient.delete(itemId)
    }

    private fun ensureConnected() {
        if (accountStateFlow.value !is CloudAccountState.Connected) {
            throw IllegalStateException("OneDrive is not connected.")
        }
    }

    private suspend fun ensureAccessToken(interactive: Boolean): String {
        cachedAccessToken?.let { token ->
            val expiresAt = cachedExpiresAtEpochMs
            // Returns the cached token only while its expiry lies in the future or is unknown.
            // Otherwise it authorizes again and stores any new refresh token.
            if (expiresAt == null || expiresAt > Clock.System.now().toEpochMilliseconds()) {
                return token
            }
        }
        return try {
            val tokens = authSession.authorize(interactive = interactive)
            applyTokens(tokens)
            tokens.refreshToken?.takeIf { it.isNotBlank() }
                ?.let { secureTokenStorage.write(KEY_REFRESH_TOKEN, it) }
            tokens.accessToken
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // A silent failure ends the session: the connected flag is deleted and the state
            // becomes Disconnected, while the stored label and refresh token remain.
            if (interactive) {
                throw e
            }
            cachedAccessToken = null
            cachedExpiresAtEpochMs = null
            driveClient.clearCachedRootFolder()
            secureTokenStorage.delete(KEY_CONNECTED)
            accountStateFlow.value = CloudAccountState.Disconnected
            throw e
        }
    }

    private fun applyTokens(tokens: OneDriveAuthTokens) {
        cachedAccessToken = tokens.accessToken
        cachedExpiresAtEpochMs = tokens.expiresAtEpochMs
    }

    /**
     * For example, "  /a/b.txt " becomes "a/b.txt". Only leading slashes are removed.
     */
    private fun normalize(path: String): String =
        path.trim().trimStart('/')

    companion object {
        const val KEY_CONNECTED = "onedrive.connected"
        const val KEY_ACCOUNT_LABEL = "onedrive.account_label"
        const val KEY_REFRESH_TOKEN = "onedrive.refresh_token"
    }
}
