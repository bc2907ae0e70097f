/*
 * Converts stored random-verse preferences between their JSON form and the domain model. Both
 * directions pass through the domain normalized() step, so values are adjusted the same way
 * whether they are read or written. Keys missing from stored JSON take the constructor defaults,
 * and a missing book set becomes the entire Bible.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences

/**
 * The SerialName strings are the stored JSON keys, so renaming one makes existing saved values
 * fall back to their defaults.
 */
@Serializable
data class RandomVersePreferencesDto(
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
    @SerialName("in_single_chapter") val inSingleChapter: Boolean = false,
    @SerialName("single_chapter_book_number") val singleChapterBookNumber: Int = 230,
    @SerialName("single_chapter_chapter_number") val singleChapterChapterNumber: Int = 118,
    @SerialName("single_chapter_russian_numbering") val singleChapterRussianNumbering: Boolean = true,
    @SerialName("first_verse_of_random_chapter") val firstVerseOfRandomChapter: Boolean = true,
    @SerialName("from_sentence_beginning") val fromSentenceBeginning: Boolean = false
) {
    /**
     * The fields are copied and then normalized(), so a null book set becomes
     * BookSetSelection.entireBible before normalization runs.
     */
    fun toDomain(): RandomVersePreferences = RandomVersePreferences(
        bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
        inSingleChapter = inSingleChapter,
        singleChapterBookNumber = singleChapterBookNumber,
        singleChapterChapterNumber = singleChapterChapterNumber,
        singleChapterRussianNumbering = singleChapterRussianNumbering,
        firstVerseOfRandomChapter = firstVerseOfRandomChapter,
        fromSentenceBeginning = fromSentenceBeginning
    ).normalized()

    companion object {
        fun from(domain: RandomVersePreferences): RandomVersePreferencesDto {
            val normalized = domain.normalized()
            return RandomVersePreferencesDto(
                bookSet = BookSetSelectionDto.from(normalized.bookSet),
                inSingleChapter = normalized.inSingleChapter,
                singleChapterBookNumber = normalized.singleChapterBookNumber,
                singleChapterChapterNumber = normalized.singleChapterChapterNumber,
                singleChapterRussianNumbering = normalized.singleChapterRussianNumbering,
                firstVerseOfRandomChapter = normalized.firstVerseOfRandomChapter,
                fromSentenceBeginning = normalized.fromSentenceBeginning
            )
        }
    }
}
