/*
 * Converts a module set between its serialized form and the domain ModuleSet in both directions,
 * with kind mapped through ModuleKindDto.
 */
package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.ModuleKindDto
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSet

/**
 * Absent fields decode to defaults (kind BIBLE, empty name, empty list), and the list is read from
 * the "module_abbreviations" key.
 */
@Serializable
data class ModuleSetDto(
    val kind: ModuleKindDto = ModuleKindDto.BIBLE,
    val name: String = "",
    @SerialName("module_abbreviations")
    val moduleAbbreviations: List<String> = emptyList(),
) {
    /** Map to the domain. Order of [moduleAbbreviations] is preserved. */
    fun toDomain(): ModuleSet =
        ModuleSet(
            kind = kind.toDomain(),
            name = name,
            moduleAbbreviations = moduleAbbreviations,
        )

    companion object {
        fun from(domain: ModuleSet): ModuleSetDto =
            ModuleSetDto(
                kind = ModuleKindDto.from(domain.kind),
                name = domain.name,
                moduleAbbreviations = domain.moduleAbbreviations,
            )
    }
}
