/*
 * Sends a Close event to the note editor view model when the Compose effect returning this result
 * is disposed.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.DisposableEffectResult
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

class EditorCloseOnDispose(
    private val editorViewModel: NoteEditorViewModel,
) : DisposableEffectResult {
    override fun dispose() = editorViewModel.onEvent(NoteEditorUiEvent.Close)
}
