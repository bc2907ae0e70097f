/*
 * Binds the scope, the share-dialog visibility flag, the editor view model, the note path, the
 * dependencies, the subject and the body into a no-argument action that shares the note as a file
 * through shareNoteAsFile.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.di.NoteWindowFeatureDependencies
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.editor.NoteEditorViewModel

internal class ShareNoteAsFileAction(
    private val scope: CoroutineScope,
    private val shareDialogVisible: MutableState<Boolean>,
    private val editorViewModel: NoteEditorViewModel,
    private val notePath: NotePath,
    private val dependencies: NoteWindowFeatureDependencies,
    private val shareSubject: String,
    private val shareBody: String,
) : (() -> Unit) {
    /**
     * Arguments are passed by position, so their order must match shareNoteAsFile's parameters.
     */
    override fun invoke() = shareNoteAsFile(
        scope,
        shareDialogVisible,
        editorViewModel,
        notePath,
        dependencies,
        shareSubject,
        shareBody,
    )
}
