/*
 * Builds ZIP archives with the JDK's ZipOutputStream at default compression, from a single file or
 * directory tree, or from an explicit list of files mapped to entry names. zip and zipEntries
 * resolve paths through the given FileSystem and write through writeArchive. writeArchive fills a
 * temporary file and only then replaces the target archive. zipToBytes builds the archive in
 * memory instead. All paths poll isCancelled between files and throw CancellationException when it
 * returns true.
 */
package ua.fenvovan.mp.common.port

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipOutputStreamArchiveCreator : ZipArchiveCreator {

    override suspend fun zip(
        fileSystem: FileSystem,
        sourcePath: String,
        archivePath: String,
        isCancelled: () -> Boolean
    ) {
        val source = File(fileSystem.absolutePath(sourcePath))
        // A missing source fails with IllegalStateException before any archive or directory is
        // created.
        check(source.exists()) { "ZIP source not found: $sourcePath" }
        val archive = fileSystem.absolutePath(archivePath)
        writeArchive(archive, isCancelled) { zip ->
            addSource(zip, source, isCancelled)
        }
    }

    override suspend fun zipToBytes(
        fileSystem: FileSystem,
        sourcePath: String,
        isCancelled: () -> Boolean
    ): ByteArray {
        val source = File(fileSystem.absolutePath(sourcePath))
        check(source.exists()) { "ZIP source not found: $sourcePath" }
        val bytes = ByteArrayOutputStream()
        // The bytes are read only after use has closed the ZipOutputStream, because closing writes
        // the central directory that makes the archive readable.
        ZipOutputStream(bytes).use { zip ->
            zip.setLevel(Deflater.DEFAULT_COMPRESSION)
            addSource(zip, source, isCancelled)
        }
        return bytes.toByteArray()
    }

    override suspend fun zipEntries(
        sourceFileSystem: FileSystem,
        entries: List<ZipArchiveEntry>,
        archiveFileSystem: FileSystem,
        archivePath: String,
        isCancelled: () -> Boolean
    ) {
        // Sorting by lowercased entry name makes entry order independent of list order. Every
        // source is checked to be a regular file before the archive is opened, so a bad entry
        // creates no file. ZipOutputStream rejects two entries with the same name by throwing
        // ZipException.
        val sources = entries
            .sortedBy { it.entryName.lowercase() }
            .map { entry ->
                throwIfCancelled(isCancelled)
                val source = File(sourceFileSystem.absolutePath(entry.sourcePath))
                check(source.isFile) { "ZIP entry source not found: ${entry.sourcePath}" }
                source to entry.entryName.replace('\\', '/')
            }
        val archive = archiveFileSystem.absolutePath(archivePath)
        writeArchive(archive, isCancelled) { zip ->
            sources.forEach { (source, entryName) ->
                throwIfCancelled(isCancelled)
                addFile(zip, source, entryName)
            }
        }
    }

    private fun writeArchive(
        archivePath: String,
        isCancelled: () -> Boolean,
        fill: (ZipOutputStream) -> Unit
    ) {
        val archive = File(archivePath)
        archive.parentFile?.let { parent ->
            check(parent.isDirectory || parent.mkdirs()) {
                "Unable to create directory: ${parent.path}"
            }
        }
        // The archive is written to a temporary file first and then moved into place.
        val temporaryArchive = File("${archive.path}.zip.tmp")
        try {
            throwIfCancelled(isCancelled)
            FileOutputStream(temporaryArchive).use { out ->
                ZipOutputStream(out).use { zip ->
                    zip.setLevel(Deflater.DEFAULT_COMPRESSION)
                    fill(zip)
                }
            }
            // Cancellation is checked again after writing, so an existing archive is not deleted
            // for a run that was cancelled.
            throwIfCancelled(isCancelled)
            check(!archive.exists() || archive.delete()) {
                "Unable to replace existing archive: $archivePath"
            }
            // renameTo can fail, for example across file systems, so the fallback copies the bytes
            // and then removes the temporary file.
            if (!temporaryArchive.renameTo(archive)) {
                temporaryArchive.copyTo(archive, overwrite = true)
                temporaryArchive.delete()
            }
        } catch (error: Throwable) {
            // Any failure, including cancellation, removes the partial temporary file and rethrows
            // the original error unchanged.
            temporaryArchive.delete()
            throw error
        }
    }

    private fun addSource(
        zip: ZipOutputStream,
        source: File,
        isCancelled: () -> Boolean
    ) {
        if (source.isFile) {
            addFile(zip, source, source.name)
        } else {
            check(source.isDirectory) { "ZIP source is neither file nor directory: ${source.path}" }
            // The root directory's own name becomes the prefix, so "docs" containing "a.txt"
            // yields the entry "docs/a.txt".
            addDirectory(zip, source, "${source.name}/", isCancelled)
        }
    }

    private fun addDirectory(
        zip: ZipOutputStream,
        directory: File,
        entryPrefix: String,
        isCancelled: () -> Boolean
    ) {
        // A null listing is treated as empty. Empty directories produce no entries, and children
        // that are neither files nor directories are skipped.
        directory.listFiles()
            .orEmpty()
            .sortedBy { it.name.lowercase() }
            .forEach { child ->
                throwIfCancelled(isCancelled)
                if (child.isDirectory) {
                    addDirectory(zip, child, "$entryPrefix${child.name}/", isCancelled)
                } else if (child.isFile) {
                    addFile(zip, child, "$entryPrefix${child.name}")
                }
            }
    }

    private fun addFile(zip: ZipOutputStream, file: File, entryName: String) {
        // Backslashes become forward slashes as ZIP entry names require, and the entry keeps the
        // file's modification time.
        val entry = ZipEntry(entryName.replace('\\', '/')).apply {
            method = ZipEntry.DEFLATED
            time = file.lastModified()
        }
        zip.putNextEntry(entry)
        file.inputStream().use { input -> input.copyTo(zip) }
        zip.closeEntry()
    }

    private fun throwIfCancelled(isCancelled: () -> Boolean) {
        // This is the java.util.concurrent exception, which Kotlin coroutines alias as their own
        // CancellationException.
        if (isCancelled()) throw CancellationException("ZIP cancelled")
    }
}
