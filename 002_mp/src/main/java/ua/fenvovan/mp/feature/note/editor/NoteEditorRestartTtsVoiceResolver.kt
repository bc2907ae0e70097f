/*
 * Exposes the view model's notes voice lookup as a suspending function value.
 */
package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.domain.tts.TtsVoiceSelection

internal val NoteEditorViewModel.restartTtsVoiceResolver: (suspend () -> TtsVoiceSelection)
    get() = this::resolveNotesTtsVoice
