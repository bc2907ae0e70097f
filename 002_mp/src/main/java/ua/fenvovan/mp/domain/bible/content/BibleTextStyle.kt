/*
 * Holds the font size, weight, ARGB colour, spacing, italic, font name and underline for text.
 */
package ua.fenvovan.mp.domain.bible.content

data class BibleTextStyle(
    val fontSizePx: Float,
    val fontWeight: BibleFontWeight,
    val colorArgb: Long,
    val letterSpacingPx: Float = 0f,
    val italic: Boolean = false,
    val fontName: String = "",
    val underline: Boolean = false,
)
