/*
 * Immutable snapshot of a note editor screen: the note's path and text, loading, saving, dirty and
 * read-only flags, module language settings, pending caret, selection and focus requests, and
 * text-to-speech status. As a data class, it is changed by copying it with new field values.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData

/**
 * With its defaults, the state starts out loading and read-only, with no path, empty text and no
 * pending requests. The module language falls back to "en", and the TTS preference falls back to
 * Auto.
 */
@StabilityInferred(parameters = 0)
data class NoteEditorUiState(
    val path: NotePath? = null,
    val title: String = "",
    val content: String = "",
    val isHtml: Boolean = false,
    val isLoading: Boolean = true,
    val isDirty: Boolean = false,
    val isSaving: Boolean = false,
    val isReadOnly: Boolean = true,
    val errorMessage: String? = null,
    /** Language code of the module this note belongs to. */
    val moduleLanguage: String = "en",
    val moduleAbbreviation: String = "",
    val recognizeModuleAbbreviations: Boolean = false,
    val pendingInsertAtCaret: String? = null,
    val pendingCaretOffset: Int? = null,
    val pendingSelectRange: IntRange? = null,
    val pendingFocusEditor: Boolean = false,
    val ttsAvailable: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val ttsHighlightPlainTextRange: IntRange? = null,
    val ttsLanguagePreference: NoteTtsLanguagePreference = NoteTtsLanguagePreference.Auto,
    val ttsEffectiveLanguageTag: String = "",
    val ttsEngineVoiceSubmenu: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
)
