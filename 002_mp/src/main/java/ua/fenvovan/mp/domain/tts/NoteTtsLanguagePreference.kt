package ua.fenvovan.mp.domain.tts

/**
 * Voice-language mode for note TTS read-aloud.
 */
sealed class NoteTtsLanguagePreference {
    /** Detect language from spoken text; fallback to UI locale. */
    data object Auto : NoteTtsLanguagePreference()

    /** Always use current UI string locale. */
    data object MatchInterface : NoteTtsLanguagePreference()

    /** User-selected BCP-47 voice language (e.g. he, en, ar). */
    data class Manual(val languageTag: String) : NoteTtsLanguagePreference()

    companion object {
        const val INTERFACE_SENTINEL = "interface"
    }
}
