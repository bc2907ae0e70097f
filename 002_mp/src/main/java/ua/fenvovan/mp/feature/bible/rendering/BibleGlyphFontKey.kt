/*
 * Reduces a BibleTextStyle to the fields that select a Skia font (name, pixel size, a two-way bold
 * flag, italic and letter spacing) as a value-equal key.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleFontWeight
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle

data class BibleGlyphFontKey(
    val fontName: String,
    val fontSizePx: Float,
    val bold: Boolean,
    val italic: Boolean,
    val letterSpacingPx: Float,
) {
    companion object {
        fun from(style: BibleTextStyle): BibleGlyphFontKey =
            BibleGlyphFontKey(
                fontName = style.fontName,
                fontSizePx = style.fontSizePx,
                bold = when (style.fontWeight) {
                    // SEMI_BOLD counts as bold and MEDIUM as regular, so styles that differ only
                    // within these pairs give equal keys.
                    BibleFontWeight.BOLD, BibleFontWeight.SEMI_BOLD -> true
                    BibleFontWeight.NORMAL, BibleFontWeight.MEDIUM -> false
                },
                italic = style.italic,
                letterSpacingPx = style.letterSpacingPx,
            )
    }
}
