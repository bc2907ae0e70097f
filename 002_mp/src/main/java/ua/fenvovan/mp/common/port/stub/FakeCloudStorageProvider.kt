/*
 * An in-memory CloudStorageProvider that keeps file bytes and modification times in a map keyed by
 * normalized path, and exposes its connection state as a StateFlow. Each list, read, write or
 * delete call first requires the Connected state, then counts an attempt and may throw an injected
 * error, so tests must call connect() before using storage. Failure injection and the attempt
 * counter are unsynchronized mutable fields shared by all operations. setFile and snapshot let
 * tests seed and inspect storage without going through the connection or failure checks.
 */
package ua.fenvovan.mp.common.port.stub

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.common.port.CloudAccountState
import ua.fenvovan.mp.common.port.CloudFileMetadata
import ua.fenvovan.mp.common.port.CloudFileReadResult
import ua.fenvovan.mp.common.port.CloudStorageProvider
import ua.fenvovan.mp.common.port.readAllWindows

class FakeCloudStorageProvider(
    private val accountLabel: String = "fake@example.com",
    private val clearOnDisconnect: Boolean = false,
    private val clockMillis: (() -> Long)? = null,
) : CloudStorageProvider {
    /**
     * Starts Disconnected. Because StateFlow conflates values, collectors may see only Connected
     * after connect(), not the Connecting step.
     */
    private val accountStateFlow = MutableStateFlow<CloudAccountState>(CloudAccountState.Disconnected)
    private val files = mutableMapOf<String, CloudEntry>()
    /**
     * The next three fields together decide whether failIfConfigured throws; nothing is thrown
     * while operationFailure is null.
     */
    private var remainingFailures = 0
    private var failAll = false
    private var operationFailure: Exception? = null
    /**
     * This counts only calls that passed the connection check, including the ones that then throw
     * an injected error.
     */
    var operationAttempts = 0
        private set

    /**
     * Used only when no clockMillis is given, and yields 1, 2, 3 and so on across all writes.
     */
    private var autoClock = 1L

    private fun nowMillis(): Long {
        return clockMillis?.invoke() ?: autoClock++
    }

    override val accountState: Flow<CloudAccountState> = accountStateFlow.asStateFlow()

    override fun currentAccountState(): CloudAccountState = accountStateFlow.value

    override suspend fun connect() {
        accountStateFlow.value = CloudAccountState.Connecting
        accountStateFlow.value = CloudAccountState.Connected(accountLabel)
    }

    override suspend fun disconnect() {
        if (clearOnDisconnect) {
            files.clear()
        }
        accountStateFlow.value = CloudAccountState.Disconnected
    }

    override suspend fun listFiles(path: String): List<CloudFileMetadata> {
        ensureConnected()
        failIfConfigured()
        val normalizedPath = normalize(path)
        // The trailing slash makes "docs" match "docs" and "docs/a" but not "docsx"; an empty path
        // lists every file.
        val prefix = if (normalizedPath.isEmpty()) "" else "$normalizedPath/"
        return files
            .filterKeys { filePath ->
                normalizedPath.isEmpty() || filePath == normalizedPath || filePath.startsWith(prefix)
            }
            .map { (filePath, entry) ->
                CloudFileMetadata(
                    path = filePath,
                    modifiedAtMillis = entry.modifiedAtMillis,
                    sizeBytes = entry.data.size.toLong(),
                )
            }
            .sortedBy { it.path }
    }

    override suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (offset: Long, data: ByteArray) -> Unit,
    ): CloudFileReadResult {
        ensureConnected()
        failIfConfigured()
        val entry = files[normalize(path)]
            ?: throw IllegalArgumentException("Cloud file not found: $path")
        // Hand the data to the caller in windows of 1 MiB.
        val windowSize = 1_048_576
        var offset = 0L
        while (offset < entry.data.size) {
            // A 2.5 MiB file gives windows at offsets 0, 1048576 and 2097152, and the last one is
            // 524288 bytes long. An empty file never calls writeWindow.
            val end = minOf(entry.data.size.toLong(), offset + windowSize).toInt()
            writeWindow(offset, entry.data.copyOfRange(offset.toInt(), end))
            offset = end.toLong()
        }
        return CloudFileReadResult(entry.data.size.toLong(), entry.modifiedAtMillis)
    }

    override suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long?,
        readRange: suspend (offset: Long, length: Int) -> ByteArray,
    ) {
        ensureConnected()
        failIfConfigured()
        val data = readAllWindows(sizeBytes, readRange)
        val normalizedPath = normalize(path)
        // This is read before the new entry replaces it, so the new time can be compared with the
        // old one.
        val previousModifiedAtMillis = files[normalizedPath]?.modifiedAtMillis
        // Without an explicit time, keep modification times strictly increasing per file.
        val targetTime = modifiedAtMillis ?: run {
            val millis = nowMillis()
            // If the previous time is 5 and the clock returns 3, the file gets 6. An explicit
            // modifiedAtMillis skips this check.
            if (previousModifiedAtMillis != null && millis <= previousModifiedAtMillis) {
                previousModifiedAtMillis + 1
            } else {
                millis
            }
        }
        files[normalizedPath] = CloudEntry(
            data = data,
            modifiedAtMillis = targetTime,
        )
    }

    override suspend fun deleteFile(path: String) {
        ensureConnected()
        failIfConfigured()
        files.remove(normalize(path))
    }

    /**
     * A count of zero or less injects no failures, but the error is still stored.
     */
    fun failNextOperations(count: Int, error: Exception) {
        remainingFailures = count
        failAll = false
        operationFailure = error
    }

    /**
     * This overrides any pending count, so every checked operation throws until
     * clearOperationFailures is called.
     */
    fun failAllOperations(error: Exception) {
        remainingFailures = 0
        failAll = true
        operationFailure = error
    }

    fun clearOperationFailures() {
        remainingFailures = 0
        failAll = false
        operationFailure = null
    }

    fun setFile(path: String, data: ByteArray, modifiedAtMillis: Long) {
        // The bytes are copied, so later changes to the caller's array do not alter stored
        // content.
        files[normalize(path)] = CloudEntry(data.copyOf(), modifiedAtMillis)
    }

    /**
     * The returned arrays are copies, so tests cannot change stored files through them.
     */
    fun snapshot(): Map<String, ByteArray> = files.mapValues { it.value.data.copyOf() }

    private fun ensureConnected() {
        check(accountStateFlow.value is CloudAccountState.Connected) {
            "Cloud storage is not connected."
        }
    }

    private fun failIfConfigured() {
        operationAttempts += 1
        // With no error configured, the call returns here and the attempt stays counted.
        val error = operationFailure ?: return
        if (failAll) throw error
        if (remainingFailures > 0) {
            remainingFailures -= 1
            throw error
        }
    }

    /**
     * " /a/b " becomes "a/b"; a trailing slash is kept, so "a/" and "a" are separate keys.
     */
    private fun normalize(path: String): String = path.trim().trimStart('/')

    private data class CloudEntry(
        val data: ByteArray,
        val modifiedAtMillis: Long,
    )

}
