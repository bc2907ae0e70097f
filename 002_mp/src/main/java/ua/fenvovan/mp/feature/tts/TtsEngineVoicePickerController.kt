/*
 * Keeps the stored TTS engine and voice ids consistent with what the speech synthesizer lists, and
 * builds the lists and selections for an engine and voice submenu. ensureDefaultEngineAndVoice
 * repairs the stored ids through the companion resolvers, and loadSubmenuData and selectEngine
 * then read the lists back. Every list fetched is cached in fields, which engineName and voiceName
 * read without fetching, so those labels fall back to their defaults until a load has run. Without
 * preferences nothing is stored, and selections read as empty strings.
 */
package ua.fenvovan.mp.feature.tts

import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsEngineDisplay
import ua.fenvovan.mp.domain.tts.TtsEngineInfo
import ua.fenvovan.mp.domain.tts.TtsVoiceInfo

class TtsEngineVoicePickerController(
    private val speechSynthesizer: SpeechSynthesizer,
    private val preferences: TtsDeviceVoicePreferences?,
) {
    /**
     * Null until loadEngines first runs, and engineName returns the default label while it is
     * null.
     */
    private var cachedEngines: List<TtsEngineInfo>? = null
    /**
     * Engine the cached voices belong to; voiceName ignores the cached voices when this differs
     * from the stored engine.
     */
    private var cachedVoicesEngineId: String? = null
    private var cachedVoices: List<TtsVoiceInfo> = emptyList()

    val supportsEngineSelection: Boolean get() = speechSynthesizer.supportsEngineSelection

    val supportsVoiceSelection: Boolean get() = speechSynthesizer.supportsVoiceSelection

    /**
     * Stored ids are written only when resolution changes them: a stored " a ", with engine "a"
     * listed, becomes "a". Voices are not resolved when voice selection is unsupported.
     */
    suspend fun ensureDefaultEngineAndVoice(languageTagHint: String) {
        val prefs = preferences ?: return
        val engines = loadEngines()
        val resolvedEngine = resolveEngineId(prefs.engineId(), engines)
        if (prefs.engineId() != resolvedEngine) {
            prefs.setEngineId(resolvedEngine)
        }
        if (!supportsVoiceSelection) return
        val voices = loadVoices(resolvedEngine, languageTagHint)
        val resolvedVoice = resolveVoiceId(prefs.voiceId(), voices)
        if (prefs.voiceId() != resolvedVoice) {
            prefs.setVoiceId(resolvedVoice)
        }
    }

    suspend fun loadSubmenuData(languageTagHint: String): TtsEngineVoiceSubmenuData {
        // Repair runs first so that the ids read below match the lists; with preferences present,
        // listEngines is called both here and on the next line.
        ensureDefaultEngineAndVoice(languageTagHint)
        val engines = loadEngines()
        val engineId = preferences?.engineId().orEmpty()
        val voices =
            if (supportsVoiceSelection) {
                loadVoices(engineId, languageTagHint)
            } else {
                emptyList()
            }
        return TtsEngineVoiceSubmenuData(
            engines = engines,
            voices = voices,
            selectedEngineId = engineId,
            selectedVoiceId = preferences?.voiceId().orEmpty(),
        )
    }

    suspend fun selectEngine(
        engineId: String,
        languageTagHint: String,
    ): TtsEngineVoiceSubmenuData {
        preferences?.setEngineId(engineId)
        val voices =
            if (supportsVoiceSelection) {
                loadVoices(engineId, languageTagHint)
            } else {
                emptyList()
            }
        // Passing an empty stored id always picks the new engine's first voice, or "" when the
        // engine lists none.
        val resolvedVoice = resolveVoiceId("", voices)
        preferences?.setVoiceId(resolvedVoice)
        val engines = loadEngines()
        return TtsEngineVoiceSubmenuData(
            engines = engines,
            voices = voices,
            selectedEngineId = engineId,
            selectedVoiceId = resolvedVoice,
        )
    }

    fun selectVoice(voiceId: String) {
        preferences?.setVoiceId(voiceId)
    }

    fun engineName(defaultEngineLabel: String): String {
        if (!supportsEngineSelection) return defaultEngineLabel
        val engines = cachedEngines ?: return defaultEngineLabel
        return TtsEngineDisplay.engineLabel(
            preferences?.engineId().orEmpty(),
            engines,
            defaultEngineLabel,
        )
    }

    fun voiceName(defaultVoiceLabel: String): String {
        if (!supportsVoiceSelection) return defaultVoiceLabel
        val selectedEngineId = preferences?.engineId().orEmpty()
        // A voice list cached for a previous engine would give a wrong name, so the default is
        // shown until voices are reloaded.
        if (cachedVoicesEngineId != selectedEngineId) return defaultVoiceLabel
        return TtsEngineDisplay.voiceLabel(
            preferences?.voiceId().orEmpty(),
            cachedVoices,
            defaultVoiceLabel,
        )
    }

    private fun loadEngines(): List<TtsEngineInfo> {
        if (!supportsEngineSelection) {
            cachedEngines = emptyList()
            return emptyList()
        }
        val engines = speechSynthesizer.listEngines()
        cachedEngines = engines
        return engines
    }

    private suspend fun loadVoices(
        engineId: String,
        languageTagHint: String,
    ): List<TtsVoiceInfo> {
        val voices = speechSynthesizer.listVoicesForEngine(engineId, languageTagHint)
        // Storing the engine id next to the list lets voiceName detect a stale cache after the
        // engine changes.
        cachedVoicesEngineId = engineId
        cachedVoices = voices
        return voices
    }

    companion object {
        fun resolveEngineId(
            stored: String,
            engines: List<TtsEngineInfo>,
        ): String {
            // With nothing listed, the stored id is kept, only trimmed. Stored "x" with engines
            // ["a","b"] resolves to "a", and with ["","a"] resolves to "".
            if (engines.isEmpty()) return stored.trim()
            val trimmed = stored.trim()
            if (engines.any { it.id == trimmed }) return trimmed
            // An engine with an empty id is preferred over the first listed one.
            if (engines.any { it.id.isEmpty() }) return ""
            return engines.first().id
        }

        fun resolveVoiceId(
            stored: String,
            voices: List<TtsVoiceInfo>,
        ): String {
            // Stored "v2" with voices ["v1","v2"] gives "v2", stored "v9" gives "v1", and an empty
            // voice list gives "".
            if (voices.isEmpty()) return ""
            val trimmed = stored.trim()
            if (trimmed.isNotEmpty() && voices.any { it.id == trimmed }) return trimmed
            return voices.first().id
        }
    }
}
