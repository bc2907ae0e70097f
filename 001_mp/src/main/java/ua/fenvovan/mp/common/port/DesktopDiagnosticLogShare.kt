/*
 * Before any mail client starts, the optional attachment is written to disk, so the composer's
 * body can name the saved file's path. The file is then revealed in the file manager. Opening the
 * composer and revealing the file each try java.awt.Desktop first and then fall back to a platform
 * command chosen from the os.name flags. The whole call runs on the IO dispatcher because it
 * writes a file and waits on child processes.
 */
package ua.fenvovan.mp.common.port

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a log through the local mail composer. The attachment is saved to a file
 * whose path is added to the message body, and the file is shown in the file manager.
 */
class DesktopDiagnosticLogShare : DiagnosticLogShare {

    override val available: Boolean = true

    override suspend fun shareDiagnosticLog(
        recipientEmail: String,
        subject: String,
        body: String,
        attachment: DiagnosticLogAttachment?,
    ): DiagnosticLogShareResult = withContext(Dispatchers.IO) {
        // An exception while writing the file is not caught here, so it ends the call before any
        // composer opens.
        val savedFile = attachment?.let(::saveAttachment)
        val attachmentNotice = savedFile?.let {
            "\n\nPlease attach the diagnostic log file:\n${it.absolutePath}\n"
        }.orEmpty()

        val mailOpened = openMailComposer(
            buildMailtoUri(recipientEmail, subject, body.trimEnd(), attachmentNotice),
        )
        // The file is revealed even when the composer opened.
        savedFile?.let(::revealInFileManager)

        // Opened is checked first, so a saved file is only reported when no composer started.
        when {
            mailOpened -> DiagnosticLogShareResult.Opened
            savedFile != null -> DiagnosticLogShareResult.SavedToFile(savedFile.absolutePath)
            else -> DiagnosticLogShareResult.Failed("No email app is set up on this computer.")
        }
    }

    private fun saveAttachment(attachment: DiagnosticLogAttachment): File {
        val downloads = File(System.getProperty("user.home").orEmpty(), "Downloads")
        val directory = if (downloads.isDirectory && downloads.canWrite()) {
            downloads
        } else {
            File(System.getProperty("java.io.tmpdir"), "FenvoVan MP").apply { mkdirs() }
        }
        val timestamp = LocalDateTime.now().format(FILE_TIMESTAMP_FORMAT)
        // For "app.tar.gz" this gives base "app.tar" and extension "gz". A name without a dot such
        // as "crash" keeps itself as base and gets extension "log".
        val base = attachment.fileName.substringBeforeLast('.')
        val extension = attachment.fileName.substringAfterLast('.', missingDelimiterValue = "log")
        return File(directory, "$base-$timestamp.$extension").apply {
            writeBytes(attachment.data)
        }
    }

    private fun buildMailtoUri(
        recipientEmail: String,
        subject: String,
        body: String,
        suffix: String,
    ): URI {
        var safeBody = body
        // Shorten the body until the whole URI fits the length limit.
        while (true) {
            val value = "mailto:${encode(recipientEmail, keepAt = true)}" +
                "?subject=${encode(subject)}&body=${encode(safeBody + suffix)}"
            // Only the body shrinks, so a long subject or file-path notice can still leave the URI
            // over the limit once the body is empty.
            if (value.length <= MAX_MAILTO_LENGTH || safeBody.isEmpty()) return URI(value)
            // Each pass keeps four fifths of the body, so 1000 characters become 800, then 640. A
            // length of 1 drops to 0, which ends the loop.
            safeBody = safeBody.take(safeBody.length * 4 / 5)
        }
    }

    private fun openMailComposer(uri: URI): Boolean {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop?.isSupported(Desktop.Action.MAIL) == true && runCatching { desktop.mail(uri) }.isSuccess) {
            return true
        }

        // Windows has no command fallback, so a failed Desktop.mail call there reports failure.
        if (isWindows) return false
        val command = when {
            isMac -> listOf("open", uri.toString())
            else -> listOf("xdg-open", uri.toString())
        }
        return runCommand(command)
    }

    private fun revealInFileManager(file: File) {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop?.isSupported(Desktop.Action.BROWSE_FILE_DIR) == true &&
            runCatching { desktop.browseFileDirectory(file) }.isSuccess
        ) return

        val command = when {
            isWindows -> listOf("explorer.exe", "/select,", file.absolutePath)
            isMac -> listOf("open", "-R", file.absolutePath)
            else -> listOf("xdg-open", file.parentFile.absolutePath)
        }

        when {
            // explorer.exe is started without waiting for its exit code.
            isWindows -> runCatching { ProcessBuilder(command).start() }
            else -> runCommand(command)
        }
    }

    private fun runCommand(command: List<String>): Boolean = runCatching {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Error output is merged into standard output, which is closed unread.
        process.inputStream.close()
        // exitValue is only read after waitFor reports the process ended. A timeout or any thrown
        // exception yields false.
        process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS) && process.exitValue() == 0
    }.getOrDefault(false)

    private val osName = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)
    private val isWindows = osName.startsWith("windows")
    private val isMac = osName.startsWith("mac")

    /**
     * URLEncoder produces form encoding, so its "+" for a space is rewritten as "%20" for mailto.
     * For example, "a b" becomes "a%20b", and with keepAt "x@y" stays "x@y".
     */
    private fun encode(value: String, keepAt: Boolean = false): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)
            .replace("+", "%20")
            .let { if (keepAt) it.replace("%40", "@") else it }

    private companion object {
        /**
         * This limit is compared against the full encoded URI, not the raw text.
         */
        const val MAX_MAILTO_LENGTH = 1900
        const val COMMAND_TIMEOUT_SECONDS = 10L
        val FILE_TIMESTAMP_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
