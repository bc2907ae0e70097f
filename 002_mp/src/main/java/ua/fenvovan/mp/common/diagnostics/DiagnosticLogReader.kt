/*
 * Reads the app and crash logs through the FileSystem port at fixed paths and trims each one to
 * the maximum log age. It then joins them into one export text with section headers and builds a
 * share message that carries user-supplied context. The combined reader calls both single-log
 * readers, so the size and presence checks reread the files on every call.
 */
package ua.fenvovan.mp.common.diagnostics

import kotlin.time.Clock
import ua.fenvovan.mp.common.port.FileSystem

/**
 * Reads diagnostic and crash logs from the diagnostics directory.
 */
class DiagnosticLogReader(
    private val diagnosticLogFileSystem: FileSystem,
    private val appVersion: String,
) {
    /**
     * Returns null when the file is missing or when the trimmed text is blank, so a log whose
     * entries have all expired is treated the same as an absent one.
     */
    suspend fun readAppLogText(): String? {
        if (!diagnosticLogFileSystem.exists("device/diagnostics/app.log")) return null
        val path = "device/diagnostics/app.log"
        val raw = diagnosticLogFileSystem.read(path).decodeToString()
        // The cutoff is based on the current clock, so repeated calls on an unchanged file can
        // return less text over time.
        return RingBufferFileLogger.trimToMaxAge(
            text = raw,
            now = Clock.System.now(),
            maxAge = DiagnosticLogDefaults.MAX_LOG_AGE,
        ).takeIf { it.isNotBlank() }
    }

    suspend fun readCrashLogText(): String? {
        if (!diagnosticLogFileSystem.exists("device/diagnostics/crash.log")) return null
        val path = "device/diagnostics/crash.log"
        val raw = diagnosticLogFileSystem.read(path).decodeToString()
        return CrashLogRecorder.trimToMaxAge(
            text = raw,
            now = Clock.System.now(),
            maxAge = DiagnosticLogDefaults.MAX_LOG_AGE,
        ).takeIf { it.isNotBlank() }
    }

    suspend fun readCombinedDiagnosticLogText(): String? {
        val appLog = readAppLogText()
        val crashLog = readCrashLogText()
        return when {
            // Only this branch yields null, which lets callers use one null check for "nothing to
            // export".
            appLog == null && crashLog == null -> null
            // With only a crash log, the result is the header, a blank line, and the crash text
            // with trailing whitespace trimmed, followed by one newline.
            appLog == null -> buildString {
                appendLine("=== Crash log ===")
                appendLine()
                append(crashLog!!.trimEnd())
                appendLine()
            }
            // An app log on its own is returned unchanged, without a header or any end trimming.
            crashLog == null -> appLog
            else -> buildString {
                appendLine("=== Application log ===")
                appendLine()
                append(appLog.trimEnd())
                appendLine()
                appendLine()
                appendLine("=== Crash log ===")
                appendLine()
                append(crashLog.trimEnd())
                appendLine()
            }
        }
    }

    /**
     * Counts the raw file bytes before age trimming, so it can exceed the size of readAppLogText's
     * result. A missing file gives 0.
     */
    suspend fun appLogSizeBytes(): Long = readTextSizeBytes("device/diagnostics/app.log")

    /**
     * Measures the UTF-8 bytes of the combined text, headers included, and gives 0 when neither
     * log has content left.
     */
    suspend fun combinedDiagnosticLogSizeBytes(): Long {
        val combined = readCombinedDiagnosticLogText() ?: return 0L
        return combined.encodeToByteArray().size.toLong()
    }

    /**
     * A crash log whose content is all expired or blank counts as absent.
     */
    suspend fun hasCrashLog(): Boolean = readCrashLogText() != null

    /**
     * Each file is checked and deleted on its own, so a missing app log does not stop the crash
     * log from being deleted.
     */
    suspend fun clearMessageAndCrashLogs() {
        val appPath = "device/diagnostics/app.log"
        if (diagnosticLogFileSystem.exists(appPath)) diagnosticLogFileSystem.delete(appPath)
        val crashPath = "device/diagnostics/crash.log"
        if (diagnosticLogFileSystem.exists(crashPath)) diagnosticLogFileSystem.delete(crashPath)
    }

    fun formatDiagnosticLogForExport(
        logText: String,
        openReason: String? = null,
        problemDescription: String? = null,
    ): String {
        val reason = openReason?.trim().orEmpty()
        val problem = problemDescription?.trim().orEmpty()
        // Inputs that are null or only whitespace, such as "  ", trim to empty and leave logText
        // unchanged.
        if (reason.isEmpty() && problem.isEmpty()) return logText
        return buildString {
            if (reason.isNotEmpty()) {
                appendLine("=== Troubleshoot open reason ===")
                appendLine()
                appendLine(reason)
                appendLine()
            }
            if (problem.isNotEmpty()) {
                appendLine("=== Describe reproducible problem ===")
                appendLine()
                appendLine(problem)
                appendLine()
            }
            append(logText)
        }
    }

    fun buildShareBody(
        profilePath: String?,
        includesCrashLog: Boolean = false,
        openReason: String? = null,
        problemDescription: String? = null,
    ): String =
        buildString {
            appendLine("FenvoVan diagnostic log")
            appendLine("App version: $appVersion")
            if (profilePath != null) appendLine("Active profile: $profilePath")
            val reason = openReason?.trim().orEmpty()
            if (reason.isNotEmpty()) appendLine("Troubleshoot open reason: $reason")
            val problem = problemDescription?.trim().orEmpty()
            if (problem.isNotEmpty()) {
                appendLine("Describe reproducible problem:")
                appendLine(problem)
            }
            appendLine()
            // The flag only chooses the wording of this line; the caller decides what is actually
            // attached.
            when {
                includesCrashLog -> appendLine("Combined application and crash log attached.")
                else -> appendLine("Application log attached.")
            }
        }

    /**
     * Reads the whole file into memory just to count its bytes.
     */
    private suspend fun readTextSizeBytes(path: String): Long =
        if (!diagnosticLogFileSystem.exists(path)) 0L
        else diagnosticLogFileSystem.read(path).size.toLong()
}
