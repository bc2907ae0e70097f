package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.ModuleKindDto
import ua.fenvovan.mp.domain.profile.moduleselection.ModulesProfileContent

/**
 * Every field has a default, so input that lacks a key decodes to an empty list or null instead of
 * failing. The SerialName keys must stay unchanged for already stored data to decode.
 */
@Serializable
data class ModulesProfilePrefsDto(
    @SerialName("module_sets") val moduleSets: List<ModuleSetDto> = emptyList(),
    @SerialName("hidden_modules") val hiddenModules: List<HiddenModulesDto> = emptyList(),
    @SerialName("module_selection_preferences") val moduleSelectionPreferences: List<ModuleSelectionPreferencesDto> = emptyList(),
    @SerialName("module_download_last_language") val moduleDownloadLastLanguage: String? = null,
    @SerialName("module_download_expanded_kinds") val moduleDownloadExpandedKinds: List<ModuleKindDto> = emptyList(),
    @SerialName("composite_bible_modules") val compositeBibleModules: List<CompositeBibleModuleDto> = emptyList(),
) {
    fun toDomain() = ModulesProfileContent(
        moduleSets = moduleSets.map { it.toDomain() },
        hiddenModules = hiddenModules.map { it.toDomain() },
        moduleSelectionPreferences = moduleSelectionPreferences.map { it.toDomain() },
        moduleDownloadLastLanguage = moduleDownloadLastLanguage,
        moduleDownloadExpandedKinds = moduleDownloadExpandedKinds.map { it.toDomain() },
        compositeBibleModules = compositeBibleModules.mapNotNull { it.toDomain() },
    )

    companion object {
        // Each list maps one-to-one here, composite Bible modules included, so sizes and order
        // carry over.
        fun from(domain: ModulesProfileContent) = ModulesProfilePrefsDto(
            moduleSets = domain.moduleSets.map { ModuleSetDto.from(it) },
            hiddenModules = domain.hiddenModules.map { HiddenModulesDto.from(it) },
            moduleSelectionPreferences = domain.moduleSelectionPreferences.map { ModuleSelectionPreferencesDto.from(it) },
            moduleDownloadLastLanguage = domain.moduleDownloadLastLanguage,
            moduleDownloadExpandedKinds = domain.moduleDownloadExpandedKinds.map { ModuleKindDto.from(it) },
            compositeBibleModules = domain.compositeBibleModules.map { CompositeBibleModuleDto.from(it) },
        )
    }
}
