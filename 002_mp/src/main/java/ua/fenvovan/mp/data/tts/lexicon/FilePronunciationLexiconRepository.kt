/*
 * Stores pronunciation lexicons as one JSON file per set and language, and mirrors them in a
 * memory map keyed by sanitized set id and base language. Every disk read path (listSetIds, load,
 * ensureLoaded) first converts any classic word-enhancement files in user/settings into lexicon
 * files, without overwriting existing ones. load refreshes or evicts the cached entry under the
 * mutex, while save writes inside the sync gate hold and then updates the cache. lexiconOrNull
 * never touches disk, so it sees only what was loaded or saved earlier. A missing named set falls
 * back to "Google-TTS".
 */
package ua.fenvovan.mp.data.tts.lexicon

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.tts.lexicon.ClassicWordEnhancementsImport
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconPaths
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconProvider
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * File-backed per-language pronunciation lexicons under `user/tts/lexicons`,
 * cached in memory by set and base language. Writes go through [SyncApplyGate].
 */
class FilePronunciationLexiconRepository(
    private val fileSystem: FileSystem,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    private val codec: PronunciationLexiconJsonCodec = PronunciationLexiconJsonCodec(),
    private val logger: Logger? = null,
    private val remapClassicPinToPivot: (String, PronunciationVersePin) -> PronunciationVersePin = { _, pin -> pin },
) : PronunciationLexiconRepository, PronunciationLexiconProvider {
    // Serializes the read-then-cache step of load and the cache write of save; lexiconOrNull reads
    // the concurrent map without taking it.
    private val mutex = Mutex()
    private val memory = ConcurrentHashMap<String, PronunciationLexicon>()

    // After clearing, lexiconOrNull returns null for every key until ensureLoaded, load or save
    // fills the entry again.
    suspend fun invalidateMemory() {
        mutex.withLock { memory.clear() }
    }

    // A null or blank setId goes straight to "Google-TTS"; distinct avoids checking that key twice
    // when it is also the preferred set.
    override fun lexiconOrNull(setId: String?, languageTag: String): PronunciationLexicon? {
        val preferred = setId?.trim()?.takeIf { it.isNotEmpty() }
        val candidates = listOfNotNull(preferred, "Google-TTS").distinct()
        for (candidate in candidates) {
            memory[cacheKey(candidate, languageTag)]?.let { return it }
        }
        return null
    }

    override suspend fun listSetIds(): List<String> {
        ensureLocalClassicSetsConverted()
        return runCatching {
            // Each subdirectory name is a set id; backslashes are normalized so the name splits on
            // '/'. A listing failure yields an empty list.
            fileSystem.listChildren("user/tts/lexicons")
                .filter { it.isDirectory }
                .map { it.path.replace('\\', '/').substringAfterLast('/') }
                .filter { it.isNotBlank() }
                .sorted()
        }.getOrDefault(emptyList())
    }

    override suspend fun load(setId: String, languageTag: String): PronunciationLexicon? {
        ensureLocalClassicSetsConverted()
        val path = PronunciationLexiconPaths.languageFile(setId, languageTag)
        val key = cacheKey(setId, languageTag)
        return mutex.withLock {
            // A missing file also evicts any stale cached copy, so lexiconOrNull stops returning
            // it.
            if (!fileSystem.exists(path)) {
                memory.remove(key)
                return@withLock null
            }
            try {
                val text = fileSystem.read(path).decodeToString()
                val lexicon = codec.decode(text)
                memory[key] = lexicon
                lexicon
            } catch (error: Exception) {
                logger?.log("Failed to load pronunciation lexicon $path: ${error.message}")
                memory.remove(key)
                null
            }
        }
    }

    override suspend fun ensureLoaded(setId: String?, languageTag: String): PronunciationLexicon? {
        ensureLocalClassicSetsConverted()
        val resolvedSetId = setId?.trim()?.takeIf { it.isNotEmpty() } ?: "Google-TTS"
        val key = cacheKey(resolvedSetId, languageTag)
        // The lock is released before calling load, which takes the same non-reentrant Mutex;
        // calling load inside withLock would suspend forever.
        mutex.withLock { memory[key] }?.let { return it }
        val loaded = load(resolvedSetId, languageTag)
        // The fallback applies only when the caller named a set, e.g. setId "Mine" with no file
        // loads "Google-TTS". A blank setId already resolved to that set, so it is not retried.
        if (loaded == null && !setId.isNullOrBlank()) {
            return load("Google-TTS", languageTag)
        }
        return loaded
    }

    override suspend fun save(setId: String, lexicon: PronunciationLexicon) {
        val path = PronunciationLexiconPaths.languageFile(setId, lexicon.language)
        val key = cacheKey(setId, lexicon.language)
        val bytes = codec.encode(lexicon).encodeToByteArray()
        // The cache is updated only after the write returns, so a throwing write leaves the cached
        // lexicon unchanged.
        syncApplyGate.withSyncApplyHold(path, "tts.lexicon_editor_dirty") {
            fileSystem.writeAtomically(path, bytes)
        }
        mutex.withLock {
            memory[key] = lexicon
        }
    }

    override suspend fun importClassicJson(classicJson: String, setId: String): List<String> {
        val imported = ClassicWordEnhancementsImport.importAllLanguages(classicJson, remapClassicPinToPivot)
        // Languages are saved one after another; if a save throws, the rest are not written. The
        // result is the sorted list of language tags.
        return imported.map { (language, lexicon) ->
            save(setId, lexicon)
            language
        }.sorted()
    }

    override suspend fun ensureLocalClassicSetsConverted() {
        val settingsDir = "user/settings"
        val classicFiles = runCatching {
            fileSystem.listFiles(settingsDir)
                .map { it.path.replace('\\', '/') }
                .filter { PronunciationLexiconPaths.isClassicFileName(it.substringAfterLast('/')) }
        }.getOrElse { emptyList() }
        // No classic files means nothing to convert, which is the usual path on every read.
        if (classicFiles.isEmpty()) return

        for (classicPath in classicFiles) {
            convertLocalClassicFileIfNeeded(classicPath)
        }
    }

    private suspend fun convertLocalClassicFileIfNeeded(classicPath: String) {
        val fileName = classicPath.substringAfterLast('/')
        val setId = PronunciationLexiconPaths.setIdFromClassicFileName(fileName)
        val classicJson = try {
            fileSystem.read(classicPath).decodeToString()
        } catch (error: Exception) {
            logger?.log("Failed to read local classic word enhancements $classicPath: ${error.message}")
            return
        }
        val imported = try {
            ClassicWordEnhancementsImport.importAllLanguages(classicJson, remapClassicPinToPivot)
        } catch (error: Exception) {
            logger?.log("Failed to parse local classic word enhancements $classicPath: ${error.message}")
            return
        }
        // An import with no languages creates no files and logs nothing.
        if (imported.isEmpty()) return

        var createdAny = false
        for ((language, lexicon) in imported) {
            val lexiconPath = PronunciationLexiconPaths.languageFile(setId, language)
            // Only languages without a file are written, so edited lexicons survive and later runs
            // write nothing new.
            if (!fileSystem.exists(lexiconPath)) {
                save(setId, lexicon)
                createdAny = true
            }
        }
        if (createdAny) {
            logger?.log(
                "Converted local classic word enhancements to pronunciation lexicon: " +
                    "source=$classicPath setId=$setId languages=${imported.keys.sorted()}"
            )
        }
    }

    private fun cacheKey(setId: String, languageTag: String): String {
        val sanitizedSet = PronunciationLexiconPaths.sanitizeSetId(setId)
        // Reduces the tag to its lowercase base language, e.g. " pt-BR " and "pt_PT" both become
        // "pt", so regional variants share one cache entry and key.
        val language = languageTag.trim().lowercase(Locale.ROOT).substringBefore('-').substringBefore('_')
        return "$sanitizedSet/$language"
    }
}
