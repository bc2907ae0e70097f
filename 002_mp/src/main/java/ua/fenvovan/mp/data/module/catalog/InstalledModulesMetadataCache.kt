/*
 * Keeps metadata about installed modules in one JSON file and serves lookups from an in-memory
 * list. The list is read from disk on the first call that needs it, and then stays in memory for
 * the life of the instance. Each public operation holds the mutex while it reads or changes that
 * list. Every change that alters the list is written back straight away with an atomic write. A
 * missing, unreadable or wrong-version file gives an empty list instead of an error.
 */
package ua.fenvovan.mp.data.module.catalog

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Path relative to the root of cacheFileSystem. Loading, saving and clear all use it.
 */
private const val CACHE_FILE_PATH = "module-indexes/installed-modules-metadata.json"

/**
 * Keeps metadata of installed modules in a single JSON cache file, loaded lazily and guarded by a mutex.
 */
public class InstalledModulesMetadataCache(
    private val cacheFileSystem: FileSystem,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger? = null,
    private val json: Json = CacheJson,
) {
    private val mutex = Mutex()
    /**
     * Stays null until the first locked call loads the file. After that the disk is never read
     * again, so changes made to the file from outside this instance are not seen.
     */
    private var loaded: CacheState? = null

    public suspend fun findBible(abbreviation: String): CachedInstalledModule? =
        find(abbreviation, ModuleKind.BIBLE)

    /**
     * A blank abbreviation returns null before anything is loaded. Matching needs the same kind
     * and the same abbreviation ignoring case, and the first match wins.
     */
    public suspend fun find(abbreviation: String, kind: ModuleKind): CachedInstalledModule? =
        mutex.withLock {
            val normalizedAbbreviation = abbreviation.trim()
            if (normalizedAbbreviation.isEmpty()) return null
            val state = ensureLoadedLocked()
            state.modules.firstOrNull { module ->
                module.kind == kind && module.abbreviation.equals(normalizedAbbreviation, ignoreCase = true)
            }
        }

    /**
     * Keys pair the kind with the lowercased abbreviation. If the loaded file holds two entries
     * with the same key, associateBy keeps the later one.
     */
    public suspend fun entriesByKey(): Map<Pair<ModuleKind, String>, CachedInstalledModule> =
        mutex.withLock {
            ensureLoadedLocked().modules.associateBy { it.kind to it.abbreviation.lowercase() }
        }

    /**
     * The trimmed abbreviation may be blank here. put then discards the entry without saving
     * anything.
     */
    public suspend fun putBibleInfo(abbreviation: String, info: BibleModuleInfo) {
        put(CachedInstalledModule.fromBibleInfo(abbreviation.trim(), info))
    }

    public suspend fun putInfoValues(kind: ModuleKind, abbreviation: String, values: Map<String, String>) {
        val normalizedAbbreviation = abbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return
        put(CachedInstalledModule.fromInfoValues(kind, normalizedAbbreviation, values))
    }

    /**
     * The blank check runs before the lock is taken. A match on kind plus case-insensitive
     * abbreviation is replaced in place, which keeps the list order. For example, storing " kjv "
     * over an existing BIBLE "KJV" replaces it at the same index with abbreviation "kjv". An equal
     * entry returns early, so nothing is written.
     */
    public suspend fun put(entry: CachedInstalledModule) {
        val normalizedAbbreviation = entry.abbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) return
        mutex.withLock {
            val state = ensureLoadedLocked()
            val normalizedEntry = entry.copy(abbreviation = normalizedAbbreviation)
            val index = state.modules.indexOfFirst { module ->
                module.kind == normalizedEntry.kind &&
                        module.abbreviation.equals(normalizedAbbreviation, ignoreCase = true)
            }
            if (index >= 0) {
                if (state.modules[index] == normalizedEntry) return
                state.modules[index] = normalizedEntry
            } else {
                state.modules += normalizedEntry
            }
            state.dirty = true
            persistLocked(state)
        }
    }

    /**
     * Removes matching entries of every kind. The file is rewritten only when at least one entry
     * was removed.
     */
    public suspend fun remove(abbreviation: String) {
        mutex.withLock {
            val normalizedAbbreviation = abbreviation.trim()
            if (normalizedAbbreviation.isEmpty()) return
            val state = ensureLoadedLocked()
            val before = state.modules.size
            state.modules.removeAll { it.abbreviation.equals(normalizedAbbreviation, ignoreCase = true) }
            if (state.modules.size != before) {
                state.dirty = true
                persistLocked(state)
            }
        }
    }

    public suspend fun remove(abbreviation: String, kind: ModuleKind) {
        mutex.withLock {
            val normalizedAbbreviation = abbreviation.trim()
            if (normalizedAbbreviation.isEmpty()) return
            val state = ensureLoadedLocked()
            val before = state.modules.size
            state.modules.removeAll { module ->
                module.kind == kind && module.abbreviation.equals(normalizedAbbreviation, ignoreCase = true)
            }
            if (state.modules.size != before) {
                state.dirty = true
                persistLocked(state)
            }
        }
    }

    /**
     * The empty list is saved first, and then the file is deleted. The returned Result reflects
     * only the delete. A failed save is only logged.
     */
    public suspend fun clear(): Result<Unit> = mutex.withLock {
        val state = ensureLoadedLocked()
        if (state.modules.isNotEmpty()) {
            state.modules.clear()
            state.dirty = true
            persistLocked(state)
        }
        runCatching { cacheFileSystem.delete(CACHE_FILE_PATH) }
    }

    /**
     * Callers must already hold the mutex. Otherwise two coroutines could both load the file and
     * overwrite each other's state.
     */
    private suspend fun ensureLoadedLocked(): CacheState {
        loaded?.let { return it }
        return loadFromDisk().also { loaded = it }
    }

    private suspend fun loadFromDisk(): CacheState = withContext(ioDispatcher) {
        // Nothing is written here. The file first appears on the first change.
        if (!cacheFileSystem.exists(CACHE_FILE_PATH)) {
            logger?.log("Modules cache did not exist, created")
            return@withContext CacheState()
        }

        try {
            val encoded = cacheFileSystem.read(CACHE_FILE_PATH).decodeToString()
            val dto = json.decodeFromString(InstalledModulesCacheDto.serializer(), encoded)
            // On a version mismatch the old file stays on disk until the next save overwrites it.
            if (dto.version != LAST_VERSION) {
                logger?.log("Modules cache versions mismatch - modules cache will be re-created")
                CacheState()
            } else {
                CacheState(modules = dto.modules.toMutableList())
            }
        } catch (e: Exception) {
            logger?.log("Failed to load modules cache: ${e.message.orEmpty()}")
            // An unreadable file is deleted so the next change starts from an empty list.
            runCatching { cacheFileSystem.delete(CACHE_FILE_PATH) }
            CacheState()
        }
    }

    private suspend fun persistLocked(state: CacheState) {
        if (!state.dirty) return
        // The snapshot is taken while the lock is held. The write on ioDispatcher then works on a
        // stable copy.
        val modules = state.modules.toList()
        val isPersisted = withContext(ioDispatcher) {
            try {
                val dto = InstalledModulesCacheDto(version = LAST_VERSION, modules = modules)
                val encoded = json.encodeToString(InstalledModulesCacheDto.serializer(), dto)
                cacheFileSystem.writeAtomically(CACHE_FILE_PATH, encoded.encodeToByteArray())
                true
            } catch (e: Exception) {
                logger?.log("Failed to save modules cache: ${e.message.orEmpty()}")
                false
            }
        }
        // If the write fails, dirty stays true.
        if (isPersisted) state.dirty = false
    }

    private data class CacheState(
        val modules: MutableList<CachedInstalledModule> = mutableListOf(),
        var dirty: Boolean = false,
    )

    public companion object {
        public const val LAST_VERSION: Int = 1

        /**
         * ignoreUnknownKeys lets the file carry fields this class does not know. encodeDefaults
         * writes out fields that still hold their default values.
         */
        private val CacheJson = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
