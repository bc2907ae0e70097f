/*
 * Shares text and files on the desktop through AWT `Desktop`, always putting text on the clipboard
 * and reporting through `clipboardCopies` whether that copy came with a mail draft or replaced it.
 * `shareText` copies first, then tries a `mailto` URI. The two file-sharing methods stage the file
 * in the `shares` folder under `cacheRoot` and open it with the default application. Any failure
 * while staging or opening drops back to `shareText`. The staging folder is emptied at
 * construction and before each new staging, except when the shared file already lies in it.
 */
package ua.fenvovan.mp.common.port

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class DesktopTextShare(
    private val clipboard: Clipboard = DesktopClipboard(),
    private val cacheRoot: Path = desktopCacheDirectory(),
) : TextShare {

    /**
     * One extra buffer slot with `DROP_OLDEST` lets `tryEmit` always succeed without suspending; a
     * slow collector sees only the newest event.
     */
    private val clipboardCopyEvents = MutableSharedFlow<TextShare.ClipboardCopy>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    override val clipboardCopies: SharedFlow<TextShare.ClipboardCopy> = clipboardCopyEvents

    // Files are staged and opened with the default application (see shareLocalFile).
    override val supportsLocalFileShare: Boolean get() = true

    init {
        // Leftovers from an earlier run are removed before anything new is staged.
        clearStagedAttachments()
    }

    override fun shareText(text: String, subject: String) {
        // The copy happens before any mail check, so the text is on the clipboard whether or not a
        // draft opens.
        clipboard.copyText(text, null)
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            clipboardCopyEvents.tryEmit(TextShare.ClipboardCopy.INSTEAD_OF_MAIL)
            return
        }
        val mailto = "mailto:?subject=${subject.encodeMailtoComponent()}&body=${text.encodeMailtoComponent()}"
        // On Windows, overly long mailto URIs are not handed to the mail client; the clipboard copy stands in.
        if (isWindows && mailto.length > MAX_WINDOWS_MAILTO_LENGTH) {
            clipboardCopyEvents.tryEmit(TextShare.ClipboardCopy.INSTEAD_OF_MAIL)
            return
        }
        // `ALONGSIDE_MAIL` is emitted only if `mail` returns normally; any thrown exception
        // reports `INSTEAD_OF_MAIL`, and the clipboard still holds the text.
        runCatching { Desktop.getDesktop().mail(URI(mailto)) }
            .onSuccess { clipboardCopyEvents.tryEmit(TextShare.ClipboardCopy.ALONGSIDE_MAIL) }
            .onFailure { clipboardCopyEvents.tryEmit(TextShare.ClipboardCopy.INSTEAD_OF_MAIL) }
    }

    override fun shareWithAttachment(
        subject: String,
        body: String,
        attachment: ShareAttachment,
        chooserTitle: String?,
    ) {
        try {
            clearStagedAttachments()
            val sharesDir = cacheRoot.resolve("shares")
            Files.createDirectories(sharesDir)
            // The file keeps the attachment's own name, and `Files.write` truncates an existing
            // file of that name.
            val file = sharesDir.resolve(attachment.fileName)
            Files.write(file, attachment.bytes)
            // The staged file is also deleted when the JVM exits normally.
            file.toFile().deleteOnExit()
            openOrFallback(
                file = file.toFile(),
                subject = subject,
                body = body,
                mimeType = attachment.mimeType,
                displayFileName = attachment.fileName,
            )
        } catch (e: Exception) {
            // Text attachments are shared as their UTF-8 decoded content. Otherwise the body is
            // used, or the file name if the body is blank.
            val text = when {
                attachment.mimeType.startsWith("text/") -> attachment.bytes.decodeToString()
                body.isNotBlank() -> body
                else -> attachment.fileName
            }
            shareText(text, subject)
        }
    }

    override fun shareLocalFile(
        subject: String,
        body: String,
        absolutePath: String,
        displayFileName: String,
        mimeType: String,
        chooserTitle: String?,
    ) {
        try {
            val source = Path.of(absolutePath)
            // A source already inside the staging folder must survive the clearing.
            if (!source.toAbsolutePath().normalize().startsWith(cacheRoot.resolve("shares").toAbsolutePath().normalize())) {
                clearStagedAttachments()
            }
            // A missing source throws `IllegalStateException`, which the catch below turns into a
            // text share.
            check(Files.isRegularFile(source)) { "Share file not found: $absolutePath" }
            val sharesDir = cacheRoot.resolve("shares")
            Files.createDirectories(sharesDir)
            val file = sharesDir.resolve(displayFileName)
            // Comparing normalized absolute paths avoids copying a file onto itself.
            // `REPLACE_EXISTING` overwrites a staged file of the same name.
            if (source.toAbsolutePath().normalize() != file.toAbsolutePath().normalize()) {
                Files.copy(source, file, StandardCopyOption.REPLACE_EXISTING)
            }
            file.toFile().deleteOnExit()
            openOrFallback(
                file = file.toFile(),
                subject = subject,
                body = body,
                mimeType = mimeType,
                displayFileName = displayFileName,
            )
        } catch (e: Exception) {
            // Unlike attachments, the local file's content is never read here; only the body or
            // the name is shared.
            val text = when {
                body.isNotBlank() -> body
                else -> displayFileName
            }
            shareText(text, subject)
        }
    }

    private fun openOrFallback(
        file: File,
        subject: String,
        body: String,
        mimeType: String,
        displayFileName: String,
    ) {
        // `mimeType` matters only for the fallback. An exception from `open` propagates to the
        // caller's catch and ends in a text share.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file)
            return
        }
        val text = when {
            mimeType.startsWith("text/") -> file.readText()
            body.isNotBlank() -> body
            else -> displayFileName
        }
        shareText(text, subject)
    }

    override fun clearStagedAttachments() {
        clearDirectoryContents(cacheRoot.resolve("shares"))
    }

    /**
     * A plain file at the folder's path is deleted so that `createDirectories` can succeed
     * afterward.
     */
    private fun clearDirectoryContents(sharesDir: Path) {
        if (!sharesDir.exists()) return
        if (sharesDir.isRegularFile()) {
            sharesDir.deleteIfExists()
            return
        }
        if (!sharesDir.isDirectory()) return
        sharesDir.listDirectoryEntries().forEach { child ->
            runCatching {
                if (child.isDirectory()) {
                    child.toFile().deleteRecursively()
                } else {
                    child.deleteExisting()
                }
            }
        }
    }

    /**
     * `URLEncoder` writes spaces as `+`, which mailto keeps literally, so they become `%20`: "a b"
     * → "a+b" → "a%20b".
     */
    private fun String.encodeMailtoComponent(): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")

    private companion object {
        // Compared against the fully encoded URI length, not the raw text length.
        const val MAX_WINDOWS_MAILTO_LENGTH = 1_900
        // A missing `os.name` becomes an empty string, which counts as not Windows.
        val isWindows = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")
    }
}
