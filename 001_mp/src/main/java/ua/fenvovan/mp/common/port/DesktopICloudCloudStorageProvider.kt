/*
 * Adapts iCloud Drive on a Mac to the CloudStorageProvider contract: it publishes connection
 * status as a state flow and maps slash-separated relative paths onto files under a resolved
 * container root. connect and disconnect run under a mutex, set or clear that root, and keep
 * connection markers in secure token storage. restoreSessionIfNeeded reads those markers back
 * without creating the container. File operations run on the IO dispatcher, require a Connected
 * state through ensureConnected, then delegate to MacICloudFileOperations.
 */
package ua.fenvovan.mp.common.port

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class DesktopICloudCloudStorageProvider(
    private val secureTokenStorage: SecureTokenStorage,
    private val fileOperations: MacICloudFileOperations,
    initialAccountState: CloudAccountState = CloudAccountState.Disconnected,
    private val containerIdentifier: String = "iCloud.com.example.app",
) : CloudStorageProvider {
    private val mutex = Mutex()
    private val accountStateFlow = MutableStateFlow(initialAccountState)
    /**
     * Null means the root is not resolved yet; connect and restoreSessionIfNeeded set it,
     * disconnect clears it, and ensureConnected fills it lazily.
     */
    private var rootPath: String? = null

    override val accountState: Flow<CloudAccountState> = accountStateFlow.asStateFlow()

    override fun currentAccountState(): CloudAccountState = accountStateFlow.value

    override suspend fun connect(): Unit = mutex.withLock {
        try {
            accountStateFlow.value = CloudAccountState.Connecting
            val root = resolveRootPath(createIfMissing = true)
                ?: error(
                    "iCloud Drive is unavailable. Sign in to iCloud on this Mac, enable iCloud Drive, " +
                        "and confirm the app’s iCloud Documents entitlement (see docs/ops/icloud-console-values.md).",
                )
            rootPath = root
            secureTokenStorage.write("icloud.connected", "true")
            secureTokenStorage.write("icloud.account_label", "iCloud")
            accountStateFlow.value = CloudAccountState.Connected(accountLabel = "iCloud")
        } catch (error: CancellationException) {
            accountStateFlow.value = CloudAccountState.Disconnected
            throw error
        } catch (error: Exception) {
            // A null or blank message falls back to a generic text, and the exception is rethrown
            // so the caller also sees the failure.
            accountStateFlow.value = CloudAccountState.Error(
                error.message?.takeIf { it.isNotBlank() } ?: "iCloud connection failed.",
            )
            throw error
        }
    }

    override suspend fun disconnect(): Unit = mutex.withLock {
        rootPath = null
        secureTokenStorage.delete("icloud.connected")
        secureTokenStorage.delete("icloud.account_label")
        accountStateFlow.value = CloudAccountState.Disconnected
    }

    /**
     * Returns early if already Connected or if the stored marker is not exactly "true"; when the
     * root cannot be found without creating it, only the connected marker is removed, so later
     * calls skip the lookup.
     */
    public suspend fun restoreSessionIfNeeded() {
        if (accountStateFlow.value is CloudAccountState.Connected) return
        val connected = secureTokenStorage.read("icloud.connected") == "true"
        if (!connected) return
        val resolved = resolveRootPath(createIfMissing = false)
        if (resolved == null) {
            secureTokenStorage.delete("icloud.connected")
            return
        }
        rootPath = resolved
        accountStateFlow.value = CloudAccountState.Connected(
            accountLabel = secureTokenStorage.read("icloud.account_label") ?: "iCloud",
        )
    }

    override suspend fun listFiles(path: String): List<CloudFileMetadata> = withContext(Dispatchers.IO) {
        ensureConnected()
        val root = rootPath ?: error("iCloud is not connected.")
        val base = normalize(path)
        // The trailing slash keeps base "docs" from matching "docs2/a.txt", while "docs" itself
        // and "docs/a.txt" still match; an empty base lists every file.
        val prefix = if (base.isEmpty()) "" else "$base/"
        fileOperations.listRegularFiles(root)
            .mapNotNull { file ->
                val relativePath = file.relativePath
                val matches = base.isEmpty() || relativePath == base || relativePath.startsWith(prefix)
                if (!matches) return@mapNotNull null
                CloudFileMetadata(
                    path = relativePath,
                    modifiedAtMillis = file.modifiedAtMillis,
                    sizeBytes = file.sizeBytes,
                )
            }
            .sortedBy { it.path }
    }

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (offset: Long, bytes: ByteArray) -> Unit,
    ): CloudFileReadResult =
        withContext(Dispatchers.IO) {
            ensureConnected()
            val absolutePath = resolveUnderRoot(normalize(path))
            fileOperations.startDownloadIfNeeded(absolutePath)
            val data = fileOperations.readFile(absolutePath)
            // A 2.5 MiB file yields windows at offsets 0, 1048576 and 2097152, the last holding
            // 524288 bytes; an empty file never calls writeWindow and reports size 0.
            var offset = 0
            while (offset < data.size) {
                // Hand the data out in windows of at most 1 MiB.
                val end = minOf(data.size, offset + 1048576)
                writeWindow(offset.toLong(), data.copyOfRange(offset, end))
                offset = end
            }
            CloudFileReadResult(sizeBytes = data.size.toLong())
        }

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ) = withContext(Dispatchers.IO) {
        ensureConnected()
        val absolutePath = resolveUnderRoot(normalize(path))
        // All ranges are gathered before writeFile runs, so the file is written in a single call
        // with the optional modification time.
        val data = readAllWindows(
            sizeBytes = sizeBytes,
            readRange = readRange,
        )
        fileOperations.writeFile(
            absolutePath = absolutePath,
            data = data,
            modifiedAtMillis = modifiedAtMillis,
        )
    }

    override suspend fun deleteFile(path: String) = withContext(Dispatchers.IO) {
        ensureConnected()
        val absolutePath = resolveUnderRoot(normalize(path))
        fileOperations.deleteFile(absolutePath)
    }

    /**
     * The state check comes first; when the state is Connected but rootPath is null, for example
     * when initialAccountState was Connected, the root is resolved with creation allowed.
     */
    private fun ensureConnected() {
        if (accountStateFlow.value !is CloudAccountState.Connected) error("iCloud is not connected.")
        if (rootPath == null) {
            rootPath = resolveRootPath(createIfMissing = true)
                ?: error("iCloud Drive is unavailable on this device.")
        }
    }

    private fun resolveRootPath(createIfMissing: Boolean): String? {
        if (!fileOperations.isAvailable) return null
        return fileOperations.resolveRoot(containerIdentifier, createIfMissing)
    }

    private fun resolveUnderRoot(relativePath: String): String {
        val base = rootPath ?: error("iCloud is not connected.")
        // Empty segments from repeated or trailing slashes are dropped, so "a//b/" becomes root +
        // "/a/b"; any "." or ".." segment throws IllegalArgumentException, and an empty path maps
        // to the root itself.
        val segments = relativePath.split('/').filter { it.isNotBlank() }
        require(segments.none { it == "." || it == ".." }) { "Unsupported path: $relativePath" }
        if (segments.isEmpty()) return base
        return base + "/" + segments.joinToString("/")
    }

    /**
     * Only surrounding whitespace and leading slashes are removed, so "/docs/a.txt" and
     * "docs/a.txt" name the same file.
     */
    private fun normalize(path: String): String = path.trim().trimStart('/')
}
