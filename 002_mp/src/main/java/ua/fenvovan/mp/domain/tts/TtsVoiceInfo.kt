package ua.fenvovan.mp.domain.tts

/**
 * languageTag defaults to empty when no language is given.
 */
data class TtsVoiceInfo(
    val id: String,
    val label: String,
    val languageTag: String = "",
    /** Engine that owns this voice; empty for default/global voice. */
    val engineId: String = "",
)
