/*
 * Pairs a word number in a found verse with its highlight.
 */
package ua.fenvovan.mp.domain.bible.search

import ua.fenvovan.mp.domain.bible.markup.BibleWordHighlight

data class BibleSearchHighlightedWord(
    val wordNumber: Int,
    val highlight: BibleWordHighlight,
)
