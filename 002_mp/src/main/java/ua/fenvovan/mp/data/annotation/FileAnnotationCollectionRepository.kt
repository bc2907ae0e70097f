/*
 * Keeps annotation collections as JSON files, one file per collection id, with an in-memory cache
 * in front of the reads. Every edit method loads the collection through ensureCollection, changes
 * it and writes it back through saveCollection. Cached entries are stamped with the file's
 * modification time and size, so a file changed on disk is decoded again on its next load. Writes,
 * deletes and renames run inside a SyncApplyGate hold on the affected path. The cache map is read
 * and written only while cacheMutex is held.
 */
package ua.fenvovan.mp.data.annotation

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.annotation.legacy.ClassicBookmarksImporter
import ua.fenvovan.mp.data.annotation.persistence.AnnotationCollectionJsonCodec
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.annotation.AnnotationPaths
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Файловый репозиторий коллекций аннотаций: один `AnnotationCollection` на collection id.
 *
 * Файлы лежат в `user/annotations/<collectionId>.annotations.json`. Read/edit — load →
 * ensureCollection → изменить → saveCollection.
 */
@OptIn(ExperimentalTime::class)
@StabilityInferred(parameters = 0)
class FileAnnotationCollectionRepository(
    internal val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: AnnotationCollectionJsonCodec = AnnotationCollectionJsonCodec(),
    private val classicImporter: ClassicBookmarksImporter = ClassicBookmarksImporter(),
    private val logger: Logger? = null,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : AnnotationCollectionRepository {
    // Guards memoryByCollectionId. loadCollection keeps it locked across the exists check, the
    // read and the decode, so two concurrent loads of one id decode the file only once.
    private val cacheMutex = Mutex()
    // Maps a trimmed collection id to its last decoded or saved collection. No size limit applies;
    // entries leave only through invalidateMemory, delete, rename, a missing file or a failed
    // decode.
    private val memoryByCollectionId = LinkedHashMap<String, CachedCollection>()

    /** Сброс in-memory кэша, чтобы следующий open читал файлы заново. */
    suspend fun invalidateMemory() {
        cacheMutex.withLock { memoryByCollectionId.clear() }
    }

    // Reads the directory directly and skips the cache, so the result lists files on disk even if
    // they were never loaded.
    override suspend fun listCollectionIds(): List<String> {
        val entries = fileSystem.listFiles("user/annotations")
        return entries
            .mapNotNull { entry -> collectionIdFromFileName(entry.path.substringAfterLast('/')) }
            .sorted()
    }

    // Returns NotFound for a missing file, Loaded from the cache when the fingerprint still
    // matches, or else decodes the file. A cache hit returns Loaded without the decode
    // diagnostics.
    override suspend fun loadCollection(collectionId: String): SettingsLoadResult<AnnotationCollection> {
        val id = collectionId.trim()
        val path = AnnotationPaths.collectionPath(id)
        return cacheMutex.withLock {
            if (!fileSystem.exists(path)) {
                // Drops any stale entry, so a file deleted outside this class is not served from
                // memory.
                memoryByCollectionId.remove(id)
                return@withLock SettingsLoadResult.NotFound(path)
            }
            // Кэш действителен, пока mtime и размер файла не изменились.
            val fingerprint = fileFingerprint(path)
            // The cache is used only when both mtime and size match. A file rewritten to the same
            // size within the same mtime tick is served from the cache.
            memoryByCollectionId[id]?.takeIf { it.fingerprint == fingerprint }?.let { cached ->
                return@withLock SettingsLoadResult.Loaded(cached.collection)
            }
            // The start time is used only for the decode duration in the log line.
            val decodeStartedAt = nowEpochMs()
            val text = fileSystem.read(path).decodeToString()
            when (val decoded = codec.decodeCollection(text, id, path)) {
                is SettingsDecodeResult.Decoded -> {
                    memoryByCollectionId[id] = CachedCollection(decoded.value, fingerprint)
                    logger?.log("Annotation collection decode id=$id (${nowEpochMs() - decodeStartedAt}ms)")
                    SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
                }
                is SettingsDecodeResult.Invalid -> {
                    memoryByCollectionId.remove(id)
                    // The unreadable text is copied to a side file before Failed is returned,
                    // because a later ensureCollection on this id writes a fresh empty collection
                    // over the original path.
                    preserveBrokenFile(path, text)
                    SettingsLoadResult.Failed(path, decoded.diagnostics)
                }
            }
        }
    }

    // Returns the stored collection and writes only when adding the default category changed it.
    // Example: a loaded collection that already has its default category is returned without a
    // write.
    override suspend fun ensureCollection(
        collectionId: String,
        now: String,
        defaultCategoryName: String,
    ): AnnotationCollection =
        when (val loaded = loadCollection(collectionId)) {
            is SettingsLoadResult.Loaded -> {
                val ensured = loaded.value.ensuringDefaultCategory(defaultCategoryName)
                if (ensured == loaded.value) {
                    loaded.value
                } else {
                    saveCollection(ensured, now)
                }
            }
            else -> {
                // Reached for both NotFound and Failed. A broken file is therefore replaced by an
                // empty collection holding only the default category.
                val empty = AnnotationCollection(
                    id = collectionId.trim(),
                    categories = listOf(AnnotationCategory.defaultCategory(defaultCategoryName)),
                    annotations = emptyList(),
                )
                saveCollection(empty, now)
            }
        }

    // Normalizes the collection first, so the written file and the returned value are identical.
    override suspend fun saveCollection(
        collection: AnnotationCollection,
        now: String,
    ): AnnotationCollection {
        // The path comes from collection.id without trimming, unlike the cache key in
        // loadCollection.
        val path = AnnotationPaths.collectionPath(collection.id)
        val normalized = collection
            .ensuringDefaultCategory()
            .withFilledTimestamps(now)
        return syncApplyGate.withSyncApplyHold(path, "annotations.editor_dirty") {
            // The encoded JSON is written as UTF-8 bytes, matching decodeToString in
            // loadCollection.
            fileSystem.writeAtomically(path, codec.encodeCollection(normalized).encodeToByteArray())
            cacheMutex.withLock {
                // The fingerprint is taken after the write, so the next loadCollection hits the
                // cache and skips decoding the file just written.
                memoryByCollectionId[normalized.id] = CachedCollection(normalized, fileFingerprint(path))
            }
            normalized
        }
    }

    override suspend fun deleteCollection(collectionId: String) {
        val path = AnnotationPaths.collectionPath(collectionId.trim())
        // This existence check runs before the gate hold is taken, so deleting a missing
        // collection never touches the gate.
        if (!fileSystem.exists(path)) return
        syncApplyGate.withSyncApplyHold(path, "annotations.editor_dirty") {
            fileSystem.delete(path)
            cacheMutex.withLock {
                memoryByCollectionId.remove(collectionId.trim())
            }
        }
    }

    override suspend fun renameCollection(fromCollectionId: String, toCollectionId: String) {
        val fromId = fromCollectionId.trim()
        val toId = toCollectionId.trim()
        require(fromId.isNotEmpty()) { "Source collection id must not be blank." }
        require(toId.isNotEmpty()) { "Target collection id must not be blank." }
        // Only the target id is checked for separators, because it becomes a new file name.
        require(!toId.contains('/') && !toId.contains('\\')) {
            "Collection id must not contain path separators."
        }
        // Renaming to the same trimmed id does nothing. The checks above still run first, so blank
        // ids throw even in this case.
        if (fromId == toId) return
        val fromPath = AnnotationPaths.collectionPath(fromId)
        val toPath = AnnotationPaths.collectionPath(toId)
        check(fileSystem.exists(fromPath)) { "Cannot rename annotation collection \"$fromId\": file not found." }
        check(!fileSystem.exists(toPath)) {
            "Cannot rename annotation collection to \"$toId\": file already exists."
        }
        // Both paths are held, source first and then target, for the duration of the move.
        syncApplyGate.withSyncApplyHold(fromPath, "annotations.editor_dirty") {
            syncApplyGate.withSyncApplyHold(toPath, "annotations.editor_dirty") {
                fileSystem.move(fromPath, toPath)
            }
        }
        // Both ids are dropped rather than moved to the new key. The next load of the new id reads
        // and decodes the moved file.
        cacheMutex.withLock {
            memoryByCollectionId.remove(fromId)
            memoryByCollectionId.remove(toId)
        }
    }

    // Returns the raw file bytes without decoding them or using the cache, or null if no file
    // exists.
    override suspend fun readCollectionBytes(collectionId: String): ByteArray? {
        val path = AnnotationPaths.collectionPath(collectionId.trim())
        if (!fileSystem.exists(path)) return null
        return fileSystem.read(path)
    }

    override suspend fun upsertCategory(
        collectionId: String,
        category: AnnotationCategory,
        now: String,
    ): AnnotationCollection {
        val current = ensureCollection(collectionId, now)
        val updated = current.withUpsertedCategory(category)
        return saveCollection(updated, now)
    }

    override suspend fun deleteCategory(
        collectionId: String,
        categoryId: String,
        deleteAnnotations: Boolean,
        now: String,
    ): AnnotationCollection {
        val current = ensureCollection(collectionId, now)
        val updated = current.withoutCategory(categoryId, deleteAnnotations)
        return saveCollection(updated, now)
    }

    override suspend fun upsertAnnotation(
        collectionId: String,
        annotation: Annotation,
        now: String,
    ): AnnotationCollection {
        val current = ensureCollection(collectionId, now)
        // Keeps an existing creation time and always sets the modification time to now. Example:
        // an annotation with createdAt null saved at time T gets createdAt = T and modifiedAt = T.
        // On a later save at time U it keeps createdAt = T and gets modifiedAt = U.
        val createdAt = annotation.createdAt ?: now
        val stamped = annotation.copy(createdAt = createdAt, modifiedAt = now)
        val updated = current.withUpsertedAnnotation(stamped)
        return saveCollection(updated, now)
    }

    override suspend fun deleteAnnotation(
        collectionId: String,
        annotationId: String,
        now: String,
    ): AnnotationCollection {
        val current = ensureCollection(collectionId, now)
        val updated = current.withoutAnnotation(annotationId)
        return saveCollection(updated, now)
    }

    override suspend fun importClassicBookmarks(
        classicJson: String,
        collectionId: String,
        now: String,
        defaultCategoryName: String,
    ): AnnotationCollection {
        // The imported collection is saved directly, without loading first, so it replaces any
        // file already stored for that id.
        val imported = classicImporter.import(
            classicJson = classicJson,
            collectionId = collectionId,
            now = now,
            defaultCategoryName = defaultCategoryName,
        )
        return saveCollection(imported, now)
    }

    // A missing or unreadable collection yields an empty list rather than an error.
    override suspend fun annotationsInBook(collectionId: String, bookNumber: Int): List<Annotation> {
        val loaded = loadCollection(collectionId)
        return when (loaded) {
            is SettingsLoadResult.Loaded -> loaded.value.annotationsInBook(bookNumber)
            else -> emptyList()
        }
    }

    override suspend fun annotationsOverlapping(
        collectionId: String,
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int,
    ): List<Annotation> {
        val loaded = loadCollection(collectionId)
        return when (loaded) {
            is SettingsLoadResult.Loaded -> loaded.value
                .annotationsOverlapping(bookNumber, startChapter, startVerse, endChapter, endVerse)
            else -> emptyList()
        }
    }

    // Both values are nullable, so a file system that reports neither gives a fingerprint of two
    // nulls.
    private suspend fun fileFingerprint(path: String): FileFingerprint {
        return FileFingerprint(
            mtime = fileSystem.lastModifiedMillis(path),
            size = fileSystem.sizeBytes(path),
        )
    }

    /** Сохраняет нечитаемый файл рядом как `<name>.broken.json`. */
    private suspend fun preserveBrokenFile(path: String, text: String) {
        // Example: "a/x.annotations.json" becomes "a/x.annotations.broken.json". A later failure
        // overwrites the previous broken copy.
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(brokenPath, text.encodeToByteArray())
    }

    private data class CachedCollection(
        val collection: AnnotationCollection,
        val fingerprint: FileFingerprint,
    )

    private data class FileFingerprint(
        val mtime: Long?,
        val size: Long?,
    )

    companion object {
        /**
         * Example: "notes.annotations.json" gives "notes", ".annotations.json" gives null because
         * the id is blank, and "notes.json" gives null.
         */
        private fun collectionIdFromFileName(fileName: String): String? {
            if (!fileName.endsWith(".annotations.json")) return null
            return fileName.removeSuffix(".annotations.json").takeIf { it.isNotBlank() }
        }
    }
}
