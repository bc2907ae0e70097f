/*
 * Defines the port a cloud storage backend implements: connection, account state, listing,
 * deletion, and streamed reads and writes. The default readFile, writeFile and moveFile are built
 * on the two streaming methods, which each implementation must supply.
 */
package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.Flow

public interface CloudStorageProvider {
    public suspend fun connect()

    public suspend fun disconnect()

    public fun currentAccountState(): CloudAccountState = CloudAccountState.Disconnected

    public val accountState: Flow<CloudAccountState>

    public suspend fun listFiles(path: String): List<CloudFileMetadata>

    public suspend fun readFile(path: String): ByteArray {
        val chunks = mutableListOf<ByteArray>()
        var total = 0
        // Windows are appended in the order the callback receives them; the offset argument is not
        // used.
        val result = readFileStreaming(path) { _, bytes -> chunks.add(bytes); total += bytes.size }
        if (chunks.isEmpty()) return ByteArray(0)
        if (chunks.size == 1) return chunks[0]
        val out = ByteArray(total)
        var offset = 0
        for (c in chunks) { c.copyInto(out, offset); offset += c.size }
        // A negative declared size skips this length check.
        if (result.sizeBytes >= 0 && result.sizeBytes != total.toLong()) {
            error("Cloud read size mismatch for $path: declared=${result.sizeBytes} assembled=$total")
        }
        return out
    }

    public suspend fun readFileStreaming(
        path: String,
        writeWindow: suspend (offsetBytes: Long, bytes: ByteArray) -> Unit,
    ): CloudFileReadResult

    public suspend fun writeFile(path: String, data: ByteArray, modifiedAtMillis: Long? = null) {
        writeFileStreaming(
            path = path,
            sizeBytes = data.size.toLong(),
            modifiedAtMillis = modifiedAtMillis,
        ) { offset, maxLength ->
            if (offset >= data.size || maxLength <= 0) ByteArray(0)
            else data.copyOfRange(offset.toInt(), minOf(data.size, offset.toInt() + maxLength))
        }
    }

    public suspend fun writeFileStreaming(
        path: String,
        sizeBytes: Long,
        modifiedAtMillis: Long? = null,
        readRange: suspend (offsetBytes: Long, maxLength: Int) -> ByteArray,
    )

    public suspend fun deleteFile(path: String)

    public suspend fun moveFile(from: String, to: String) {
        // Buffers the whole file in memory. The source is deleted only after writeFile returns, so
        // a failed write leaves the source in place.
        val data = readFile(from)
        writeFile(to, data)
        deleteFile(from)
    }
}
