package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleComparisonPreferences

// Serializable form of the Bible comparison preferences
@Serializable
data class BibleComparisonPreferencesDto(
    @SerialName("excluded_module_abbreviations")
    val excludedModuleAbbreviations: List<String> = emptyList(),
    @SerialName("selection_from_module_set")
    val selectionFromModuleSet: Boolean = false,
    @SerialName("module_set_name")
    val moduleSetName: String? = null,
    @SerialName("showing_module_descriptions")
    val showingModuleDescriptions: Boolean = true,
    @SerialName("copying_on_click")
    val copyingOnClick: Boolean? = null,
    @SerialName("showing_every_item_position")
    val showingEveryItemPosition: Boolean = false,
) {
    /**
     * Builds the domain object field by field with no checks, so a null moduleSetName or
     * copyingOnClick passes through unchanged; any new field must be added here and in from.
     */
    fun toDomain() = BibleComparisonPreferences(
        excludedModuleAbbreviations = excludedModuleAbbreviations,
        selectionFromModuleSet = selectionFromModuleSet,
        moduleSetName = moduleSetName,
        showingModuleDescriptions = showingModuleDescriptions,
        copyingOnClick = copyingOnClick,
        showingEveryItemPosition = showingEveryItemPosition,
    )

    companion object {
        fun from(domain: BibleComparisonPreferences) = BibleComparisonPreferencesDto(
            excludedModuleAbbreviations = domain.excludedModuleAbbreviations,
            selectionFromModuleSet = domain.selectionFromModuleSet,
            moduleSetName = domain.moduleSetName,
            showingModuleDescriptions = domain.showingModuleDescriptions,
            copyingOnClick = domain.copyingOnClick,
            showingEveryItemPosition = domain.showingEveryItemPosition,
        )
    }
}
