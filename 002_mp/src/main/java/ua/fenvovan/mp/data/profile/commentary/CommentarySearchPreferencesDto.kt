package ua.fenvovan.mp.data.profile.commentary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.commentary.CommentarySearchPreferences

/**
 * Every field has a default, so a stored object that lacks a key still decodes instead of failing.
 */
@Serializable
data class CommentarySearchPreferencesDto(
    @SerialName("last_search_text")
    val lastSearchText: String = "",
    @SerialName("search_history")
    val searchHistory: List<String> = emptyList(),
    @SerialName("ignore_accents")
    val ignoreAccents: Boolean = false,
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
) {
    /**
     * Starts from DEFAULT and copies, so domain fields not set here keep their default values; a
     * null or unrecognised mode string falls back to CURRENT, and a blank abbreviation like "  "
     * becomes null.
     */
    fun toDomain(): CommentarySearchPreferences =
        CommentarySearchPreferences.DEFAULT.copy(
            lastSearchText = lastSearchText,
            searchHistory = searchHistory,
            ignoreAccents = ignoreAccents,
            moduleSelectionMode = ModuleSelectionForSearchMode.fromPreferenceValue(moduleSelectionMode)
                ?: ModuleSelectionForSearchMode.CURRENT,
            moduleAbbreviation = moduleAbbreviation?.takeIf { it.isNotBlank() },
            excludedAbbreviations = excludedAbbreviations,
            moduleSetName = moduleSetName,
            copyingOnClick = copyingOnClick,
        )

    companion object {
        fun from(domain: CommentarySearchPreferences): CommentarySearchPreferencesDto =
            CommentarySearchPreferencesDto(
                lastSearchText = domain.lastSearchText,
                searchHistory = domain.searchHistory,
                ignoreAccents = domain.ignoreAccents,
                moduleSelectionMode = domain.moduleSelectionMode.toPreferenceValue(),
                moduleAbbreviation = domain.moduleAbbreviation,
                excludedAbbreviations = domain.excludedAbbreviations,
                moduleSetName = domain.moduleSetName,
                copyingOnClick = domain.copyingOnClick,
            )
    }
}
