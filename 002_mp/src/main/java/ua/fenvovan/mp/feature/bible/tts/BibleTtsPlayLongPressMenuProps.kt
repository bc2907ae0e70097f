/*
 * Bundles the flags, labels and callbacks for a long-press menu; every field has a default, so a
 * caller sets only what differs.
 */
package ua.fenvovan.mp.feature.bible.tts

import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData

data class BibleTtsPlayLongPressMenuProps(
    val showEngineSelection: Boolean = false,
    val showVoiceSelection: Boolean = false,
    val engineName: String = "",
    val voiceName: String = "",
    val languageSummary: String = "",
    val submenuData: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
    val onPrepareSubmenuData: () -> Unit = {},
    val onSelectEngine: (String) -> Unit = {},
    val onSelectVoice: (String) -> Unit = {},
    val onEditLanguage: () -> Unit = {},
    val onLimitDuration: (() -> Unit)? = null,
)
