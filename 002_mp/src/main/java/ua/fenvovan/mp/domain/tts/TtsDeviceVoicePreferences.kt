/*
 * Stores the TTS engine id, voice id, per-window language preference and chapter duration as
 * strings in KeyValueStorage under "tts." keys. Ids are trimmed on both write and read, and
 * clearing stores an empty string, which reads the same as a missing key. A language preference is
 * encoded as "" for Auto, "interface" for MatchInterface, or a normalized primary language code
 * for Manual. applyTo copies the stored ids into a TtsVoiceSelection.
 */
package ua.fenvovan.mp.domain.tts

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.KeyValueStorage

/**
 * TTS engine/voice selection persisted as `tts.*` keys in [KeyValueStorage].
 */
@StabilityInferred(parameters = 0)
class TtsDeviceVoicePreferences(
    private val keyValueStorage: KeyValueStorage,
) {

    fun engineId(): String = keyValueStorage.getString(ENGINE_ID_KEY).orEmpty().trim()

    fun voiceId(): String = keyValueStorage.getString(VOICE_ID_KEY).orEmpty().trim()

    fun setEngineId(engineId: String) {
        keyValueStorage.putString(ENGINE_ID_KEY, engineId.trim())
    }

    fun setVoiceId(voiceId: String) {
        keyValueStorage.putString(VOICE_ID_KEY, voiceId.trim())
    }

    fun clearEngineId() {
        keyValueStorage.putString(ENGINE_ID_KEY, "")
    }

    fun clearVoiceId() {
        keyValueStorage.putString(VOICE_ID_KEY, "")
    }

    /** Per-window language preference for TTS; defaults to [NoteTtsLanguagePreference.Auto] when unset. */
    fun languagePreference(kind: TtsWindowKind): NoteTtsLanguagePreference {
        val raw = keyValueStorage.getString(languageKey(kind))?.trim().orEmpty()
        return when {
            raw.isEmpty() -> NoteTtsLanguagePreference.Auto
            // "interface" is checked before the length rule, case-insensitively, so it is never
            // read as a language code.
            raw.equals("interface", ignoreCase = true) ->
                NoteTtsLanguagePreference.MatchInterface
            // Stored codes are normalized again on read. A one-character value falls through to
            // Auto.
            raw.length > 1 -> NoteTtsLanguagePreference.Manual(LanguageCodes.primary(LanguageCodes.normalize(raw)))
            else -> NoteTtsLanguagePreference.Auto
        }
    }

    fun setLanguagePreference(kind: TtsWindowKind, preference: NoteTtsLanguagePreference) {
        val stored = when (preference) {
            NoteTtsLanguagePreference.Auto -> ""
            NoteTtsLanguagePreference.MatchInterface -> "interface"
            is NoteTtsLanguagePreference.Manual ->
                preference.languageTag.trim().takeIf { it.length > 1 }?.let {
                    LanguageCodes.primary(LanguageCodes.normalize(it))
                }.orEmpty()
        }
        keyValueStorage.putString(languageKey(kind), stored)
    }

    /**
     * Both ids are always overwritten, with "" when nothing is stored.
     */
    fun applyTo(selection: TtsVoiceSelection): TtsVoiceSelection = selection.copy(
        engineId = engineId(),
        voiceId = voiceId(),
    )

    fun chapterDurationSec(): Int =
        keyValueStorage.getString(CHAPTER_DURATION_SEC_KEY)?.toIntOrNull()?.coerceAtLeast(1) ?: 120

    fun setChapterDurationSec(seconds: Int) {
        keyValueStorage.putString(CHAPTER_DURATION_SEC_KEY, seconds.coerceAtLeast(1).toString())
    }

    companion object {
        const val ENGINE_ID_KEY = "tts.engine_id"
        const val VOICE_ID_KEY = "tts.voice_id"
        const val CHAPTER_DURATION_SEC_KEY = "tts.chapter_duration_sec"
        const val LANGUAGE_KEY_PREFIX = "tts.language."

        /**
         * The key is "tts.language." followed by the window kind's storageKey.
         */
        fun languageKey(kind: TtsWindowKind): String = LANGUAGE_KEY_PREFIX + kind.storageKey
    }
}
