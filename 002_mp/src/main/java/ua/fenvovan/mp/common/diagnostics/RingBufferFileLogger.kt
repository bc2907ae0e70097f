/*
 * Appends timestamped log lines to one file through a FileSystem port and keeps that file bounded
 * by age and by size. log queues the write on the given scope and IO dispatcher.
 * persistNowBlocking blocks the caller to append and force the line to disk, and falls back to the
 * queue only if the locked block never completed. Both paths go through writeMutex, which guards
 * the cached size and the retention flag. The first queued write rewrites the whole file through
 * the trimmers; later writes append unless the cached size plus the new line would pass maxBytes.
 */
package ua.fenvovan.mp.common.diagnostics

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.coroutines.platformRunBlocking
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger

class RingBufferFileLogger(
    private val fileSystem: FileSystem,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val logPath: String = "device/diagnostics/app.log",
    private val maxBytes: Int = 1_048_576,
) : Logger {
    private val writeMutex = Mutex()
    /**
     * Cached file size in bytes, read and written only under writeMutex; null until a write sets
     * it, so until then the size check asks the file system.
     */
    private var knownSizeBytes: Long? = null
    private var retentionApplied = false

    override fun log(message: String) {
        enqueueWrite(buildLogLine(message))
    }

    fun persistNowBlocking(message: String) {
        val line = buildLogLine(message)
        var wroteSynchronously = false
        platformRunBlocking {
            writeMutex.withLock {
                runCatching {
                    appendLine(line, forceToDisk = true)
                }
                // Set even when the append threw, because runCatching absorbs the failure; it
                // stays false only when the locked block did not run to completion.
                wroteSynchronously = true
            }
        }
        if (!wroteSynchronously) {
            enqueueWrite(line)
        }
    }

    private fun enqueueWrite(line: String) {
        scope.launch(ioDispatcher) {
            writeMutex.withLock {
                runCatching {
                    appendLine(line, forceToDisk = false)
                }
            }
        }
    }

    private suspend fun appendLine(line: String, forceToDisk: Boolean) {
        // Forced writes skip this branch, so a blocking call made before any queued write appends
        // without trimming.
        if (!forceToDisk && !retentionApplied) {
            rewriteWithRetention(line)
            return
        }

        val additionalBytes = line.encodeToByteArray().size
        if (exceedsMaxBytes(additionalBytes)) {
            rewriteWithRetention(line)
            return
        }

        val bytes = line.encodeToByteArray()
        // The size is taken before appending, so the cache becomes old size plus this line's
        // encoded length.
        val currentSize = knownSizeBytes ?: fileSystem.sizeBytes(logPath) ?: 0L
        fileSystem.append(logPath, bytes, forceToDisk = forceToDisk)
        knownSizeBytes = currentSize + bytes.size
    }

    private suspend fun exceedsMaxBytes(additionalBytes: Int): Boolean {
        val currentSize = knownSizeBytes ?: fileSystem.sizeBytes(logPath) ?: 0L
        return currentSize + additionalBytes > maxBytes
    }

    private suspend fun rewriteWithRetention(additionalLine: String) {
        // A missing file counts as empty text, so the first rewrite creates the file.
        val existing = if (fileSystem.exists(logPath)) fileSystem.read(logPath).decodeToString() else ""
        val merged = existing + additionalLine
        val trimmed = trimToRetention(
            text = merged,
            now = Clock.System.now(),
            maxAge = DiagnosticLogDefaults.MAX_LOG_AGE,
            maxBytes = maxBytes,
        )
        val trimmedBytes = trimmed.encodeToByteArray()
        fileSystem.writeAtomically(logPath, trimmedBytes)
        knownSizeBytes = trimmedBytes.size.toLong()
        retentionApplied = true
    }

    companion object {
        fun buildLogLine(message: String): String =
            "${Clock.System.now()} [INFO] $message\n"

        /** When the UTF-8 encoding exceeds [maxBytes], keeps about the last 90% of it, starting at a line break if one is found. */
        fun trimToMaxBytes(text: String, maxBytes: Int): String {
            val bytes = text.encodeToByteArray()
            if (bytes.size <= maxBytes) return text
            // With maxBytes 1000 and 1500 bytes of text, the target is 900 and the candidate start
            // is 600. The scan moves to the first newline at or after 600 and keeps that newline
            // byte. If no newline exists, the cut stays at 600, even inside a multibyte character.
            val targetBytes = (maxBytes * 0.9).toInt().coerceAtLeast(1)
            val start = (bytes.size - targetBytes).let { candidate ->
                var index = candidate
                while (index < bytes.size && bytes[index] != '\n'.code.toByte()) {
                    index++
                }
                if (index >= bytes.size) bytes.size - targetBytes else index
            }
            return bytes
                .copyOfRange(fromIndex = start.coerceAtMost(bytes.lastIndex), toIndex = bytes.size)
                .decodeToString()
        }

        /** Drops lines older than [maxAge]; lines without a timestamp follow the preceding timestamped line. */
        fun trimToMaxAge(text: String, now: Instant, maxAge: Duration): String {
            if (text.isEmpty()) return text
            val cutoff = now - maxAge
            val endsWithNewline = text.endsWith('\n')
            val lines = text.split('\n')
            val keptLines = ArrayList<String>(lines.size)
            var keepFollowing = true
            lines.forEachIndexed { index, line ->
                if (index == lines.lastIndex && line.isEmpty() && endsWithNewline) {
                    return@forEachIndexed
                }
                val timestamp = timestampFromAppLogLine(line)
                if (timestamp != null) {
                    // Untimestamped lines reuse the last verdict. Lines before any timestamp are
                    // kept, since keepFollowing starts true.
                    keepFollowing = timestamp >= cutoff
                }
                if (keepFollowing) keptLines += line
            }
            if (keptLines.isEmpty()) return ""
            return keptLines.joinToString(separator = "\n", postfix = if (endsWithNewline) "\n" else "")
        }

        /**
         * Age is trimmed first, so the byte limit only cuts what survived the age cutoff.
         */
        fun trimToRetention(text: String, now: Instant, maxAge: Duration, maxBytes: Int): String =
            trimToMaxBytes(trimToMaxAge(text, now, maxAge), maxBytes)

        fun timestampFromAppLogLine(line: String): Instant? {
            val separatorIndex = line.indexOf(' ')
            // Null when there is no space or the line starts with one; otherwise the text before
            // the first space must parse as an Instant.
            if (separatorIndex <= 0) return null
            return runCatching { Instant.parse(line.substring(0, separatorIndex)) }.getOrNull()
        }
    }
}
