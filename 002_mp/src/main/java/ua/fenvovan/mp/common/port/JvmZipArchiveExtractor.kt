/*
 * Reads ZIP archives either from a byte array into a list of ArchiveEntry values or from a file
 * reached through a FileSystem, to list entry paths or copy one entry to disk. Both routes decode
 * entry names by trying each charset from entryCharsets in order and keeping the first under which
 * every name decodes. Paths shown to callers come from archivePath, and findEntry accepts either
 * those paths or raw names. Single-entry extraction writes to a temporary sibling file and moves
 * it into place only after the copy finishes.
 */
package ua.fenvovan.mp.common.port

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class JvmZipArchiveExtractor : ZipArchiveExtractor {

    /**
     * Returns the first charset's full result. A malformed name (IllegalArgumentException) or a
     * ZipException moves on to the next charset, while the IllegalStateException from the size cap
     * in copyToLimited escapes at once without a retry.
     */
    override fun extract(zipData: ByteArray): List<ArchiveEntry> {
        var lastError: Throwable? = null
        for (charset in entryCharsets()) {
            try {
                return extractWithCharset(zipData, charset)
            } catch (error: IllegalArgumentException) {
                lastError = error
            } catch (error: ZipException) {
                lastError = error
            }
        }
        throw lastError ?: ZipException("Unable to read ZIP entries.")
    }

    override suspend fun listEntryPaths(
        fileSystem: FileSystem,
        archivePath: String,
    ): List<String> {
        val archiveFile = File(fileSystem.absolutePath(archivePath))
        // openZipFile has already decoded every name, and use closes the ZipFile even if mapping
        // throws.
        return archiveFile.openZipFile().use { zip ->
            zip.entries().asSequence().map { entry -> this.archivePath(entry) }.toList()
        }
    }

    override suspend fun extractEntryToFile(
        archiveFileSystem: FileSystem,
        archivePath: String,
        entryPath: String,
        targetFileSystem: FileSystem,
        targetPath: String,
    ) {
        val archiveFile = File(archiveFileSystem.absolutePath(archivePath))
        // The target path only ever receives a complete file, because the copy lands here first
        // and is moved at the end.
        val temporaryOutputPath = "$targetPath.unzip.tmp"
        val temporaryOutput = File(targetFileSystem.absolutePath(temporaryOutputPath))
        temporaryOutput.parentFile?.let { parent ->
            if (!parent.isDirectory && !parent.mkdirs()) error("Unable to create directory: ${parent.path}")
        }
        val extracted = try {
            archiveFile.openZipFile().use { zip ->
                val entry = zip.findEntry(entryPath)
                // A missing or directory entry yields false, so the ZipFile is closed before the
                // temporary file is deleted and the error is thrown.
                if (entry == null || entry.isDirectory) {
                    false
                } else {
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(temporaryOutput).use { output ->
                            input.copyToFixedBuffer(output)
                        }
                    }
                    true
                }
            }
        } catch (error: Throwable) {
            // Any failure while opening or copying removes the partial temporary file before
            // rethrowing.
            temporaryOutput.delete()
            throw error
        }
        if (!extracted) {
            temporaryOutput.delete()
            throw UnsupportedOperationException("Zip entry not found: $entryPath")
        }
        targetFileSystem.move(temporaryOutputPath, targetPath)
    }

    private fun File.openZipFile(): ZipFile {
        var lastError: Throwable? = null
        for (charset in entryCharsets()) {
            try {
                val zip = ZipFile(this, charset)
                try {
                    // Reading every entry name forces it to be decoded under this charset, so a
                    // malformed name fails here rather than during later use.
                    zip.entries().asSequence().forEach { entry -> entry.name }
                    return zip
                } catch (error: Throwable) {
                    // The handle is closed before the error reaches the outer catch, which retries
                    // with the next charset only for IllegalArgumentException or ZipException.
                    zip.close()
                    throw error
                }
            } catch (error: IllegalArgumentException) {
                lastError = error
            } catch (error: ZipException) {
                lastError = error
            }
        }
        throw lastError ?: ZipException("Unable to open ZIP: $path")
    }

    /**
     * The direct lookup matches raw names only, while the scan also matches the Unicode-path form
     * returned by listEntryPaths.
     */
    private fun ZipFile.findEntry(sourcePath: String): ZipEntry? {
        getEntry(sourcePath)?.let { return it }
        return entries().asSequence().firstOrNull { entry ->
            archivePath(entry) == sourcePath || entry.name == sourcePath
        }
    }

    private fun extractWithCharset(zipData: ByteArray, charset: Charset): List<ArchiveEntry> =
        ZipInputStream(ByteArrayInputStream(zipData), charset).use { input ->
            buildList {
                while (true) {
                    val entry = input.nextEntry ?: break
                    val entryPath = archivePath(entry)
                    if (entry.isDirectory) {
                        add(ArchiveEntry(entryPath, ByteArray(0), true))
                    } else {
                        val output = ByteArrayOutputStream()
                        // Each entry is capped separately, so the archive as a whole can hold more
                        // than the cap.
                        input.copyToLimited(output, MAX_IN_MEMORY_DOWNLOAD_BYTES)
                        add(ArchiveEntry(entryPath, output.toByteArray()))
                    }
                    input.closeEntry()
                }
            }
        }

    /**
     * There is no limit here, since this copy streams to a file rather than to memory.
     */
    private fun InputStream.copyToFixedBuffer(output: OutputStream) {
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
        }
    }

    private fun InputStream.copyToLimited(output: OutputStream, maxBytes: Int) {
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        var total = 0
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            total += count
            // The check comes before the write, so exactly the cap is allowed: with 8192-byte
            // reads a total of 33554432 passes, and the next read that pushes past it throws.
            if (total > maxBytes) {
                error("In-memory ZIP entry exceeds $maxBytes bytes.")
            }
            output.write(buffer, 0, count)
        }
    }

    /**
     * Prefers the path from the Info-ZIP Unicode Path extra field over the
     * entry's own name.
     */
    private fun archivePath(entry: ZipEntry): String = unicodePathFromExtra(entry.extra) ?: entry.name

    private fun unicodePathFromExtra(extra: ByteArray?): String? {
        val bytes = extra ?: return null
        var offset = 0
        // Each extra record is a 2-byte ID and a 2-byte data length, both little-endian, followed
        // by the data. A record whose data runs past the array ends the search with null.
        while (offset + EXTRA_HEADER_SIZE <= bytes.size) {
            val headerId = uint16LE(bytes, offset)
            val dataSize = uint16LE(bytes, offset + 2)
            val dataOffset = offset + EXTRA_HEADER_SIZE
            val nextOffset = dataOffset + dataSize
            if (nextOffset > bytes.size) return null
            // For example, ID bytes 75 70 and length bytes 0A 00 give dataSize 10, so the name is
            // bytes 9 to 13 of the array. A field of 5 bytes or fewer carries no name and is
            // skipped.
            if (headerId == UNICODE_PATH_EXTRA_ID && dataSize > UNICODE_PATH_PREFIX_SIZE) {
                // Info-ZIP field version is byte 0; CRC32 of the original name is bytes 1..4.
                return bytes.decodeToString(startIndex = dataOffset + UNICODE_PATH_PREFIX_SIZE, endIndex = nextOffset)
            }
            offset = nextOffset
        }
        return null
    }

    private companion object {
        const val COPY_BUFFER_SIZE = 8 * 1024
        /**
         * This is 32 MiB, or 33554432 bytes, per entry read into memory.
         */
        const val MAX_IN_MEMORY_DOWNLOAD_BYTES = 32 * 1024 * 1024
        const val EXTRA_HEADER_SIZE = 4
        const val UNICODE_PATH_EXTRA_ID = 0x7075
        const val UNICODE_PATH_PREFIX_SIZE = 5

        /**
         * UTF-8 goes first because it can reject malformed byte sequences, while ISO-8859-1 maps
         * every byte to a character and so comes last. IBM866 and IBM437 are added only when the
         * running JVM supports them.
         */
        fun entryCharsets(): List<Charset> = buildList {
            add(Charsets.UTF_8)
            charsetOrNull("IBM866")?.let(::add)
            charsetOrNull("IBM437")?.let(::add)
            add(Charsets.ISO_8859_1)
        }

        fun charsetOrNull(name: String): Charset? =
            try {
                Charset.forName(name)
            } catch (_: Exception) {
                null
            }

        /**
         * For example, bytes 0x75 and 0x70 give 0x7075, and masking with 0xFF stops sign extension
         * of bytes above 0x7F.
         */
        fun uint16LE(data: ByteArray, offset: Int): Int =
            (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
    }
}
