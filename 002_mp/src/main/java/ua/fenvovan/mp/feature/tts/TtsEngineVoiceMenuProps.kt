/*
 * Holds the state and callbacks for an engine and voice selection menu. Every field has a default,
 * so both selections start hidden with no-op handlers.
 */
package ua.fenvovan.mp.feature.tts

data class TtsEngineVoiceMenuProps(
    val showEngineSelection: Boolean = false,
    val showVoiceSelection: Boolean = false,
    val engineName: String = "",
    val voiceName: String = "",
    val submenuData: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
    val onPrepareSubmenuData: () -> Unit = {},
    val onSelectEngine: (String) -> Unit = {},
    val onSelectVoice: (String) -> Unit = {},
)
