package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.dictionary.DictionarySearchPreferences

/**
 * Every property has a default, so stored data missing a key still decodes, with that key taking
 * the value given here.
 */
@Serializable
data class DictionarySearchPreferencesDto(
    @SerialName("last_search_text")
    val lastSearchText: String = "",
    @SerialName("search_history")
    val searchHistory: List<String> = emptyList(),
    @SerialName("ignore_accents")
    val ignoreAccents: Boolean = false,
    /**
     * preference value of [ModuleSelectionForSearchMode]
     */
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
    @SerialName("topics_only")
    val topicsOnly: Boolean = false,
    @SerialName("from_beginning")
    val fromBeginning: Boolean = false,
    @SerialName("show_articles")
    val showArticles: Boolean = true,
) {
    fun toDomain(): DictionarySearchPreferences {
        // Starting from DEFAULT means any domain field not stored in this class keeps its default
        // value.
        val defaultPreferences = DictionarySearchPreferences.DEFAULT
        // Whenever fromPreferenceValue yields null, for example when the stored mode is null,
        // CURRENT is used.
        val parsedModuleSelectionMode = ModuleSelectionForSearchMode.fromPreferenceValue(moduleSelectionMode)
            ?: ModuleSelectionForSearchMode.CURRENT
        // ifBlank turns a blank abbreviation such as "" or "  " into null, so it reads back as no
        // abbreviation.
        return defaultPreferences.copy(
            lastSearchText = lastSearchText,
            searchHistory = searchHistory,
            ignoreAccents = ignoreAccents,
            moduleSelectionMode = parsedModuleSelectionMode,
            moduleAbbreviation = moduleAbbreviation?.ifBlank { null },
            excludedAbbreviations = excludedAbbreviations,
            moduleSetName = moduleSetName,
            copyingOnClick = copyingOnClick,
            topicsOnly = topicsOnly,
            fromBeginning = fromBeginning,
            showArticles = showArticles,
        )
    }

    companion object {
        fun from(domain: DictionarySearchPreferences): DictionarySearchPreferencesDto {
            return DictionarySearchPreferencesDto(
                lastSearchText = domain.lastSearchText,
                searchHistory = domain.searchHistory,
                ignoreAccents = domain.ignoreAccents,
                moduleSelectionMode = domain.moduleSelectionMode.toPreferenceValue(),
                moduleAbbreviation = domain.moduleAbbreviation,
                excludedAbbreviations = domain.excludedAbbreviations,
                moduleSetName = domain.moduleSetName,
                copyingOnClick = domain.copyingOnClick,
                topicsOnly = domain.topicsOnly,
                fromBeginning = domain.fromBeginning,
                showArticles = domain.showArticles,
            )
        }
    }
}
