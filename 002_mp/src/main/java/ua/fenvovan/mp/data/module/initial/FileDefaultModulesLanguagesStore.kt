/*
 * Keeps a small JSON file of primary language codes, read and written through the injected
 * FileSystem. add normalizes the code with key, reads the current set through load, and rewrites
 * the whole file atomically only when that language is new. Read and write failures are logged
 * when a logger is given, and are swallowed rather than thrown.
 */
package ua.fenvovan.mp.data.module.initial

import kotlinx.serialization.json.Json

import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger

/**
 * Persists the set of primary language codes recorded as having default modules, in [PATH].
 */
class FileDefaultModulesLanguagesStore(
    private val fileSystem: FileSystem,
    private val logger: Logger? = null,
) {

    /** The stored language keys, or `null` if the file doesn't exist or can't be read. */
    suspend fun load(): Set<String>? {
        if (!fileSystem.exists(PATH)) return null
        return try {
            val text = fileSystem.read(PATH).decodeToString()
            json.decodeFromString(DefaultModulesLanguagesDto.serializer(), text).languages.toSet()
        } catch (e: Exception) {
            logger?.log("Default modules languages reading error: ${e.message.orEmpty()}")
            null
        }
    }

    suspend fun add(languageCode: String) {
        val language = key(languageCode)
        // An empty primary key is never stored.
        if (language.isEmpty()) return
        // An unreadable file counts as empty, so the next add overwrites it with only this
        // language.
        val current = load() ?: emptySet()
        if (language in current) return
        try {
            // The list is kept sorted; for example, stored [uk, en] plus de is written as [de, en,
            // uk].
            val dto = DefaultModulesLanguagesDto(languages = (current + language).sorted())
            fileSystem.writeAtomically(
                PATH,
                json.encodeToString(DefaultModulesLanguagesDto.serializer(), dto).encodeToByteArray(),
            )
        } catch (e: Exception) {
            logger?.log("Failed to save default modules languages: ${e.message.orEmpty()}")
        }
    }

    /** Normalizes a language code to the primary key used in [load]/[add]. */
    fun key(languageCode: String): String = LanguageCodes.primary(languageCode)

    companion object {
        const val PATH = "device/default_modules_languages.json"
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
