package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryTopicLookupPreferences

/**
 * Every property has a default, so stored data missing a key still decodes, taking the value given
 * here.
 */
@Serializable
data class DictionaryTopicLookupPreferencesDto(
    @SerialName("last_search_text")
    val lastSearchText: String = "",
    @SerialName("search_history")
    val searchHistory: List<String> = emptyList(),
    @SerialName("module_selection_mode")
    val moduleSelectionMode: String? = null,
    @SerialName("module_abbreviation")
    val moduleAbbreviation: String? = null,
    @SerialName("excluded_abbreviations")
    val excludedAbbreviations: List<String> = emptyList(),
    @SerialName("module_set_name")
    val moduleSetName: String? = null,
    @SerialName("copying_on_click")
    val copyingOnClick: Boolean? = false,
    @SerialName("from_beginning")
    val fromBeginning: Boolean = false,
) {
    fun toDomain(): DictionaryTopicLookupPreferences {
        // Copying from DEFAULT keeps its values for any domain field not set below. A null result
        // from fromPreferenceValue falls back to CURRENT. A blank abbreviation such as "  "
        // becomes null.
        return DictionaryTopicLookupPreferences.DEFAULT.copy(
            lastSearchText = lastSearchText,
            searchHistory = searchHistory,
            moduleSelectionMode =
                ModuleSelectionForSearchMode.fromPreferenceValue(moduleSelectionMode)
                    ?: ModuleSelectionForSearchMode.CURRENT,
            moduleAbbreviation = moduleAbbreviation?.takeIf { it.isNotBlank() },
            excludedAbbreviations = excludedAbbreviations,
            moduleSetName = moduleSetName,
            copyingOnClick = copyingOnClick,
            fromBeginning = fromBeginning,
        )
    }

    companion object {
        fun from(domain: DictionaryTopicLookupPreferences): DictionaryTopicLookupPreferencesDto {
            return DictionaryTopicLookupPreferencesDto(
                lastSearchText = domain.lastSearchText,
                searchHistory = domain.searchHistory,
                moduleSelectionMode = domain.moduleSelectionMode.toPreferenceValue(),
                moduleAbbreviation = domain.moduleAbbreviation,
                excludedAbbreviations = domain.excludedAbbreviations,
                moduleSetName = domain.moduleSetName,
                copyingOnClick = domain.copyingOnClick,
                fromBeginning = domain.fromBeginning,
            )
        }
    }
}
