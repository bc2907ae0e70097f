/*
 * Holds a chosen language tag, engine id and voice id for speech.
 */
package ua.fenvovan.mp.domain.tts

data class TtsVoiceSelection(
    val languageTag: String = "",
    val engineId: String = "",
    val voiceId: String = "",
)
