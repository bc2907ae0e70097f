package ua.fenvovan.mp.data.profile.moduleselection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.ModuleKindDto
import ua.fenvovan.mp.domain.profile.moduleselection.ModuleSelectionPreferences

/**
 * Serializable form of [ModuleSelectionPreferences]: the selection mode, language and
 * selected set chosen for one module kind.
 */
@Serializable
data class ModuleSelectionPreferencesDto(
    val kind: ModuleKindDto,
    val mode: ModuleSelectionTabDto = ModuleSelectionTabDto.LIST,
    val language: String? = null,
    @SerialName("selected_set_name") val selectedSetName: String? = null,
) {
    /**
     * If decoded input lacks mode, language or selected_set_name, the constructor defaults have
     * already filled in LIST and nulls before this conversion runs.
     */
    fun toDomain() = ModuleSelectionPreferences(
        kind = kind.toDomain(),
        mode = mode.toDomain(),
        language = language,
        selectedSetName = selectedSetName,
    )

    companion object {
        fun from(domain: ModuleSelectionPreferences) = ModuleSelectionPreferencesDto(
            kind = ModuleKindDto.from(domain.kind),
            mode = ModuleSelectionTabDto.from(domain.mode),
            language = domain.language,
            selectedSetName = domain.selectedSetName,
        )
    }
}
