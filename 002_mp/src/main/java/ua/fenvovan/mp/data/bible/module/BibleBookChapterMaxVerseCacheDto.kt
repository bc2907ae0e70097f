/*
 * Serializable cache record holding the highest verse number found in one chapter of one book.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.serialization.Serializable

@Serializable
internal data class BibleBookChapterMaxVerseCacheDto(
    val bookNumber: Int,
    val chapterNumber: Int,
    val maxVerseNumber: Int,
)
