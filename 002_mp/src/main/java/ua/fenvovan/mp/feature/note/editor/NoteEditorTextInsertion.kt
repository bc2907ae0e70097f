/*
 * Replaces a text field's selection with trailing-trimmed text and leaves a collapsed cursor just
 * after the insertion.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.ranges.coerceIn

object NoteEditorTextInsertion {

    fun insertAtSelection(
        value: TextFieldValue,
        plainText: String,
    ): TextFieldValue {
        val insert = plainText.trimEnd()
        // Whitespace-only input returns the value unchanged.
        if (insert.isEmpty()) return value
        val currentText = value.text
        // Using min and max handles reversed selections; e.g. "abc" with selection 2..1 and insert
        // "X" gives "aXc" with the cursor at 2.
        val start = value.selection.min.coerceIn(0, currentText.length)
        val end = value.selection.max.coerceIn(0, currentText.length)
        val nextText = currentText.replaceRange(start, end, insert)
        val cursor = (start + insert.length).coerceIn(0, nextText.length)
        return TextFieldValue(
            text = nextText,
            selection = TextRange(cursor),
        )
    }
}
