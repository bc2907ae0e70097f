/*
 * Shares text and files on the desktop through AWT. Text goes to the mail client as a mailto URI,
 * or to the clipboard when mail is unsupported. An attachment or local file is first staged in the
 * shares folder and then opened with its default application. If opening is unsupported, or any
 * step throws, the share falls back to a text share built from the file's text, the body or the
 * file name.
 */
package ua.fenvovan.mp.common.port

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeBytes

/**
 * Staged copies live in cacheRoot/shares, which is emptied at construction and before each share
 * of a file from elsewhere, so only the latest one stays.
 */
class DesktopTextShare(
    private val clipboard: Clipboard = DesktopClipboard(),
    private val cacheRoot: Path = desktopCacheDirectory(),
) : TextShare {
    init {
        clearStagedAttachments()
    }

    override fun shareText(text: String, subject: String) {
        // Both the platform and the mail action must be supported before the mail client is used;
        // otherwise the text goes to the clipboard.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            val mailto = URI(
                "mailto",
                "",
                "subject=${encodeMailtoComponent(subject)}&body=${encodeMailtoComponent(text)}",
                null,
            )
            Desktop.getDesktop().mail(mailto)
        } else {
            clipboard.copyText(text, null)
        }
    }

    override fun shareWithAttachment(
        subject: String,
        body: String,
        attachment: ShareAttachment,
        chooserTitle: String?,
    ) {
        try {
            clearStagedAttachments()
            val sharesDir = cacheRoot.resolve("shares").createDirectories()
            // The attachment's file name is used as given inside the shares folder, and writeBytes
            // replaces any existing file with that name.
            val file = sharesDir.resolve(attachment.fileName)
            file.writeBytes(attachment.data)
            // deleteOnExit also removes the staged file when the JVM shuts down normally, in
            // addition to the clearing before the next share.
            file.toFile().deleteOnExit()
            openOrFallback(file.toFile(), subject, body, attachment.mimeType, attachment.fileName)
        } catch (e: Exception) {
            // On any failure, text MIME types are shared as their UTF-8 decoded bytes, otherwise
            // as the body, or as the file name when the body is blank.
            val fallbackText = when {
                attachment.mimeType.startsWith("text/") -> attachment.data.decodeToString()
                body.isNotBlank() -> body
                else -> attachment.fileName
            }
            shareText(fallbackText, subject)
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
            // A missing source throws IllegalStateException, which the catch below turns into a
            // text share of the body, or of the display name when the body is blank.
            check(source.isRegularFile()) { "Share file not found: $absolutePath" }
            val sharesDir = cacheRoot.resolve("shares").createDirectories()
            val target = sharesDir.resolve(displayFileName)
            // The copy is skipped when the source already is the target, for example when a file
            // already staged under the same display name is shared again.
            if (source.toAbsolutePath().normalize() != target.toAbsolutePath().normalize()) {
                source.copyTo(target, overwrite = true)
            }
            target.toFile().deleteOnExit()
            openOrFallback(target.toFile(), subject, body, mimeType, displayFileName)
        } catch (e: Exception) {
            shareText(body.ifBlank { displayFileName }, subject)
        }
    }

    private fun openOrFallback(
        file: File,
        subject: String,
        body: String,
        mimeType: String,
        displayFileName: String,
    ) {
        // When opening is unsupported, text files are read back as UTF-8 and shared as text, and
        // other types fall back to the body or file name.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file)
        } else {
            val fallbackText = when {
                mimeType.startsWith("text/") -> file.readText()
                body.isNotBlank() -> body
                else -> displayFileName
            }
            shareText(fallbackText, subject)
        }
    }

    fun clearStagedAttachments() {
        clearDirectoryContents(cacheRoot.resolve("shares"))
    }

    // Removes a stray file at the shares path, or empties the directory; per-entry failures are ignored.
    private fun clearDirectoryContents(sharesDir: Path) {
        if (!sharesDir.exists()) return
        if (sharesDir.isRegularFile()) {
            sharesDir.deleteIfExists()
            return
        }
        if (!sharesDir.isDirectory()) return
        sharesDir.listDirectoryEntries().forEach { child ->
            runCatching {
                // Subdirectories are removed with their contents; files go through Files.delete,
                // which throws on failure, and runCatching swallows that for the one entry.
                if (child.isDirectory()) {
                    child.toFile().deleteRecursively()
                } else {
                    Files.delete(child)
                }
            }
        }
    }

    /**
     * URLEncoder uses form encoding, where a space becomes "+", while a literal plus is already
     * escaped as %2B; so "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
     */
    private fun encodeMailtoComponent(value: String): String =
        URLEncoder
            .encode(value, StandardCharsets.UTF_8)
            .replace("+", "%20")
}
