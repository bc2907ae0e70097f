/*
 * Stores string key-value pairs in a properties file that is read once at construction and
 * rewritten in full after every put. One lock guards both reads and writes, so a put and its save
 * complete before another call sees the map.
 */
package ua.fenvovan.mp.common.port

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

class DesktopKeyValueStorage(
    private val file: Path = desktopAppDataDirectory().resolve("key-value.properties"),
) : KeyValueStorage {
    private val lock = Any()
    private val properties = Properties()

    init {
        Files.createDirectories(file.parent)
        if (Files.exists(file)) {
            Files.newInputStream(file).use(properties::load)
        }
    }

    override fun getString(key: String): String? = synchronized(lock) {
        properties.getProperty(key)
    }

    override fun putString(key: String, value: String) = synchronized(lock) {
        properties.setProperty(key, value)
        save()
    }

    private fun save() {
        Files.createDirectories(file.parent)
        // Writing to a temp file in the same directory and then moving it keeps a failed write
        // from truncating the existing file. If the atomic move is refused, a plain replacing move
        // is used.
        val tempFile = Files.createTempFile(file.parent, "${file.fileName}.", ".new")
        Files.newOutputStream(tempFile).use { properties.store(it, null) }
        try {
            Files.move(tempFile, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: IOException) {
            Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
