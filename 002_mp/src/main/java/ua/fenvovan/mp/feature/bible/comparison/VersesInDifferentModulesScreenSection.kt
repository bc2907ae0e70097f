/*
 * Holds one comparison section's position labels, styled text spans and optional book number.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

data class VersesInDifferentModulesScreenSection(
    val position: String,
    val shortPosition: String = "",
    val textSpans: List<BibleVerseListTextSpan>,
    val bookNumber: Int? = null,
) {
    /**
     * Computed from textSpans on each access.
     */
    val text: String
        get() = BibleVerseListTextSpan.plainText(textSpans)
}
