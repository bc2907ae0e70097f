/*
 * Serializable cache record holding the highest chapter number of one book.
 */
package ua.fenvovan.mp.data.bible.module

import kotlinx.serialization.Serializable

@Serializable
internal data class BibleBookMaxChapterCacheDto(
    val bookNumber: Int,
    val maxChapterNumber: Int,
)
