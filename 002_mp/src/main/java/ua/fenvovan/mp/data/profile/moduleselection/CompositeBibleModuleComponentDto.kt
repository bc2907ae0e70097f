/*
 * Converts a composite Bible module component between its serialized form, with snake_case field
 * names, and the domain type, normalizing in both directions.
 */
package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModuleComponent

@Serializable
data class CompositeBibleModuleComponentDto(
    @SerialName("module_abbreviation") val moduleAbbreviation: String = "",
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
) {
    fun toDomain(): CompositeBibleModuleComponent? {
        val abbreviation = moduleAbbreviation.trim()
        // A blank or whitespace-only abbreviation such as "  " trims to empty, so no component is
        // produced.
        if (abbreviation.isEmpty()) return null

        // A missing book set falls back to the entire Bible before normalized() runs.
        return CompositeBibleModuleComponent(
            moduleAbbreviation = abbreviation,
            bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
        ).normalized()
    }

    companion object {
        fun from(domain: CompositeBibleModuleComponent): CompositeBibleModuleComponentDto {
            // The DTO stores the normalized fields, not the raw input.
            val normalizedDomain = domain.normalized()
            return CompositeBibleModuleComponentDto(
                moduleAbbreviation = normalizedDomain.moduleAbbreviation,
                bookSet = BookSetSelectionDto.from(normalizedDomain.bookSet),
            )
        }
    }
}
