/*
 * Converts a commentary-in-Bible-text entry between its serialized form and the domain model.
 * Reading trims and checks the abbreviation and fills in a missing book set. Writing normalizes
 * the entry first, so stored data matches what reading produces.
 */
package ua.fenvovan.mp.data.profile.commentary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextEntry

@Serializable
data class CommentaryInBibleTextEntryDto(
    @SerialName("module_abbreviation")
    val moduleAbbreviation: String = "",
    @SerialName("book_set")
    val bookSet: BookSetSelectionDto? = null,
) {
    fun toDomain(): CommentaryInBibleTextEntry? {
        val abbreviation = moduleAbbreviation.trim()
        // A blank or whitespace-only abbreviation, including the default, yields null so callers
        // can drop the entry.
        if (abbreviation.isEmpty()) return null

        return CommentaryInBibleTextEntry(
            moduleAbbreviation = abbreviation,
            bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible
        ).normalized()
    }

    companion object {
        fun from(domain: CommentaryInBibleTextEntry): CommentaryInBibleTextEntryDto {
            val normalized = domain.normalized()
            return CommentaryInBibleTextEntryDto(
                moduleAbbreviation = normalized.moduleAbbreviation,
                bookSet = BookSetSelectionDto.from(normalized.bookSet)
            )
        }
    }
}
