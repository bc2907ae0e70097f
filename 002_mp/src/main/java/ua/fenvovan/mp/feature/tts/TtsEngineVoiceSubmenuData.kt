/*
 * Result the picker controller returns: the listed engines and voices plus the selected ids, all
 * defaulting to empty.
 */
package ua.fenvovan.mp.feature.tts

import ua.fenvovan.mp.domain.tts.TtsEngineInfo
import ua.fenvovan.mp.domain.tts.TtsVoiceInfo

data class TtsEngineVoiceSubmenuData(
    val engines: List<TtsEngineInfo> = emptyList(),
    val voices: List<TtsVoiceInfo> = emptyList(),
    val selectedEngineId: String = "",
    val selectedVoiceId: String = "",
)
