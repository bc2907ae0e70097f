package ua.fenvovan.mp.workspace.settings

import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData

/**
 * Immutable settings-screen state, changed with copy(). Every field has a default, so the
 * no-argument constructor gives the starting state: the Index page with an empty search, no active
 * Bible window, no pending language pick or leave confirm, and empty versification and UI language
 * lists, with versification not loading. Equality is structural, comparing every field.
 */
data class WorkspaceSettingsState(
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val actionShortcuts: Map<FrequentAction, List<String>> = FrequentActionDefaults.map,
    val availableVersificationIds: List<String> = emptyList(),
    val versificationIdsLoading: Boolean = false,
    val page: SettingsPage = SettingsPage.Index,
    /** Search query on [SettingsPage.Index]; empty shows the full hub. */
    val searchQuery: String = "",
    /** Id of the active Bible window, if any. */
    val activeBibleWindowId: String? = null,
    val automaticScreenOff: AutomaticScreenOff = AutomaticScreenOff.DEFAULT,
    val availableUiLanguages: List<AppUiLanguageOption> = emptyList(),
    /** Device locale language, folded to the supported set; used for the Localization page's own strings. */
    val effectiveSystemUiLanguageCode: String = "en",
    /** Language applied to the workspace chrome in this session (last committed). */
    val committedLocalizationLanguage: String? = null,
    /** Language picked from the language list but not yet committed. */
    val pendingLocalizationLanguage: PendingLocalizationLanguage? = null,
    /** Open confirm when leaving the Localization page with unsaved language selection. */
    val pendingLocalizationLeave: LocalizationPageLeave? = null,
    /** Engine+Voice submenu data for [SettingsPage.TtsEngineVoiceSubmenu]. */
    val ttsEngineVoice: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
    /** Whether the Engine+Voice submenu shows the engine section. */
    val ttsShowEngineSelection: Boolean = false,
    /** Whether the Engine+Voice submenu shows the inline voice picker. */
    val ttsShowVoiceSelection: Boolean = false,
)
