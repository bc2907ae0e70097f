/*
 * A Compose visual transformation that returns one precomputed transformed text, whatever input it
 * is given.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class NoteEditorVisualTransformation(
    private val transformed: TransformedText,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText = transformed

    /**
     * Equal when the texts match and the offset mapping is the very same instance; mappings are
     * compared by identity, not by behaviour.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is NoteEditorVisualTransformation &&
            transformed.text == other.transformed.text &&
            transformed.offsetMapping === other.transformed.offsetMapping
    }

    /**
     * Hashes only the text, which stays consistent with equals.
     */
    override fun hashCode(): Int = transformed.text.hashCode()
}
