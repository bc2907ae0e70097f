/*
 * Keeps string tokens in a Java Properties map that is loaded once from a file at construction and
 * written back in full after every change. All reads and changes hold one lock, so a change and
 * its save finish before any other caller sees the map. Each save writes a temporary sibling file
 * and then moves it over the real file. Access to the file is narrowed to its owner at start-up
 * and again after each save.
 */
package ua.fenvovan.mp.common.port

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.moveTo
import kotlin.io.path.outputStream

class DesktopSecureTokenStorage(
    private val file: Path = desktopAppDataDirectory().resolve("secure-tokens.properties"),
) : SecureTokenStorage {
    /**
     * Guards both the in-memory map and the file, so two concurrent saves never write the
     * temporary file at once.
     */
    private val lock = Any()
    private val properties = Properties()

    init {
        Files.createDirectories(file.parent)
        if (file.exists()) {
            file.inputStream().use(properties::load)
        }
        restrictPermissions()
    }

    /**
     * Reads only the in-memory copy; after construction the disk is never read again, so outside
     * edits to the file are not seen.
     */
    fun peek(key: String): String? = synchronized(lock) {
        properties.getProperty(key)
    }

    override suspend fun read(key: String): String? = peek(key)

    override suspend fun write(key: String, value: String) {
        synchronized(lock) {
            properties.setProperty(key, value)
            save()
        }
    }

    override suspend fun delete(key: String) {
        synchronized(lock) {
            // Removing a key that is absent still rewrites the whole file.
            properties.remove(key)
            save()
        }
    }

    override suspend fun clear() {
        synchronized(lock) {
            properties.clear()
            save()
        }
    }

    // Writes to a sibling temp file first, then replaces the real file, atomically where supported.
    private fun save() {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling("${file.fileName}.new")
        // The temporary file is the target's name plus ".new", for example
        // secure-tokens.properties.new, in the same directory, so the move never crosses file
        // systems.
        temp.outputStream().use { properties.store(it, "FenvoVan MP secure tokens") }
        try {
            temp.moveTo(file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            temp.moveTo(file, StandardCopyOption.REPLACE_EXISTING)
        }
        restrictPermissions()
    }

    // Best effort: leaves read/write access to the owner only, ignoring any failure.
    private fun restrictPermissions() {
        runCatching {
            // The first two calls remove read and write for everyone and the last two grant them
            // back to the owner alone; in the reverse order the owner would also lose access.
            file.toFile().setReadable(false, false)
            file.toFile().setWritable(false, false)
            file.toFile().setReadable(true, true)
            file.toFile().setWritable(true, true)
        }
    }
}
