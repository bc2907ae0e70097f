package ua.fenvovan.mp.common.port

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import kotlin.io.path.isDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [FileSystem] over a directory of the local disk; app paths are relative to [root], with '/'
 * as the separator.
 */
open class DesktopDirectoryFileSystem(
    private val root: Path,
) : FileSystem {
    private fun resolve(path: String): Path {
        val relative = path.toRelativeAppPath()
        return if (relative.isEmpty()) root else root.resolve(relative)
    }

    override suspend fun exists(path: String): Boolean = withContext(Dispatchers.IO) {
        Files.exists(resolve(path))
    }

    override suspend fun read(path: String): ByteArray = withContext(Dispatchers.IO) {
        Files.readAllBytes(resolve(path))
    }

    override suspend fun write(path: String, data: ByteArray) {
        withContext(Dispatchers.IO) {
            val file = resolve(path)
            file.parent?.let { Files.createDirectories(it) }
            Files.write(file, data)
        }
    }

    /**
     * Deletes a file, or a directory with everything in it; a missing path is ignored.
     */
    override suspend fun delete(path: String) {
        withContext(Dispatchers.IO) {
            val target = resolve(path)
            if (target.isDirectory()) {
                target.toFile().deleteRecursively()
            } else {
                Files.deleteIfExists(target)
            }
        }
    }

    /**
     * Every file under [path], at any depth, with paths relative to the root.
     */
    override suspend fun listFiles(path: String): List<FileMetadata> = withContext(Dispatchers.IO) {
        val start = resolve(path)
        if (!start.isDirectory()) return@withContext emptyList()
        val files = mutableListOf<FileMetadata>()
        // The size comes with the walk's own read of each file, so no file is read a second time.
        Files.walkFileTree(start, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile) {
                    files += FileMetadata(
                        path = root.relativize(file).joinToString("/"),
                        sizeBytes = attrs.size(),
                    )
                }
                return FileVisitResult.CONTINUE
            }

            // A file moved or deleted since its folder was read (an atomic write's temp file) is not listed.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                if (exc is NoSuchFileException) FileVisitResult.CONTINUE else throw exc
        })
        files.sortedBy { it.path }
    }

    /**
     * Writes a sibling temp file and moves it over the target.
     */
    override suspend fun writeAtomically(path: String, data: ByteArray) {
        withContext(Dispatchers.IO) {
            val file = resolve(path)
            file.parent?.let { Files.createDirectories(it) }
            // A temp name of its own per write, so two writes of one file don't move each other's.
            val temp = Files.createTempFile(file.parent, "${file.fileName}.", ".tmp")
            Files.write(temp, data)
            moveReplacing(temp, file)
        }
    }

    override suspend fun writeAtomicallyFrom(
        path: String,
        totalBytes: Long,
        readWindow: suspend (offset: Long, length: Int) -> ByteArray,
    ) {
        val file = resolve(path)
        withContext(Dispatchers.IO) {
            file.parent?.let { Files.createDirectories(it) }
            // A temp name of its own per write, so two writes of one file don't move each other's.
            val temp = Files.createTempFile(file.parent, "${file.fileName}.", ".tmp")
            Files.newOutputStream(temp).use { output ->
                var offset = 0L
                while (offset < totalBytes) {
                    val want = minOf(totalBytes - offset, WINDOW_BYTES.toLong()).toInt()
                    val window = readWindow(offset, want)
                    // An empty window ends the source early, as in the default.
                    if (window.isEmpty()) break
                    output.write(window)
                    offset += window.size
                }
            }
            moveReplacing(temp, file)
        }
    }

    override suspend fun sizeBytes(path: String): Long? = withContext(Dispatchers.IO) {
        val file = resolve(path)
        if (Files.exists(file)) Files.size(file) else null
    }

    override suspend fun append(path: String, data: ByteArray, forceToDisk: Boolean) {
        withContext(Dispatchers.IO) {
            val file = resolve(path)
            file.parent?.let { Files.createDirectories(it) }
            val options = buildList {
                add(StandardOpenOption.CREATE)
                add(StandardOpenOption.APPEND)
                if (forceToDisk) add(StandardOpenOption.SYNC)
            }
            Files.write(file, data, *options.toTypedArray())
        }
    }

    override suspend fun move(from: String, to: String) {
        withContext(Dispatchers.IO) {
            val target = resolve(to)
            target.parent?.let { Files.createDirectories(it) }
            moveReplacing(resolve(from), target)
        }
    }

    override suspend fun readRange(path: String, offset: Long, length: Int): ByteArray {
        if (length <= 0 || offset < 0) return byteArrayOf()
        return withContext(Dispatchers.IO) {
            Files.newByteChannel(resolve(path)).use { channel ->
                if (offset >= channel.size()) return@use byteArrayOf()
                channel.position(offset)
                val buffer = java.nio.ByteBuffer.allocate(minOf(length.toLong(), channel.size() - offset).toInt())
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) Unit
                buffer.array().copyOf(buffer.position())
            }
        }
    }

    override suspend fun absolutePath(relativeAppPath: String): String =
        resolve(relativeAppPath).toAbsolutePath().toString()

    override suspend fun lastModifiedMillis(relativeAppPath: String): Long? = withContext(Dispatchers.IO) {
        val file = resolve(relativeAppPath)
        if (Files.exists(file)) Files.getLastModifiedTime(file).toMillis() else null
    }

    override suspend fun setLastModifiedMillis(relativeAppPath: String, epochMillis: Long) {
        withContext(Dispatchers.IO) {
            val file = resolve(relativeAppPath)
            if (Files.exists(file)) Files.setLastModifiedTime(file, FileTime.fromMillis(epochMillis))
        }
    }

    override suspend fun createDirectory(path: String) {
        withContext(Dispatchers.IO) {
            Files.createDirectories(resolve(path))
        }
    }

    private fun moveReplacing(from: Path, to: Path) {
        try {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private companion object {
        const val WINDOW_BYTES = 1024 * 1024
    }
}
