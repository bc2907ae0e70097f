package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.bible.BibleRemarksPreferences

/**
 * Every property has a default, so decoding stored data that lacks a key still succeeds: a missing
 * text field becomes an empty string, and a missing book set becomes null.
 */
@Serializable
data class BibleRemarksPreferencesDto(
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
    @SerialName("last_exported_commentary_abbreviation") val lastExportedCommentaryAbbreviation: String = "",
    @SerialName("last_exported_commentary_description") val lastExportedCommentaryDescription: String = "",
    @SerialName("last_exported_commentary_additional_info") val lastExportedCommentaryAdditionalInfo: String = "",
    @SerialName("last_exported_commentary_language") val lastExportedCommentaryLanguage: String = ""
) {
    fun toDomain(): BibleRemarksPreferences =
        BibleRemarksPreferences(
            bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
            lastExportedCommentaryAbbreviation = lastExportedCommentaryAbbreviation,
            lastExportedCommentaryDescription = lastExportedCommentaryDescription,
            lastExportedCommentaryAdditionalInfo = lastExportedCommentaryAdditionalInfo,
            lastExportedCommentaryLanguage = lastExportedCommentaryLanguage
        )

    companion object {
        // Converts the book set through BookSetSelectionDto.from and passes the four text fields
        // on unchanged.
        fun from(domain: BibleRemarksPreferences): BibleRemarksPreferencesDto =
            BibleRemarksPreferencesDto(
                bookSet = BookSetSelectionDto.from(domain.bookSet),
                lastExportedCommentaryAbbreviation = domain.lastExportedCommentaryAbbreviation,
                lastExportedCommentaryDescription = domain.lastExportedCommentaryDescription,
                lastExportedCommentaryAdditionalInfo = domain.lastExportedCommentaryAdditionalInfo,
                lastExportedCommentaryLanguage = domain.lastExportedCommentaryLanguage
            )
    }
}
