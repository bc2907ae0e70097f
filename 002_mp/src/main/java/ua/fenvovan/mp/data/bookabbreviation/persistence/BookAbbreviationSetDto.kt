/*
 * Maps an abbreviation set between its serialized file form and the domain model. Book-number keys
 * are stored as text and parsed back by toBookNumberMap.
 */
package ua.fenvovan.mp.data.bookabbreviation.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet

// One file holds the whole abbreviation set — `{description, language,
// abbreviation_by_book_number: {"1": "Gen", ...}}`. The set name is passed in separately.
@Serializable
data class BookAbbreviationSetDto(
    val kind: String = "book_abbreviation_set",
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val description: String = "",
    val language: String = "",
    @SerialName("abbreviation_by_book_number") val abbreviationByBookNumber: Map<String, String> = emptyMap(),
) {
    /**
     * Invalid entries are dropped here, so {"0": "X", "2": " Ex "} yields {2: "Ex"}.
     */
    fun toDomain(setName: String): BookAbbreviationSet = BookAbbreviationSet(
        name = setName,
        description = description,
        language = language,
        abbreviationByBookNumber = abbreviationByBookNumber.toBookNumberMap(),
    )

    companion object {
        // Sorting on Int keys puts 2 before 10, and associate keeps that order, so the file lists
        // books numerically. Kind and schema version keep their defaults.
        fun from(domain: BookAbbreviationSet) = BookAbbreviationSetDto(
            description = domain.description,
            language = domain.language,
            abbreviationByBookNumber = domain.abbreviationByBookNumber.entries
                .sortedBy { it.key }
                .associate { (bookNumber, abbreviation) -> bookNumber.toString() to abbreviation },
        )
    }
}
