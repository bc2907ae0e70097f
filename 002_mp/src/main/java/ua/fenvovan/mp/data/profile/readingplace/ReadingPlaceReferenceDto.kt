package ua.fenvovan.mp.data.profile.readingplace

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.bible.versification.isPivotIdentityVersification

@Serializable
data class ReadingPlaceReferenceDto(
    @SerialName("book_number")
    val bookNumber: Int = 0,
    @JsonNames("chapter")
    @SerialName("chapter_number")
    val chapterNumber: Int = 0,
    @JsonNames("verse")
    @SerialName("verse_number")
    val verseNumber: Int = 0,
    @SerialName("segment_number")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val segmentNumber: Int? = null,
    @SerialName("versification_id")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val versificationId: String? = null,
    @SerialName("module_abbreviation")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val moduleAbbreviation: String? = null,
) {
    fun toDomain(): BibleReferenceNative? {
        // Any non-positive book, chapter or verse number rejects the whole reference, including
        // the 0 default a missing key produces.
        if (bookNumber <= 0 || chapterNumber <= 0 || verseNumber <= 0) {
            return null
        }
        // When canonicalization yields null, the trimmed raw id is kept instead, and a blank id
        // becomes null.
        val canonicalVersificationId = canonicalizeVersificationId(versificationId)
            ?: versificationId?.trim()?.takeIf(String::isNotEmpty)

        // A versification id that isPivotIdentityVersification accepts is stored as null, and
        // blank module abbreviations also become null.
        return BibleReferenceNative(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            segmentNumber = segmentNumber,
            versificationId = canonicalVersificationId.takeUnless(::isPivotIdentityVersification),
            moduleAbbreviation = moduleAbbreviation?.trim()?.takeIf(String::isNotEmpty),
        )
    }

    companion object {
        /**
         * No trimming or canonicalization happens here, so fields are written exactly as the
         * domain holds them.
         */
        fun from(domain: BibleReferenceNative): ReadingPlaceReferenceDto =
            ReadingPlaceReferenceDto(
                bookNumber = domain.bookNumber,
                chapterNumber = domain.chapterNumber,
                verseNumber = domain.verseNumber,
                segmentNumber = domain.segmentNumber,
                versificationId = domain.versificationId,
                moduleAbbreviation = domain.moduleAbbreviation,
            )
    }
}
