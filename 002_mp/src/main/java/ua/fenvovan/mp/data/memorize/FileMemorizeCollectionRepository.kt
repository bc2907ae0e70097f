/*
 * Stores memorize collections as JSON text, one file per collection id, through the FileSystem
 * port, with the codec turning text into collections and back. A load decodes the file, and when
 * decoding fails it copies the raw text aside as a .broken.json file and returns Failed. The
 * passage, selection and completion edits each call ensureCollection first, which loads the
 * collection or creates an empty one. They then call saveCollection, which fills timestamps and
 * writes the file atomically inside the sync gate's hold for that path. A rename writes the target
 * file before it deletes the source, holding both paths.
 */
package ua.fenvovan.mp.data.memorize

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.memorize.legacy.ClassicMemorizeImporter
import ua.fenvovan.mp.data.memorize.persistence.MemorizeCollectionJsonCodec
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.memorize.ExerciseCompletion
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.MemorizePaths
import ua.fenvovan.mp.domain.memorize.legacy.ClassicMemorizeSnapshot
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Filesystem-backed [MemorizeCollectionRepository].
 *
 * One file per collection under `user/memorize/`.
 */
class FileMemorizeCollectionRepository(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: MemorizeCollectionJsonCodec = MemorizeCollectionJsonCodec(),
    private val classicImporter: ClassicMemorizeImporter = ClassicMemorizeImporter(),
) : MemorizeCollectionRepository {

    /**
     * Keeps only names ending in ".memorize.json" with a non-blank prefix, so "a.memorize.json"
     * yields "a" and "notes.json" is dropped; ids come back sorted.
     */
    override suspend fun listCollectionIds(): List<String> =
        fileSystem.listFiles("user/memorize")
            .mapNotNull { collectionIdFromFileName(it.path.substringAfterLast('/')) }
            .sorted()

    override suspend fun loadCollection(collectionId: String): SettingsLoadResult<MemorizeCollection> {
        val path = MemorizePaths.collectionPath(collectionId)
        // A missing file gives NotFound without any read.
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)
        val text = fileSystem.read(path).decodeToString()
        return when (val decoded = codec.decodeCollection(text, collectionId, path)) {
            is SettingsDecodeResult.Decoded ->
                SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            is SettingsDecodeResult.Invalid -> {
                // The raw text is copied aside before Failed is returned. A later ensureCollection
                // treats Failed like NotFound and writes an empty collection over the original, so
                // this copy then holds the only remaining content.
                preserveBrokenFile(path, text)
                SettingsLoadResult.Failed(path, decoded.diagnostics)
            }
        }
    }

    /**
     * Any result other than Loaded, whether NotFound or Failed, leads to a new empty collection
     * being saved; a blank name becomes "Main".
     */
    override suspend fun ensureCollection(collectionId: String, now: String, name: String): MemorizeCollection =
        when (val loaded = loadCollection(collectionId)) {
            is SettingsLoadResult.Loaded -> loaded.value
            else -> saveCollection(MemorizeCollection.empty(collectionId, name.ifBlank { "Main" }), now)
        }

    override suspend fun saveCollection(collection: MemorizeCollection, now: String): MemorizeCollection {
        val path = MemorizePaths.collectionPath(collection.id)
        // The stamped copy is both encoded and returned, so callers get exactly what was written.
        val stamped = collection.withFilledTimestamps(now)
        return syncApplyGate.withSyncApplyHold(path, "memorize.editor_dirty") {
            fileSystem.writeAtomically(path, codec.encodeCollection(stamped).encodeToByteArray())
            stamped
        }
    }

    override suspend fun deleteCollection(collectionId: String) {
        val path = MemorizePaths.collectionPath(collectionId)
        // Deleting an absent collection does nothing and takes no hold.
        if (!fileSystem.exists(path)) return
        syncApplyGate.withSyncApplyHold(path, "memorize.editor_dirty") {
            fileSystem.delete(path)
        }
    }

    override suspend fun renameCollection(
        fromCollectionId: String,
        toCollectionId: String,
        displayName: String?,
        now: String,
    ) {
        // Both ids are trimmed before checks. Blank ids throw IllegalArgumentException, and only
        // the target id is checked for '/' and '\\'.
        val from = fromCollectionId.trim()
        val to = toCollectionId.trim()
        require(from.isNotEmpty()) { "Source collection id must not be blank." }
        require(to.isNotEmpty()) { "Target collection id must not be blank." }
        require(!to.contains('/') && !to.contains('\\')) { "Collection id must not contain path separators." }

        // When the ids are equal, only the name can change. A null displayName, or a load that is
        // not Loaded, leaves the file untouched; a blank displayName keeps the old name.
        if (from == to) {
            if (displayName != null) {
                val loaded = loadCollection(from)
                if (loaded is SettingsLoadResult.Loaded) {
                    val next = loaded.value.copy(name = displayName.ifBlank { loaded.value.name })
                    saveCollection(next, now)
                }
            }
            return
        }

        val fromPath = MemorizePaths.collectionPath(from)
        val toPath = MemorizePaths.collectionPath(to)
        // Throws IllegalStateException; an existing target file is never overwritten.
        if (!fileSystem.exists(fromPath)) {
            error("Cannot rename memorize collection \"$from\": file not found.")
        }
        if (fileSystem.exists(toPath)) {
            error("Cannot rename memorize collection to \"$to\": file already exists.")
        }

        val loaded = loadCollection(from)
        // NotFound and Failed both throw here; a Failed load has already written the .broken.json
        // copy.
        val source = (loaded as? SettingsLoadResult.Loaded)?.value
            ?: error("Cannot rename memorize collection \"$from\": failed to load.")
        val nextName = displayName?.takeIf { it.isNotBlank() } ?: source.name
        // The id inside the data is switched to the target so it agrees with the new file.
        val moved = source.copy(id = to, name = nextName)

        // Source hold outside, target hold inside. Because the write comes before the delete, a
        // failed write leaves the source file in place.
        syncApplyGate.withSyncApplyHold(fromPath, "memorize.editor_dirty") {
            syncApplyGate.withSyncApplyHold(toPath, "memorize.editor_dirty") {
                fileSystem.writeAtomically(
                    toPath,
                    codec.encodeCollection(moved.withFilledTimestamps(now)).encodeToByteArray(),
                )
                fileSystem.delete(fromPath)
            }
        }
    }

    override suspend fun readCollectionBytes(collectionId: String): ByteArray? {
        // The id is trimmed here, unlike in loadCollection; the bytes are returned raw without
        // decoding, or null if the file is missing.
        val path = MemorizePaths.collectionPath(collectionId.trim())
        if (!fileSystem.exists(path)) return null
        return fileSystem.read(path)
    }

    override suspend fun upsertPassage(collectionId: String, passage: MemorizePassage, now: String): MemorizeCollection {
        val current = ensureCollection(collectionId, now)
        // An existing dateAdded is kept; only a null one is set to now.
        val stamped = passage.copy(dateAdded = passage.dateAdded ?: now)
        return saveCollection(current.withUpsertedPassage(stamped), now)
    }

    override suspend fun deletePassage(collectionId: String, passageId: String, now: String): MemorizeCollection {
        val current = ensureCollection(collectionId, now)
        return saveCollection(current.withoutPassage(passageId), now)
    }

    override suspend fun setSelectedPassage(collectionId: String, passageId: String?, now: String): MemorizeCollection {
        val current = ensureCollection(collectionId, now)
        return saveCollection(current.withSelectedPassageId(passageId), now)
    }

    override suspend fun addCompletion(collectionId: String, completion: ExerciseCompletion, now: String): MemorizeCollection {
        val current = ensureCollection(collectionId, now)
        return saveCollection(current.withAddedCompletion(completion), now)
    }

    override suspend fun importClassicSnapshot(
        snapshot: ClassicMemorizeSnapshot,
        collectionId: String,
        now: String,
        collectionName: String,
    ): MemorizeCollection {
        // The imported collection is saved directly, replacing any existing file for that id
        // without loading it first.
        val collection = classicImporter.import(snapshot, collectionId, now, collectionName)
        return saveCollection(collection, now)
    }

    override suspend fun importEncodedCollection(
        collectionId: String,
        encoded: ByteArray,
        now: String,
    ): MemorizeCollection {
        val path = MemorizePaths.collectionPath(collectionId)
        val text = encoded.decodeToString()
        return when (val decoded = codec.decodeCollection(text, collectionId, path)) {
            is SettingsDecodeResult.Decoded -> saveCollection(decoded.value.copy(id = collectionId), now)
            is SettingsDecodeResult.Invalid -> {
                // Diagnostic messages are joined with "; ", and an empty or blank result falls
                // back to a generic message. Unlike loadCollection, no .broken.json copy is kept
                // for bad imports.
                val message = decoded.diagnostics.joinToString("; ") { it.message }.ifBlank { "Invalid memorize collection." }
                throw IllegalStateException(message)
            }
        }
    }

    /**
     * Keeps an undecodable collection next to the original, with `.json` replaced by `.broken.json`.
     */
    private suspend fun preserveBrokenFile(path: String, text: String) {
        // For example "x.json" becomes "x.broken.json"; a path not ending in ".json" simply gets
        // ".broken.json" appended.
        val backupPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(backupPath, text.encodeToByteArray())
    }

    companion object {
        private fun collectionIdFromFileName(fileName: String): String? {
            // For example "main.memorize.json" gives "main", while a bare ".memorize.json" gives
            // null because the prefix is blank.
            if (!fileName.endsWith(".memorize.json")) return null
            return fileName.removeSuffix(".memorize.json").takeIf { it.isNotBlank() }
        }
    }
}
