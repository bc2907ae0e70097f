/*
 * Converts a serializable per-book last-position record to its domain counterpart and back,
 * copying chapter and verse unchanged in each direction. The serialized keys are snake_case
 * through SerialName.
 */
package ua.fenvovan.mp.data.profile.bible.position

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.position.BiblePositionBookLastPosition

/**
 * Wire shape for a per-book last-position entry. [verseNumber] defaults
 * to 1 so entries missing the field still parse.
 */
@Serializable
data class BiblePositionBookLastPositionDto(
    @SerialName("chapter_number")
    val chapterNumber: Int,
    @SerialName("verse_number")
    val verseNumber: Int = 1,
) {
    /**
     * No range check is applied, so a chapter of 0 read from the wire reaches the domain as 0.
     */
    fun toDomain(): BiblePositionBookLastPosition =
        BiblePositionBookLastPosition(
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
        )

    companion object {
        fun from(domain: BiblePositionBookLastPosition): BiblePositionBookLastPositionDto =
            BiblePositionBookLastPositionDto(
                chapterNumber = domain.chapterNumber,
                verseNumber = domain.verseNumber,
            )
    }
}
