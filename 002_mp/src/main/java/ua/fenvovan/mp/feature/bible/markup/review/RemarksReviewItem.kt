/*
 * Holds one remark with its verse and word position, book names and surrounding verse text, and
 * derives display, filter and sharing strings from them.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark

data class RemarksReviewItem(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val wordNumber: Int,
    val remarkOrder: Int,
    val bookShortName: String,
    val bookTitle: String,
    val remark: BibleVerseRemark,
    val textBefore: String,
    val textAfter: String,
) {
    /**
     * Chapter 3, verse 16, order 2 gives "3:16.2", while markerString gives "(3.2)".
     */
    val locationString: String
        get() = "$chapterNumber:$verseNumber.$remarkOrder"

    val markerString: String
        get() = "($chapterNumber.$remarkOrder)"

    /**
     * Builds the same text as textForSharing, so filtering matches what is shared.
     */
    val filterText: String
        get() = buildString {
            append(textBefore)
            append('[')
            append(markerString)
            append(' ')
            append(remark.text)
            append(']')
            append(textAfter)
        }

    val textForSharing: String
        get() = "$textBefore[$markerString ${remark.text}]$textAfter"

    val positionLabel: String
        get() = "$bookShortName  $locationString"

    /**
     * Leaves out remarkOrder, so remarks on the same word share a key.
     */
    val referenceKey: String
        get() = "$bookNumber:$chapterNumber:$verseNumber:$wordNumber"
}
