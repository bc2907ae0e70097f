/*
 * Keeps a map from module abbreviation to acknowledged update date string, loading it from one
 * JSON file on first access and writing the whole map back after each change. Lookups and writes
 * both go through loadCache, so the first call of any kind triggers the disk read and later calls
 * reuse the same mutable map. Keys and values are trimmed before use, and blank ones are dropped.
 */
package ua.fenvovan.mp.data.module.registry

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.module.registry.ModulesUpdateAcknowledgeDatesStore

/**
 * File-backed storage for the user's acknowledged "Last Update" date per
 * module abbreviation.
 *
 * Persisted as a single JSON object at `device/modules_update_acknowledge_dates.json`.
 *
 * Reads are served from an in-memory map loaded on first use; every write goes through
 * [FileSystem.writeAtomically]. An unreadable file is logged and deleted.
 */
class FileModulesUpdateAcknowledgeDatesStore(
    private val fileSystem: FileSystem,
    private val logger: Logger? = null,
    private val json: Json = acknowledgeJson,
) : ModulesUpdateAcknowledgeDatesStore {

    /**
     * Null until the first loadCache call; afterwards it is the single map that all reads and
     * writes share.
     */
    private var cache: MutableMap<String, String>? = null

    override suspend fun acknowledgedDateIso(abbreviation: String): String? {
        val key = abbreviation.trim()
        if (key.isEmpty()) return null
        val map = loadCache()
        // The exact key wins, so a case-insensitive match is used only when no key equals the
        // trimmed abbreviation; for example, a stored "ABC" answers a request for " abc ".
        map[key]?.let { return it }
        // Case-insensitive fallback: tolerate a case difference between the
        // requested abbreviation and the stored key.
        return map.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }

    override suspend fun acknowledge(abbreviation: String, updateDateIso: String) {
        val key = abbreviation.trim()
        val iso = updateDateIso.trim()
        if (key.isEmpty() || iso.isEmpty()) return
        val map = loadCache()
        // This writes into the shared cache map itself before persisting, so later reads see the
        // new value even if the file write fails.
        map[key] = iso
        persist(map)
    }

    override suspend fun acknowledgeAll(abbreviationToUpdateDateIso: Map<String, String>) {
        if (abbreviationToUpdateDateIso.isEmpty()) return
        val map = loadCache()
        abbreviationToUpdateDateIso.forEach { (raw, iso) ->
            val key = raw.trim()
            val value = iso.trim()
            // Blank pairs are skipped, but the map is still written once even when every pair was
            // skipped.
            if (key.isNotEmpty() && value.isNotEmpty()) map[key] = value
        }
        persist(map)
    }

    private suspend fun loadCache(): MutableMap<String, String> {
        cache?.let { return it }
        val loaded = readFromDisk()
        cache = loaded
        return loaded
    }

    private suspend fun readFromDisk(): MutableMap<String, String> {
        // A missing file is a normal empty state and is neither logged nor deleted.
        if (!fileSystem.exists(ACKNOWLEDGE_DATES_PATH)) return mutableMapOf()
        return try {
            val text = fileSystem.read(ACKNOWLEDGE_DATES_PATH).decodeToString()
            val dto = json.decodeFromString(AcknowledgeDatesDto.serializer(), text)
            dto.modulesUpdateAcknowledgmentDates.toMutableMap()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger?.log("Modules update acknowledge dates reading error: ${e.message.orEmpty()}")
            // A failed delete is ignored, and the empty map is cached either way.
            runCatching { fileSystem.delete(ACKNOWLEDGE_DATES_PATH) }
            mutableMapOf()
        }
    }

    private suspend fun persist(map: MutableMap<String, String>) {
        try {
            // The whole map is serialized on each call, so there is one write per call however
            // many keys changed.
            val text = json.encodeToString(AcknowledgeDatesDto.serializer(), AcknowledgeDatesDto(map.toMap()))
            fileSystem.writeAtomically(ACKNOWLEDGE_DATES_PATH, text.encodeToByteArray())
            cache = map
        } catch (e: Exception) {
            logger?.log("Failed to save modules update acknowledge dates: ${e.message.orEmpty()}")
        }
    }

    companion object {
        const val ACKNOWLEDGE_DATES_PATH = "device/modules_update_acknowledge_dates.json"

        private val acknowledgeJson = Json {
            ignoreUnknownKeys = true // tolerate unknown document fields
            encodeDefaults = true
        }
    }
}
