/*
 * Binds the scope, the share-dialog visibility flag, the editor view model, the dependencies and
 * the subject into a no-argument action that calls shareNoteAsText. Unlike the file variant, it
 * takes no note path or body.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.di.NoteWindowFeatureDependencies
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

internal class ShareNoteAsTextAction(
    private val scope: CoroutineScope,
    private val shareDialogVisible: MutableState<Boolean>,
    private val editorViewModel: NoteEditorViewModel,
    private val dependencies: NoteWindowFeatureDependencies,
    private val shareSubject: String,
) : (() -> Unit) {
    override fun invoke() = shareNoteAsText(
        scope,
        shareDialogVisible,
        editorViewModel,
        dependencies,
        shareSubject,
    )
}
