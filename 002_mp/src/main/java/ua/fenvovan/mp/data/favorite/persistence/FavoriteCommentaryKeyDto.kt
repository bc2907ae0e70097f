/*
 * Serializable key naming a favorite commentary entry by translation, book, chapter, verse and
 * verseScroll values.
 */
package ua.fenvovan.mp.data.favorite.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, any missing field takes its empty-string or zero default instead of failing.
 */
@Serializable
data class FavoriteCommentaryKeyDto(
    @SerialName("translation")
    val translation: String = "",
    @SerialName("bookNumber")
    val bookNumber: Int = 0,
    @SerialName("chapterNumber")
    val chapterNumber: Int = 0,
    @SerialName("verseNumber")
    val verseNumber: Int = 0,
    @SerialName("verseScroll")
    val verseScroll: Int = 0,
)
