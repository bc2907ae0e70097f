package ua.fenvovan.mp.data.profile.readingplace

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.readingplace.ReadingPlace

@Serializable
data class ReadingPlaceDto(
    val id: String = "",
    val name: String = "",
    @SerialName("color_index") val colorIndex: Int = 0,
    @SerialName("book_set") val bookSet: BookSetSelectionDto = BookSetSelectionDto(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("reference") val reference: ReadingPlaceReferenceDto? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("updated_at") val updatedAt: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("module_abbreviation") val legacyModuleAbbreviation: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("book_number") val legacyBookNumber: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("chapter") val legacyChapter: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("verse") val legacyVerse: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("russian_numbering") val legacyRussianNumbering: Boolean? = null,
) {
    /**
     * Returns null for records without a usable id. Otherwise a negative colorIndex is raised to
     * 0, and a blank updatedAt becomes null.
     */
    fun toDomain(): ReadingPlace? {
        // The id is trimmed first, so "  " gives null and " a1 " gives "a1".
        val cleanId = id.trim().ifEmpty { return null }
        return ReadingPlace(
            id = cleanId,
            name = name,
            colorIndex = colorIndex.coerceAtLeast(0),
            bookSet = bookSet.toDomain(),
            reference = reference?.toDomain() ?: legacyReference(),
            updatedAt = updatedAt?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    // Builds a reference from the flat legacy fields; only when book, chapter and verse are all positive.
    private fun legacyReference(): BibleReferenceNative? {
        // A missing legacy value counts as 0 and fails the check below. For example, book 40,
        // chapter 5 and no verse gives null.
        val book = legacyBookNumber ?: 0
        val chapter = legacyChapter ?: 0
        val verse = legacyVerse ?: 0
        if (book <= 0 || chapter <= 0 || verse <= 0) return null

        // The versification comes from the legacy boolean through the ReadingPlace helper. A blank
        // module abbreviation becomes null.
        return BibleReferenceNative(
            bookNumber = book,
            chapterNumber = chapter,
            verseNumber = verse,
            versificationId = ReadingPlace.versificationIdFromLegacyRussianNumbering(legacyRussianNumbering),
            moduleAbbreviation = legacyModuleAbbreviation?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    companion object {
        /**
         * The reference is written only when domain.isFilled is true. The legacy fields stay null,
         * so they are never encoded.
         */
        fun from(domain: ReadingPlace): ReadingPlaceDto =
            ReadingPlaceDto(
                id = domain.id,
                name = domain.name,
                colorIndex = domain.colorIndex,
                bookSet = BookSetSelectionDto.from(domain.bookSet),
                reference = domain.reference
                    ?.takeIf { domain.isFilled }
                    ?.let(ReadingPlaceReferenceDto::from),
                updatedAt = domain.updatedAt,
            )
    }
}
