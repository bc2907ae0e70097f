/*
 * Pairs a chapter number with the list of its verses.
 */
package ua.fenvovan.mp.domain.bible.module

data class BibleModuleChapter(
    val chapterNumber: Int,
    val verses: List<BibleModuleVerse>,
)
