/*
 * Maps an engine or voice id to a display label. A blank id gives defaultLabel. Otherwise the
 * result is the trimmed label of the first entry with exactly that id. If no entry matches, or its
 * label is blank, the id itself is shown.
 */
package ua.fenvovan.mp.domain.tts

import androidx.compose.runtime.internal.StabilityInferred

/** Resolves human-readable TTS engine and voice labels from picker lists. */
@StabilityInferred(parameters = 1)
object TtsEngineDisplay {

    fun engineLabel(
        engineId: String,
        engines: List<TtsEngineInfo>,
        defaultLabel: String,
    ): String {
        if (engineId.isBlank()) return defaultLabel
        return engines.firstOrNull { it.id == engineId }?.label?.trim().orEmpty()
            .ifBlank { engineId.ifBlank { defaultLabel } }
    }

    fun voiceLabel(
        voiceId: String,
        voices: List<TtsVoiceInfo>,
        defaultLabel: String,
    ): String {
        if (voiceId.isBlank()) return defaultLabel
        return voices.firstOrNull { it.id == voiceId }?.label?.trim().orEmpty()
            .ifBlank { voiceId.ifBlank { defaultLabel } }
    }
}
