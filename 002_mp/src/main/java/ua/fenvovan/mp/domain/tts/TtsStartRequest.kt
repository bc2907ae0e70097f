/*
 * Bundles the units to speak with the title, rate, pitch, inter-unit pause and voice choice.
 */
package ua.fenvovan.mp.domain.tts

data class TtsStartRequest(
    val units: List<SpeakUnit>,
    val title: String,
    val subtitle: String = "",
    val rate: Float = 1f,
    val pitch: Float = 1f,
    val pauseBetweenUnitsMs: Int = 0,
    val voice: TtsVoiceSelection = TtsVoiceSelection(),
)
