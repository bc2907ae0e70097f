/*
 * Lets the editor view model serve as a plain event callback by passing each event straight to its
 * onEvent.
 */
package ua.fenvovan.mp.feature.note.window

import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

private class NoteEditorEventHandler(
    private val viewModel: NoteEditorViewModel,
) : ((NoteEditorUiEvent) -> Unit) {
    override fun invoke(event: NoteEditorUiEvent) = viewModel.onEvent(event)
}
