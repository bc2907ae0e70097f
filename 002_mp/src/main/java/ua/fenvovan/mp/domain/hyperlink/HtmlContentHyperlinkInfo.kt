/*
 * Parsed link: full and cleaned text, its type, and an optional Bible position.
 */
package ua.fenvovan.mp.domain.hyperlink

import ua.fenvovan.mp.domain.bible.BibleReference

data class HtmlContentHyperlinkInfo(
    val fullHyperlink: String,
    val cleanedHyperlink: String,
    val type: HtmlContentHyperlinkType,
    val bibleReference: BibleReference? = null,
)
