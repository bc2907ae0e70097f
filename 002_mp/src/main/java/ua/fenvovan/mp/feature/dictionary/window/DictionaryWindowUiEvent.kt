/*
 * Defines the closed set of events the dictionary window can receive, each carrying only the data
 * its handling needs. Because the interface is sealed, a `when` used as an expression over these
 * events must cover every case, so adding an event makes each such `when` handle it.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference

sealed interface DictionaryWindowUiEvent {
    data class Bind(val bind: DictionaryWindowBind) : DictionaryWindowUiEvent
    data class HyperlinkClicked(val href: String) : DictionaryWindowUiEvent
    data class ControlButtonClicked(val buttonId: String) : DictionaryWindowUiEvent
    /**
     * Payload-free events are data objects: one shared instance each, with equality and `toString`
     * based on the name.
     */
    data object SetPreferredDictionary : DictionaryWindowUiEvent
    data class SyncTtsPreferences(val preferences: TtsProfileContent) : DictionaryWindowUiEvent
    data object RestartTtsFromBeginning : DictionaryWindowUiEvent
    data object PrepareTtsEngineVoiceSubmenu : DictionaryWindowUiEvent
    data class SelectTtsEngine(val engineId: String) : DictionaryWindowUiEvent
    data class SelectTtsVoice(val voiceId: String) : DictionaryWindowUiEvent
    data class SetTtsLanguagePreference(val preference: NoteTtsLanguagePreference) : DictionaryWindowUiEvent
    /**
     * Carries the wanted open state rather than a bare toggle request.
     */
    data class FindPanelToggled(val open: Boolean) : DictionaryWindowUiEvent
    data class FindQueryChanged(val query: String) : DictionaryWindowUiEvent
    data object FindGoToPrevious : DictionaryWindowUiEvent
    data object FindGoToNext : DictionaryWindowUiEvent
    data class FindSearchSubmitted(val query: String) : DictionaryWindowUiEvent
    /**
     * Reports back the active match position and the total match count.
     */
    data class FindResultReceived(val activeMatchIndex: Int, val matchCount: Int) : DictionaryWindowUiEvent
    data class OpenFindWithQuery(val query: String) : DictionaryWindowUiEvent
    data object Close : DictionaryWindowUiEvent
}
