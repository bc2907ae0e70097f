/*
 * Builds plain-text crash entries and keeps them in device/diagnostics/crash.log on the injected
 * FileSystem. recordCrash turns a Throwable into a summary and a stack trace, and
 * buildCrashEntryFromDetails formats the entry with the current time. The blocking writer then
 * passes the entry to appendToCrashLog. That method reads the whole file and skips the entry if it
 * repeats the last one apart from its Timestamp line. Otherwise it joins the entry on with a
 * separator, prunes entries older than DiagnosticLogDefaults.MAX_LOG_AGE and rewrites the file.
 */
package ua.fenvovan.mp.common.diagnostics

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

import ua.fenvovan.mp.common.port.FileSystem

/**
 * Appends crash reports to `crash.log` in diagnostics.
 */
class CrashLogRecorder(
    diagnosticLogFileSystem: FileSystem,
    private val appVersion: String,
) {
    fun recordCrash(threadName: String, throwable: Throwable) {
        // Uses the simple class name and the message, each empty when null, so an exception
        // without a message gives "IllegalStateException: ".
        val exceptionSummary = "${throwable::class.simpleName.orEmpty()}: ${throwable.message.orEmpty()}"
        recordCrashReport(
            threadName = threadName,
            exceptionSummary = exceptionSummary,
            stackTrace = throwable.stackTraceToString(),
        )
    }

    fun recordCrashReport(
        threadName: String,
        exceptionSummary: String,
        stackTrace: String,
    ) {
        val entry =
            buildCrashEntryFromDetails(
                threadName = threadName,
                exceptionSummary = exceptionSummary,
                stackTrace = stackTrace,
                appVersion = appVersion,
            )
        // Blocks until the write completes; the writer swallows any failure, so recording a crash
        // does not throw from here.
        syncWriter.append(entry)
    }

    /** Blocking writer used to append entries to the crash log. */
    private val syncWriter: CrashLogSyncWriter =
        CrashLogSyncWriter(diagnosticLogFileSystem)

    companion object {
        private const val ENTRY_SEPARATOR = "\n\n---\n\n"

        /** Entry text without its Timestamp line, used to detect duplicate entries. */
        internal fun crashEntryFingerprint(entry: String): String =
            entry.lineSequence()
                .filterNot { it.startsWith("Timestamp:") }
                .joinToString("\n")

        fun buildCrashEntry(threadName: String, throwable: Throwable, appVersion: String): String {
            val exceptionSummary = "${throwable::class.simpleName.orEmpty()}: ${throwable.message.orEmpty()}"
            return buildCrashEntryFromDetails(
                threadName = threadName,
                exceptionSummary = exceptionSummary,
                stackTrace = throwable.stackTraceToString(),
                appVersion = appVersion,
            )
        }

        fun buildCrashEntryFromDetails(
            threadName: String,
            exceptionSummary: String,
            stackTrace: String,
            appVersion: String,
        ): String = buildString {
            appendLine("FenvoVan MP crash")
            // trimToMaxAge and crashEntryFingerprint both look for this "Timestamp:" prefix, so
            // renaming it breaks age pruning and duplicate detection.
            appendLine("Timestamp: ${Clock.System.now()}")
            appendLine("App version: $appVersion")
            appendLine("Thread: $threadName")
            appendLine("Exception: $exceptionSummary")
            appendLine("Stack trace:")
            append(stackTrace)
        }

        fun trimToMaxAge(
            text: String,
            now: Instant,
            maxAge: Duration,
        ): String {
            if (text.isBlank()) return text
            val cutoff = now.minus(maxAge)
            val endsWithSeparator = text.endsWith(ENTRY_SEPARATOR)
            val entries = text.split(ENTRY_SEPARATOR)
            val kept =
                entries.filter { entry ->
                    val timestamp = timestampFromCrashEntry(entry)
                    // Blocks with no parseable timestamp are kept, so age pruning only removes
                    // entries it can date.
                    timestamp == null || timestamp >= cutoff
                }
            if (kept.isEmpty()) return ""
            val joined = kept.joinToString(ENTRY_SEPARATOR)
            // Without a trailing separator, trimEnd drops any whitespace left at the end of the
            // last kept entry.
            return if (endsWithSeparator) "$joined$ENTRY_SEPARATOR" else joined.trimEnd()
        }

        fun timestampFromCrashEntry(entry: String): Instant? {
            val line =
                entry.lineSequence()
                    .firstOrNull { it.startsWith("Timestamp:") }
                    ?: return null
            val raw = line.removePrefix("Timestamp:").trim()
            if (raw.isEmpty()) return null
            // Instant.parse reads the ISO-8601 form that Clock.System.now() prints in
            // buildCrashEntryFromDetails; any other text gives null.
            return runCatching { Instant.parse(raw) }.getOrNull()
        }

        internal suspend fun appendToCrashLog(
            diagnosticLogFileSystem: FileSystem,
            entry: String,
        ) {
            val normalizedEntry = entry.trim()
            val existing =
                if (diagnosticLogFileSystem.exists("device/diagnostics/crash.log")) {
                    diagnosticLogFileSystem.read("device/diagnostics/crash.log").decodeToString()
                } else {
                    ""
                }
            if (existing.isNotBlank()) {
                // With no separator in the file, the whole file counts as the last entry, because
                // existing is passed as the missing-delimiter value.
                val lastEntry = existing.substringAfterLast(ENTRY_SEPARATOR, existing).trim()
                // Only the newest entry is compared, so a crash repeating back to back is stored
                // once, while an identical older entry does not block it.
                if (crashEntryFingerprint(lastEntry) == crashEntryFingerprint(normalizedEntry)) {
                    return
                }
            }
            val combined =
                if (existing.isBlank()) {
                    normalizedEntry
                } else {
                    existing.trimEnd() + ENTRY_SEPARATOR + normalizedEntry
                }
            // Pruning runs on every append, and the new entry is dated now, so only older entries
            // can fall past the cutoff.
            val retained = trimToMaxAge(combined, Clock.System.now(), DiagnosticLogDefaults.MAX_LOG_AGE)
            diagnosticLogFileSystem.writeAtomically("device/diagnostics/crash.log", retained.encodeToByteArray())
        }
    }
}
