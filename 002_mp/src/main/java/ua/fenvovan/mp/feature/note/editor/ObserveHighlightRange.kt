/*
 * Mirrors the text-to-speech highlight range into editor state, mapped through
 * editorHighlightRange against the current state.
 */
package ua.fenvovan.mp.feature.note.editor

private suspend fun NoteEditorViewModel.observeHighlightRange() {
    ancillaryTts.highlightPlainTextRange.collect { range ->
        updateState { state -> state.copy(ttsHighlightPlainTextRange = editorHighlightRange(state, range)) }
    }
}
