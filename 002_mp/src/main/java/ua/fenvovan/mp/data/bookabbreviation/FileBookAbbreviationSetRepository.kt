/*
 * Stores each named book abbreviation set as its own JSON file through the FileSystem port and
 * converts it with the codec. Saves and deletes run inside the sync apply gate's hold for that
 * set's path. Batch loads use an in-memory cache keyed by trimmed name and guarded by a mutex.
 * Each cache entry is tied to the file's modification time and size, and saves or deletes made
 * here drop the entry. Text that fails to decode is copied to a ".broken.json" sibling before the
 * failure is returned.
 */
package ua.fenvovan.mp.data.bookabbreviation

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.data.bookabbreviation.persistence.BookAbbreviationSetJsonCodec
import ua.fenvovan.mp.data.profile.SettingsDecodeResult
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationPaths
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSetRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

class FileBookAbbreviationSetRepository(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: BookAbbreviationSetJsonCodec = BookAbbreviationSetJsonCodec(),
) : BookAbbreviationSetRepository {
    private val cacheMutex = Mutex()
    /**
     * A null set here means the load at that stamp yielded no set, so an unchanged invalid file is
     * not decoded again.
     */
    private val cachedSetsByName = mutableMapOf<String, CachedSet>()

    override suspend fun listSetNames(): List<String> {
        // File names that setNameFromFileName rejects are skipped, and the sort ignores case, so
        // "b" and "A" come out as "A", "b".
        return fileSystem.listFiles("user/abbreviations")
            .mapNotNull { metadata -> BookAbbreviationPaths.setNameFromFileName(metadata.path.substringAfterLast('/')) }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
    }

    override suspend fun loadSet(setName: String): SettingsLoadResult<BookAbbreviationSet> {
        // The name is only trimmed here and is not validated the way saveSet validates it.
        val normalized = setName.trim()
        val path = BookAbbreviationPaths.path(normalized)
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)

        val json = fileSystem.read(path).decodeToString()
        return when (val decoded = codec.decodeSet(json, normalized, path)) {
            is SettingsDecodeResult.Decoded -> SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            is SettingsDecodeResult.Invalid -> {
                // The original file stays in place, so every failed load of it writes the broken
                // copy again.
                preserveBrokenFile(path, json)
                SettingsLoadResult.Failed(path, decoded.diagnostics)
            }
        }
    }

    override suspend fun loadSets(setNames: List<String>): List<BookAbbreviationSet> {
        // Names that yield no set are dropped without diagnostics, so the result can be shorter
        // than the input.
        return setNames.mapNotNull { name -> loadSetCached(name.trim()) }
    }

    override suspend fun saveSet(set: BookAbbreviationSet): BookAbbreviationSet {
        val name = BookAbbreviationPaths.requireValidSetName(set.name)
        val normalized = set.copy(name = name)
        val path = BookAbbreviationPaths.path(name)
        // The write and the cache eviction both happen inside the hold, and the caller gets back
        // the set with its validated name.
        return syncApplyGate.withSyncApplyHold(
            path = path,
            reasonId = "book_abbreviations.editor_dirty",
        ) {
            fileSystem.writeAtomically(path, codec.encodeSet(normalized).encodeToByteArray())
            forgetCachedSet(name)
            normalized
        }
    }

    override suspend fun deleteSet(setName: String) {
        val path = BookAbbreviationPaths.path(setName.trim())
        if (!fileSystem.exists(path)) return
        syncApplyGate.withSyncApplyHold(
            path = path,
            reasonId = "book_abbreviations.editor_dirty",
        ) {
            fileSystem.delete(path)
        }
        // Eviction uses the trimmed name, which matches the key that loadSets stores.
        forgetCachedSet(setName.trim())
    }

    override suspend fun saveSetReplacing(previousName: String?, set: BookAbbreviationSet): BookAbbreviationSet {
        val saved = saveSet(set)
        val oldName = previousName?.trim().orEmpty()
        // The new file is written before the old one is removed, so a failed save leaves the old
        // set intact. Renaming "A" to "B" writes B and then deletes A, while an unchanged name
        // skips the delete.
        if (oldName.isNotEmpty() && oldName != saved.name) {
            deleteSet(oldName)
        }
        return saved
    }

    override suspend fun copySet(sourceName: String, newName: String): BookAbbreviationSet {
        val source = BookAbbreviationPaths.requireValidSetName(sourceName)
        val destination = BookAbbreviationPaths.requireValidSetName(newName)
        // The two names are compared only after validation.
        require(source != destination) { "Copy destination must differ from the source name." }

        val loaded = loadSet(source)
        val sourceSet = when (loaded) {
            is SettingsLoadResult.Loaded -> loaded.value
            is SettingsLoadResult.NotFound ->
                error("Cannot copy book abbreviation set \"$source\": file not found.")
            is SettingsLoadResult.Failed ->
                error("Cannot copy book abbreviation set \"$source\": file is invalid.")
        }

        // This throws IllegalStateException instead of letting saveSet replace an existing
        // destination file.
        check(!fileSystem.exists(BookAbbreviationPaths.path(destination))) {
            "Cannot copy book abbreviation set to \"$destination\": file already exists."
        }

        return saveSet(sourceSet.copy(name = destination))
    }

    /**
     * The raw bytes are returned without being decoded, and a missing file gives null.
     */
    override suspend fun readSetBytes(setName: String): ByteArray? {
        val path = BookAbbreviationPaths.path(setName.trim())
        return if (fileSystem.exists(path)) fileSystem.read(path) else null
    }

    // A cached entry is reused only while the file's modification time and size are unchanged.
    private suspend fun loadSetCached(normalizedName: String): BookAbbreviationSet? {
        val path = BookAbbreviationPaths.path(normalizedName)
        // A null stamp means the metadata could not be read. The cache is then skipped and any old
        // entry is removed after loading.
        val stamp = fileStamp(path)
        if (stamp != null) {
            val hit = cacheMutex.withLock { cachedSetsByName[normalizedName] }
            // A cached stamp of (1000 ms, 512 bytes) against a current (1000 ms, 530 bytes)
            // misses, and the file is reloaded.
            if (hit != null && hit.stamp == stamp) return hit.set
        }
        val loaded = loadSet(normalizedName)
        val set = (loaded as? SettingsLoadResult.Loaded)?.value
        cacheMutex.withLock {
            if (stamp != null) cachedSetsByName[normalizedName] = CachedSet(stamp, set) else cachedSetsByName.remove(normalizedName)
        }
        return set
    }

    private suspend fun fileStamp(path: String): FileStamp? {
        val lastModified = fileSystem.lastModifiedMillis(path) ?: return null
        val size = fileSystem.sizeBytes(path) ?: return null
        return FileStamp(lastModified, size)
    }

    private data class FileStamp(
        val lastModifiedMillis: Long,
        val sizeBytes: Long,
    )
    private class CachedSet(
        val stamp: FileStamp,
        val set: BookAbbreviationSet?,
    )

    private suspend fun forgetCachedSet(normalizedName: String) {
        cacheMutex.withLock { cachedSetsByName.remove(normalizedName) }
    }

    private suspend fun preserveBrokenFile(path: String, json: String) {
        // "sets.json" becomes "sets.broken.json", and a path without the ".json" suffix just has
        // ".broken.json" appended.
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(brokenPath, json.encodeToByteArray())
    }
}
