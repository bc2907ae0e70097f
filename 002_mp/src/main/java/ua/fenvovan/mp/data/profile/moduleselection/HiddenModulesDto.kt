/*
 * Converts between the stored and domain forms of one module kind's hidden-module list, handing
 * the kind to ModuleKindDto in each direction and passing the abbreviations through as they are.
 */
package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.ModuleKindDto
import ua.fenvovan.mp.domain.profile.moduleselection.HiddenModules

// Serializable form of HiddenModules: the abbreviations of the modules hidden
// for one module kind.
@Serializable
public data class HiddenModulesDto(
    val kind: ModuleKindDto,
    @SerialName("module_abbreviations") val moduleAbbreviations: List<String> = emptyList(),
) {
    /**
     * A payload without module_abbreviations decodes to an empty list, so the domain object lists
     * no hidden modules for that kind.
     */
    public fun toDomain(): HiddenModules = HiddenModules(
        kind = kind.toDomain(),
        moduleAbbreviations = moduleAbbreviations,
    )

    public companion object {
        public fun from(domain: HiddenModules): HiddenModulesDto = HiddenModulesDto(
            kind = ModuleKindDto.from(domain.kind),
            moduleAbbreviations = domain.moduleAbbreviations,
        )
    }
}
