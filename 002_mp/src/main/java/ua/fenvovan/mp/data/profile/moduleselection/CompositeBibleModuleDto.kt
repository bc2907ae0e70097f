/*
 * Serializable form of a composite Bible module that converts to and from the domain type. Reading
 * trims the text fields, drops components whose own conversion returns null and rejects a blank
 * abbreviation. Both directions pass through normalized().
 */
package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule

@Serializable
data class CompositeBibleModuleDto(
    @SerialName("abbreviation")
    val abbreviation: String = "",
    @SerialName("description")
    val description: String = "",
    @SerialName("components")
    val components: List<CompositeBibleModuleComponentDto> = emptyList(),
) {
    /**
     * Returns null when the trimmed abbreviation is empty, so "  " is rejected, not kept.
     */
    fun toDomain(): CompositeBibleModule? {
        val domainAbbreviation = abbreviation.trim()
        if (domainAbbreviation.isEmpty()) return null

        val domainModule = CompositeBibleModule(
            abbreviation = domainAbbreviation,
            description = description.trim(),
            components = components.mapNotNull { it.toDomain() },
        )

        return domainModule.normalized()
    }

    companion object {
        /**
         * Normalizes before copying fields, so the written data is already in normalized form.
         */
        fun from(domain: CompositeBibleModule): CompositeBibleModuleDto {
            val normalized = domain.normalized()

            return CompositeBibleModuleDto(
                abbreviation = normalized.abbreviation,
                description = normalized.description,
                components = normalized.components.map(CompositeBibleModuleComponentDto::from),
            )
        }
    }
}
