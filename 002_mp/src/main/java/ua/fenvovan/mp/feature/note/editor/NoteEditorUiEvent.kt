/*
 * Defines the closed set of data-only events a note editor screen can emit. Because the interface
 * is sealed, any exhaustive `when` over these events must be updated when a case is added. Data
 * classes carry their inputs, while data objects are argument-free signals. This file holds no
 * handling logic.
 */
package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import kotlin.ranges.IntRange

sealed interface NoteEditorUiEvent {
    /**
     * With only a path given, this opens with language "en", an empty abbreviation, abbreviation
     * recognition off, no pending append text or focus offset, and neither edit mode nor editor
     * focus requested.
     */
    data class Open(
        val path: NotePath,
        val moduleLanguage: String = "en",
        val moduleAbbreviation: String = "",
        val recognizeModuleAbbreviations: Boolean = false,
        val pendingAppendPlainText: String? = null,
        val focusPlainTextOffset: Int? = null,
        val enterEditMode: Boolean = false,
        val focusEditor: Boolean = false,
    ) : NoteEditorUiEvent

    data class ContentChanged(
        val content: String,
    ) : NoteEditorUiEvent

    data class TitleChanged(
        val title: String,
    ) : NoteEditorUiEvent

    data object TitleEditFinished : NoteEditorUiEvent

    data class MoveToFolder(
        val targetFolderRelativePath: String,
    ) : NoteEditorUiEvent

    data object SaveNow : NoteEditorUiEvent

    data object NavigateBack : NoteEditorUiEvent

    /**
     * By default `addAfterEmptyLine` is false, so only the text itself is supplied.
     */
    data class AppendText(
        val plainText: String,
        val addAfterEmptyLine: Boolean = false,
    ) : NoteEditorUiEvent

    data class InsertTextAtCaret(
        val plainText: String,
    ) : NoteEditorUiEvent

    data object ClearPendingInsertAtCaret : NoteEditorUiEvent

    data object ClearPendingCaretOffset : NoteEditorUiEvent

    /**
     * A Kotlin `IntRange` includes both ends, so `0..4` spans five positions.
     */
    data class SelectPlainTextRange(
        val range: IntRange,
    ) : NoteEditorUiEvent

    data object ClearPendingSelectRange : NoteEditorUiEvent

    data object ClearPendingFocusEditor : NoteEditorUiEvent

    data object ToggleReadOnly : NoteEditorUiEvent

    /**
     * The content travels together with the format flag in the same event.
     */
    data class SetHtmlFormat(
        val useHtml: Boolean,
        val content: String,
    ) : NoteEditorUiEvent

    data object ToggleTts : NoteEditorUiEvent

    data object RestartTtsFromBeginning : NoteEditorUiEvent

    data class SyncTtsPreferences(
        val preferences: TtsProfileContent,
    ) : NoteEditorUiEvent

    data class SetTtsLanguagePreference(
        val preference: NoteTtsLanguagePreference,
    ) : NoteEditorUiEvent

    data object PrepareTtsEngineVoiceSubmenu : NoteEditorUiEvent

    data class SelectTtsEngine(
        val engineId: String,
    ) : NoteEditorUiEvent

    data class SelectTtsVoice(
        val voiceId: String,
    ) : NoteEditorUiEvent

    data object Close : NoteEditorUiEvent
}
