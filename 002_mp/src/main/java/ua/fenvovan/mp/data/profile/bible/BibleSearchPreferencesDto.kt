package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences

/**
 * Every property has a default, so a stored object that lacks a key still decodes, taking that
 * default. The SerialName strings are the stored key names, so changing one makes older stored
 * values under the old key be ignored. copyingOnClick is nullable and is passed to the domain as
 * is, null included.
 */
@Serializable
data class BibleSearchPreferencesDto(
    @SerialName("search_book_set") val searchBookSet: BookSetSelectionDto? = null,
    @SerialName("module_set_name") val moduleSetName: String? = null,
    @SerialName("module_selection_mode") val moduleSelectionMode: String? = null,
    @SerialName("module_abbreviation") val moduleAbbreviation: String? = null,
    @SerialName("excluded_abbreviations") val excludedAbbreviations: List<String> = emptyList(),
    @SerialName("search_settings") val searchSettings: BibleSearchSettingsDto = BibleSearchSettingsDto(),
    @SerialName("searching_all_word_highlight_colors") val searchingAllWordHighlightColors: Boolean = true,
    @SerialName("searching_all_word_underline_colors") val searchingAllWordUnderlineColors: Boolean = true,
    @SerialName("searching_all_word_underline_types") val searchingAllWordUnderlineTypes: Boolean = true,
    @SerialName("searching_underline_color_and_style_together") val searchingUnderlineColorAndStyleTogether: Boolean = false,
    @SerialName("search_word_highlight_color_indexes") val searchWordHighlightColorIndexes: List<Int> = emptyList(),
    @SerialName("search_word_underline_color_indexes") val searchWordUnderlineColorIndexes: List<Int> = emptyList(),
    @SerialName("search_word_underline_type_indexes") val searchWordUnderlineTypeIndexes: List<Int> = emptyList(),
    @SerialName("last_search_text") val lastSearchText: String = "",
    @SerialName("search_history") val searchHistory: List<String> = emptyList(),
    @SerialName("copying_on_click") val copyingOnClick: Boolean? = false,
    @SerialName("list_top_index") val listTopIndex: Int = 0
) {
    // A null book set becomes BookSetSelection.entireBible, and CURRENT is used whenever
    // fromPreferenceValue returns null for the stored mode string. A blank abbreviation such as "
    // " becomes null. Index lists are turned into sets, so duplicates collapse, for example [3, 1,
    // 3] becomes {3, 1}.
    fun toDomain(): BibleSearchPreferences = BibleSearchPreferences(
        searchBookSet = searchBookSet?.toDomain() ?: BookSetSelection.entireBible,
        moduleSetName = moduleSetName,
        moduleSelectionMode = ModuleSelectionForSearchMode.fromPreferenceValue(moduleSelectionMode)
            ?: ModuleSelectionForSearchMode.CURRENT,
        moduleAbbreviation = moduleAbbreviation?.takeIf(String::isNotBlank),
        excludedAbbreviations = excludedAbbreviations,
        searchSettings = searchSettings.toDomain(),
        searchingAllWordHighlightColors = searchingAllWordHighlightColors,
        searchingAllWordUnderlineColors = searchingAllWordUnderlineColors,
        searchingAllWordUnderlineTypes = searchingAllWordUnderlineTypes,
        searchingUnderlineColorAndStyleTogether = searchingUnderlineColorAndStyleTogether,
        searchWordHighlightColorIndexes = searchWordHighlightColorIndexes.toSet(),
        searchWordUnderlineColorIndexes = searchWordUnderlineColorIndexes.toSet(),
        searchWordUnderlineTypeIndexes = searchWordUnderlineTypeIndexes.toSet(),
        lastSearchText = lastSearchText,
        searchHistory = searchHistory,
        copyingOnClick = copyingOnClick,
        listTopIndex = listTopIndex
    )

    companion object {
        fun from(domain: BibleSearchPreferences): BibleSearchPreferencesDto = BibleSearchPreferencesDto(
            searchBookSet = BookSetSelectionDto.from(domain.searchBookSet),
            moduleSetName = domain.moduleSetName,
            moduleSelectionMode = domain.moduleSelectionMode.toPreferenceValue(),
            moduleAbbreviation = domain.moduleAbbreviation,
            excludedAbbreviations = domain.excludedAbbreviations,
            searchSettings = BibleSearchSettingsDto.from(domain.searchSettings),
            searchingAllWordHighlightColors = domain.searchingAllWordHighlightColors,
            searchingAllWordUnderlineColors = domain.searchingAllWordUnderlineColors,
            searchingAllWordUnderlineTypes = domain.searchingAllWordUnderlineTypes,
            searchingUnderlineColorAndStyleTogether = domain.searchingUnderlineColorAndStyleTogether,
            searchWordHighlightColorIndexes = domain.searchWordHighlightColorIndexes.sorted(),
            searchWordUnderlineColorIndexes = domain.searchWordUnderlineColorIndexes.sorted(),
            searchWordUnderlineTypeIndexes = domain.searchWordUnderlineTypeIndexes.sorted(),
            lastSearchText = domain.lastSearchText,
            searchHistory = domain.searchHistory,
            copyingOnClick = domain.copyingOnClick,
            listTopIndex = domain.listTopIndex
        )
    }
}
