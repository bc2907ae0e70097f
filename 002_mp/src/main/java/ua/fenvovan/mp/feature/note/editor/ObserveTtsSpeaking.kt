/*
 * Mirrors the text-to-speech speaking flag into editor state on each emission.
 */
package ua.fenvovan.mp.feature.note.editor

private suspend fun NoteEditorViewModel.observeTtsSpeaking() {
    ancillaryTts.speaking.collect { speaking ->
        updateState { it.copy(ttsSpeaking = speaking) }
    }
}
