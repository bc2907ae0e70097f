package ua.fenvovan.mp.data.profile.subheading

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.subheading.SubheadingProfileContent

/**
 * Serialized form of [SubheadingProfileContent].
 *
 * Flat shape (no nested `paths` map). Every field has a default, so missing
 * keys fall back to those defaults on decode. A missing `book_set` maps to the
 * entire Bible in the domain model.
 */
@Serializable
data class SubheadingProfilePrefsDto(
    @SerialName("matching_language_only") val matchingLanguageOnly: Boolean = true,
    @SerialName("builtin_replacing_others") val builtinReplacingOthers: Boolean = true,
    @SerialName("excluded_by_language") val excludedByLanguage: Map<String, List<String>> = emptyMap(),
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
) {
    /**
     * Fields map one to one except the book set: a missing key or an explicit JSON null both
     * become EntireBible.
     */
    fun toDomain(): SubheadingProfileContent = SubheadingProfileContent(
        matchingLanguageOnly = matchingLanguageOnly,
        builtinReplacingOthers = builtinReplacingOthers,
        excludedByLanguage = excludedByLanguage,
        bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
    )

    companion object {
        fun from(domain: SubheadingProfileContent): SubheadingProfilePrefsDto = SubheadingProfilePrefsDto(
            matchingLanguageOnly = domain.matchingLanguageOnly,
            builtinReplacingOthers = domain.builtinReplacingOthers,
            excludedByLanguage = domain.excludedByLanguage,
            bookSet = BookSetSelectionDto.from(domain.bookSet),
        )
    }
}
