/*
 * Converts a single inline style record into a Compose span style, field by field. Style values
 * that are not set become Unspecified or null, so the surrounding text style applies to them.
 */
package ua.fenvovan.mp.feature.note.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

import ua.fenvovan.mp.common.ui.graphics.fromArgb
import ua.fenvovan.mp.common.ui.style.composeFontFamilyForName
import ua.fenvovan.mp.common.ui.style.styleFontSize
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle

/**
 * Maps a note [NoteInlineStyle] to a Compose [SpanStyle].
 */
object NoteInlineSpanStyleMapper {
    /**
     * The pixel font size is multiplied by contentScale before styleFontSize converts it with the
     * density. For example, 20 px at a scale of 1.5 passes 30. The defaults apply no scaling and
     * use a density of 1.
     */
    fun spanStyle(
        style: NoteInlineStyle,
        contentScale: Float = 1f,
        density: Density = Density(1f),
    ): SpanStyle {
        val decoration = when {
            // Needs both lines at once, so the two decorations are combined into one value.
            style.underline && style.strikethrough -> {
                TextDecoration.combine(listOf(TextDecoration.Underline, TextDecoration.LineThrough))
            }
            style.underline -> TextDecoration.Underline
            style.strikethrough -> TextDecoration.LineThrough
            else -> null
        }
        // If both superscript and subscript are set, superscript wins.
        val baseline = when {
            style.superscript -> BaselineShift.Superscript
            style.subscript -> BaselineShift.Subscript
            else -> BaselineShift.None
        }
        // The ARGB Int is widened and masked to its low 32 bits so that a negative value does not
        // sign-extend. For example, -1 becomes 0xFFFFFFFF rather than a negative Long. Bold and
        // italic stay null when off, so the inherited weight and style apply.
        return SpanStyle(
            color = style.colorArgb?.let { Color.fromArgb(it.toLong() and 0xFFFFFFFFL) } ?: Color.Unspecified,
            background = style.backgroundArgb?.let { Color.fromArgb(it.toLong() and 0xFFFFFFFFL) } ?: Color.Unspecified,
            fontSize = style.fontSizePx?.let { with(density) { styleFontSize(it * contentScale) } } ?: TextUnit.Unspecified,
            fontFamily = style.fontFamily?.let { composeFontFamilyForName(it) },
            fontWeight = if (style.bold) FontWeight.Bold else null,
            fontStyle = if (style.italic) FontStyle.Italic else null,
            textDecoration = decoration,
            baselineShift = baseline,
        )
    }
}
