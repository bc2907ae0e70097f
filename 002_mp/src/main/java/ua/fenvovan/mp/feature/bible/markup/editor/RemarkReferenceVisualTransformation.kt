/*
 * Draws each recognized reference range in the editor as underlined hyperlink-colored text while
 * copying the rest unstyled. References are processed in start order, and every index is clamped
 * to the text length. Only the plain string is copied, so any spans already on the input are not
 * carried over.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import kotlin.ranges.coerceAtMost
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

internal class RemarkReferenceVisualTransformation(
    private val references: List<RecognizedReference>,
    private val hyperlinkColor: Color
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // With no references the input is returned as is, spans included.
        if (references.isEmpty()) {
            return TransformedText(text, androidx.compose.ui.text.input.OffsetMapping.Identity)
        }

        val transformedText = androidx.compose.ui.text.AnnotatedString.Builder().apply {
            var cursor = 0
            references.sortedBy { it.startCharacterIndexInclusive }.forEach { reference ->
                if (reference.startCharacterIndexInclusive.coerceAtMost(text.length) > cursor) {
                    // Copies the unstyled gap between the previous reference's end and this one's
                    // start; e.g. in "see John 3:16 now" with a reference 4..13, "see " is copied
                    // here, then "John 3:16" is styled and the cursor moves to 13.
                    append(text.text.substring(cursor, reference.startCharacterIndexInclusive.coerceAtMost(text.length)))
                }
                val displayedReferenceText = text.text.substring(
                    startIndex = reference.startCharacterIndexInclusive.coerceAtMost(text.length),
                    endIndex = reference.endCharacterIndexExclusive.coerceAtMost(text.length)
                )
                withStyle(
                    SpanStyle(
                        color = hyperlinkColor,
                        textDecoration = TextDecoration.Underline
                    )
                ) {
                    append(displayedReferenceText)
                }
                cursor = reference.endCharacterIndexExclusive.coerceAtMost(text.length)
            }
            // Copies the tail after the last reference, " now" in the example above.
            if (cursor < text.length) {
                append(text.text.substring(cursor))
            }
        }.toAnnotatedString()

        // The identity mapping relies on the output holding the same characters at the same
        // positions as the input.
        return TransformedText(
            text = transformedText,
            offsetMapping = androidx.compose.ui.text.input.OffsetMapping.Identity
        )
    }
}
