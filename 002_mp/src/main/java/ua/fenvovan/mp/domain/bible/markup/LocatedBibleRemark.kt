/*
 * Pairs a remark with its book number and word key.
 */
package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

data class LocatedBibleRemark(
    val bookNumber: Int,
    val key: BibleWordKey,
    val remark: BibleVerseRemark,
)
