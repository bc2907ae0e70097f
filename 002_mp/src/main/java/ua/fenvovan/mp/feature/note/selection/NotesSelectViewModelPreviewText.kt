/*
 * Renders stored note content as styled preview text, reading it as HTML when the note path is
 * marked as HTML.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.ui.text.AnnotatedString
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.editor.NoteEditorState

internal fun previewText(
    content: String,
    path: NotePath
): AnnotatedString = NoteEditorState.fromStoredContent(content = content, isHtml = path.isHtml).annotatedText()
