/*
 * Holds the selected verse fragments of one book under a single paragraph type.
 */
package ua.fenvovan.mp.domain.bible.sharing

data class SelectedVersesBlock(
    val bookNumber: Int,
    val type: BibleParagraphType,
    val fragments: List<SelectedVerseFragment>,
)
