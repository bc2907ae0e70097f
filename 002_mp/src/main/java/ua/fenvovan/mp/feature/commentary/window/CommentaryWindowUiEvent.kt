/*
 * Defines the closed set of events the commentary window can emit, each carrying only the values
 * its handler needs. Because the interface is sealed, a when expression over it can be exhaustive,
 * so adding a subtype forces every such when to handle the new case.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference

sealed interface CommentaryWindowUiEvent {
    data class Bind(val bind: CommentaryWindowBind) : CommentaryWindowUiEvent
    data class SetShowMode(val mode: CommentaryShowMode) : CommentaryWindowUiEvent
    data class HyperlinkClicked(val href: String) : CommentaryWindowUiEvent
    data class SetSynchronize(val synchronize: Boolean) : CommentaryWindowUiEvent
    /**
     * Data objects carry no payload, and there is only one instance of each, so every SyncChanged
     * event is the same value and compares equal.
     */
    data object SyncChanged : CommentaryWindowUiEvent
    data class ControlButtonClicked(val buttonId: String) : CommentaryWindowUiEvent
    data object ReportModuleDefect : CommentaryWindowUiEvent
    data class SyncTtsPreferences(
        val preferences: TtsProfileContent
    ) : CommentaryWindowUiEvent
    data object RestartTtsFromBeginning : CommentaryWindowUiEvent
    data object PrepareTtsEngineVoiceSubmenu : CommentaryWindowUiEvent
    data class SelectTtsEngine(val engineId: String) : CommentaryWindowUiEvent
    data class SelectTtsVoice(val voiceId: String) : CommentaryWindowUiEvent
    data class SetTtsLanguagePreference(
        val preference: NoteTtsLanguagePreference
    ) : CommentaryWindowUiEvent
    data class FindPanelToggled(val open: Boolean) : CommentaryWindowUiEvent
    data class FindQueryChanged(val query: String) : CommentaryWindowUiEvent
    data object FindGoToPrevious : CommentaryWindowUiEvent
    data object FindGoToNext : CommentaryWindowUiEvent
    data class FindSearchSubmitted(val query: String) : CommentaryWindowUiEvent
    /**
     * Both values are plain ints with no range checks here, so any bound between the index and the
     * count is left to the sender and receiver.
     */
    data class FindResultReceived(val activeMatchIndex: Int, val matchCount: Int) : CommentaryWindowUiEvent
    data class OpenFindWithQuery(val query: String) : CommentaryWindowUiEvent
    data object Close : CommentaryWindowUiEvent
}
