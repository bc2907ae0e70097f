/*
 * Mutable, method-free holder for settings a Bible window shares. Every property is an internal
 * var, so only code in the same module reads or writes it, and nothing validates assigned values.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.style.AppearanceStyle

class BibleWindowSyncedSettings {
    internal var selectionModePreferences: BibleSelectionModePreferences = BibleSelectionModePreferences.DEFAULT
    internal var ttsPreferences: TtsProfileContent = TtsProfileContent.DEFAULT
    internal var versesSharingPreferences: VersesSharingPreferences = VersesSharingPreferences()
    /**
     * Nullable and null at start, so readers must handle the unset case.
     */
    internal var appearanceStyle: AppearanceStyle? = null
    internal var appearanceUseNightMode: Boolean = false
    /**
     * Starts at 100; no range is enforced on later writes.
     */
    internal var appearanceContentScalePercentage: Int = 100
    internal var bibleWordActions: BibleWordActionSettings = BibleWordActionSettings.DEFAULT
    internal var openingInBalloonFootnote: Boolean = true
    internal var openingInBalloonCommentary: Boolean = true
    internal var isBibleWindowMaximized: Boolean = false
    internal var hasCommentaryWindow: Boolean = false
    internal var hasShownDictionaryWindow: Boolean = false
    internal var hasShownLexiconWindow: Boolean = false
    /**
     * Plain counter starting at 0; nothing here ties it to hasShownDictionaryWindow or stops it
     * going negative.
     */
    internal var shownDictionaryWindowCount: Int = 0
    internal var firstShownDictionaryStrongLexiconMode: Boolean = false
    internal var firstShownDictionaryModuleAbbreviation: String = ""
    internal var firstShownLexiconModuleAbbreviation: String = ""
    internal var currentLexiconAbbreviation: String = ""
    internal var currentDictionaryAbbreviation: String = ""
    /**
     * Read-only Map, empty by default; changing one entry means assigning a whole new map.
     */
    internal var preferredDictionariesByLanguage: Map<String, String> = emptyMap()
}
