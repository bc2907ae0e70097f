package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.FileMetadata
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.FileSystemChild

/**
 * Простой in-memory [FileSystem].
 *
 * Путь хранится в нормализованном виде без ведущего `/` и без пробелов по краям. При записи
 * входной массив копируется, чтобы вызывающий код не мог случайно изменить внутреннее
 * состояние фейка через локально сохранённую ссылку.
 */
class InMemoryFileSystem : FileSystem {
    /**
     * Keys are normalized paths, so " /a/b" and "a/b" name the same entry. Only files are stored;
     * directories exist only as path prefixes.
     */
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * This is a counter, not a clock. Write, append and writeText each add 1 starting from 0, so
     * the first write reports 1.
     */
    private val lastModifiedByPath = mutableMapOf<String, Long>()

    /** Проверяет существование файла. */
    override suspend fun exists(path: String): Boolean =
        files.containsKey(path.normalizedPath())

    /** Читает содержимое существующего файла или бросает [IllegalArgumentException] при отсутствии. */
    override suspend fun read(path: String): ByteArray =
        files[path.normalizedPath()] ?: throw IllegalArgumentException("File not found: $path")

    /** Сохраняет копию данных и увеличивает счётчик lastModified. */
    override suspend fun write(path: String, data: ByteArray) {
        val normalized = path.normalizedPath()
        // Copy, so later edits to the caller's array do not alter the stored content.
        files[normalized] = data.copyOf()
        lastModifiedByPath[normalized] = (lastModifiedByPath[normalized] ?: 0L) + 1L
    }

    /** Удаляет файл и его lastModified из фейкового хранилища; пустой путь игнорируется. */
    override suspend fun delete(path: String) {
        // An empty normalized path, such as "/" or "  ", returns before either map is touched.
        val normalized = path.normalizedPath().ifEmpty { return }
        files.remove(normalized)
        lastModifiedByPath.remove(normalized)
    }

    /** Возвращает файлы в директории, включая вложенные файлы глубже одного уровня. */
    override suspend fun listFiles(path: String): List<FileMetadata> {
        val normalizedDirectory = path.normalizedPath()
        // The trailing slash keeps "ab/c" out of directory "a". An empty directory means the root,
        // where every file matches.
        val prefix = if (normalizedDirectory.isEmpty()) "" else "$normalizedDirectory/"
        return files.mapNotNull { (filePath, data) ->
            val included = if (normalizedDirectory.isEmpty()) {
                true
            } else {
                // A file whose path equals the directory itself is listed too.
                filePath == normalizedDirectory || filePath.startsWith(prefix)
            }
            if (included) FileMetadata(filePath, data.size.toLong()) else null
        }.sortedBy { it.path }
    }

    /**
     * Возвращает прямых детей директории. Вложенные файлы сворачиваются в дочерние
     * директории — в отличие от [listFiles], который плоский.
     */
    override suspend fun listChildren(path: String): List<FileSystemChild> {
        val normalizedDirectory = path.normalizedPath()
        val prefix = if (normalizedDirectory.isEmpty()) "" else "$normalizedDirectory/"
        val childDirs = mutableSetOf<String>()
        val childFiles = mutableListOf<FileSystemChild>()
        for ((filePath, data) in files) {
            val remainder = when {
                normalizedDirectory.isEmpty() -> filePath
                // Unlike listFiles, a file named exactly like the directory is not its own child.
                filePath == normalizedDirectory -> continue
                filePath.startsWith(prefix) -> filePath.removePrefix(prefix)
                else -> continue
            }
            if (remainder.isEmpty()) continue
            val slash = remainder.indexOf('/')
            if (slash >= 0) {
                // Only the first segment is kept, and the set removes duplicates, so "a/b/c" and
                // "a/d" under the root give one directory "a".
                remainder.substring(0, slash).takeIf { it.isNotEmpty() }?.let { childDirs.add(it) }
            } else {
                childFiles.add(FileSystemChild(filePath, isDirectory = false, sizeBytes = data.size.toLong()))
            }
        }
        // Directories report size 0, and their paths get the parent prefix so they match file
        // paths.
        val dirs = childDirs.map { name ->
            FileSystemChild(
                if (normalizedDirectory.isEmpty()) name else "$normalizedDirectory/$name",
                isDirectory = true,
                sizeBytes = 0L,
            )
        }
        // Directories and files are sorted together by full path.
        return (dirs + childFiles).sortedBy { it.path }
    }

    /** Для фейка атомарность симулируется самим присваиванием Map-значения. */
    override suspend fun writeAtomically(path: String, data: ByteArray) = write(path, data)

    /** Возвращает размер файла, либо null если файла нет. */
    override suspend fun sizeBytes(path: String): Long? = files[path.normalizedPath()]?.size?.toLong()

    /** Дописывает [data] в конец файла, создавая его, если его ещё нет. */
    override suspend fun append(path: String, data: ByteArray, forceToDisk: Boolean) {
        val normalized = path.normalizedPath()
        val existing = files[normalized] ?: ByteArray(0)
        // Concatenation builds a new array. forceToDisk has no effect here.
        files[normalized] = existing + data
        lastModifiedByPath[normalized] = (lastModifiedByPath[normalized] ?: 0L) + 1L
    }

    /** Возвращает lastModified из фейкового хранилища. */
    override suspend fun lastModifiedMillis(relativeAppPath: String): Long? =
        lastModifiedByPath[relativeAppPath.normalizedPath()]

    /** Устанавливает lastModified только для существующего фейкового файла. */
    override suspend fun setLastModifiedMillis(relativeAppPath: String, epochMillis: Long) {
        val normalized = relativeAppPath.normalizedPath()
        // Unknown paths are ignored, so a timestamp never exists without a file.
        if (files.containsKey(normalized)) lastModifiedByPath[normalized] = epochMillis
    }

    /** Удобный доступ к тексту уже существующего фейкового файла. */
    fun readText(path: String): String = files.getValue(path.normalizedPath()).decodeToString()

    /** Удобно заполнять in-memory ФС текстом. */
    fun writeText(path: String, text: String) {
        files[path.normalizedPath()] = text.encodeToByteArray()
        val normalized = path.normalizedPath()
        lastModifiedByPath[normalized] = (lastModifiedByPath[normalized] ?: 0L) + 1L
    }

    /** Возвращает копию фейкового дерева для проверок без раскрытия внутренней Map. */
    fun snapshot(): Map<String, ByteArray> = files.mapValues { it.value.copyOf() }

    /** Приводит путь к ключу фейкового хранилища без пробелов по краям и ведущего `/`. */
    private fun String.normalizedPath(): String = trim().trimStart('/')
}
