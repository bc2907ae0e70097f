package ua.fenvovan.mp.data.profile.bible.position

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition

/**
 * Serializable representation of [SavedBiblePosition]. `module_id` is accepted as an
 * alias when decoding; writes always use `module_abbreviation`.
 */
@Serializable
data class SavedBiblePositionDto(
    @SerialName("module_abbreviation")
    @JsonNames("module_id")
    val moduleAbbreviation: String? = null,
    @SerialName("book_number")
    val bookNumber: Int,
    @SerialName("chapter_number")
    val chapterNumber: Int,
    @SerialName("verse_number")
    val verseNumber: Int? = null,
    @SerialName("verse_scroll")
    val verseScroll: Int = 0,
    @SerialName("scroll_percentage")
    val scrollPercentage: Double = 0.0,
) {
    /**
     * Copies each field with no validation, so negative or out-of-range numbers pass through
     * unchanged.
     */
    fun toDomain() = SavedBiblePosition(
        moduleAbbreviation = moduleAbbreviation,
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        verseScroll = verseScroll,
        scrollPercentage = scrollPercentage,
    )

    companion object {
        fun from(domain: SavedBiblePosition) = SavedBiblePositionDto(
            moduleAbbreviation = domain.moduleAbbreviation,
            bookNumber = domain.bookNumber,
            chapterNumber = domain.chapterNumber,
            verseNumber = domain.verseNumber,
            verseScroll = domain.verseScroll,
            scrollPercentage = domain.scrollPercentage,
        )
    }
}
