package ua.fenvovan.mp.data.profile.commentary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences

/**
 * Every property has a default, so JSON missing any key still decodes, giving an empty exclusion
 * list, false and null.
 */
@Serializable
data class CommentaryForVersePreferencesDto(
    @SerialName("excluded_module_abbreviations")
    val excludedModuleAbbreviations: List<String> = emptyList(),
    @SerialName("selection_from_module_set")
    val selectionFromModuleSet: Boolean = false,
    @SerialName("module_set_name")
    val moduleSetName: String? = null,
) {
    fun toDomain(): CommentaryForVersePreferences = CommentaryForVersePreferences(
        excludedModuleAbbreviations = excludedModuleAbbreviations,
        selectionFromModuleSet = selectionFromModuleSet,
        moduleSetName = moduleSetName,
    )

    companion object {
        fun from(domain: CommentaryForVersePreferences): CommentaryForVersePreferencesDto =
            CommentaryForVersePreferencesDto(
                excludedModuleAbbreviations = domain.excludedModuleAbbreviations,
                selectionFromModuleSet = domain.selectionFromModuleSet,
                moduleSetName = domain.moduleSetName,
            )
    }
}
