/*
 * Pairs a chapter number with a verse number as one immutable value.
 */
package ua.fenvovan.mp.domain.profile.bible.position

data class BiblePositionBookLastPosition(
    val chapterNumber: Int,
    val verseNumber: Int,
)
