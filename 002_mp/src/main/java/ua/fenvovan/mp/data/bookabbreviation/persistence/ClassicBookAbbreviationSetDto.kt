/*
 * Models the classic set layout, in which every field is optional, and converts it to the domain
 * set.
 */
package ua.fenvovan.mp.data.bookabbreviation.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet

@Serializable
data class ClassicBookAbbreviationSetDto(
    val fileName: String = "",
    val description: String = "",
    val language: String = "",
    val abbreviationByBookNumber: Map<String, String> = emptyMap(),
) {
    /**
     * The name comes from the caller, and fileName is not passed on.
     */
    fun toDomain(setName: String): BookAbbreviationSet =
        BookAbbreviationSet(
            setName,
            description,
            language,
            abbreviationByBookNumber.toBookNumberMap(),
        )
}
