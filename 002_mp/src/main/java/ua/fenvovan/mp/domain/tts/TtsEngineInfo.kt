/*
 * Holds a text-to-speech engine's id and label as an immutable value.
 */
package ua.fenvovan.mp.domain.tts

data class TtsEngineInfo(
    val id: String,
    val label: String,
)
