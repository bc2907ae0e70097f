/*
 * Holds the Bible search preferences kept inside ProfilePrefs, with helpers to read, store and
 * extend them. Reads come straight from the profile's bible.search value. Writes go through
 * withBibleSearchPreferences, which normalizes before copying into the profile.
 * appendBibleSearchHistory only builds a new history list, which callers then store, and both
 * paths cap history at BIBLE_SEARCH_HISTORY_MAX.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleSearchPreferences(
    val searchBookSet: BookSetSelection,
    val moduleSetName: String?,
    val moduleSelectionMode: ModuleSelectionForSearchMode,
    val moduleAbbreviation: String?,
    val excludedAbbreviations: List<String>,
    val searchSettings: BibleSearchSettings,
    val searchingAllWordHighlightColors: Boolean,
    val searchingAllWordUnderlineColors: Boolean,
    val searchingAllWordUnderlineTypes: Boolean,
    val searchingUnderlineColorAndStyleTogether: Boolean,
    val searchWordHighlightColorIndexes: Set<Int>,
    val searchWordUnderlineColorIndexes: Set<Int>,
    val searchWordUnderlineTypeIndexes: Set<Int>,
    val lastSearchText: String,
    val searchHistory: List<String>,
    val copyingOnClick: Boolean?,
    val listTopIndex: Int,
) {
    companion object {
        /**
         * Returns the stored value as is, without the normalization applied on write.
         */
        fun from(content: ProfilePrefs): BibleSearchPreferences =
            content.bible.search

        /**
         * A getter rather than a stored value, so each access reads ProfilePrefsDefaults again.
         */
        val DEFAULT: BibleSearchPreferences
            get() = ProfilePrefsDefaults.common.bible.search
    }
}

/**
 * Upper bound on history entries, applied both when appending and when storing.
 */
const val BIBLE_SEARCH_HISTORY_MAX = 30

// Normalizes the search preferences (blank names dropped, history trimmed, index non-negative) before storing them.
fun ProfilePrefs.withBibleSearchPreferences(preferences: BibleSearchPreferences): ProfilePrefs =
    copy(
        bible = bible.copy(
            search = preferences.copy(
                searchBookSet = preferences.searchBookSet.normalized(),
                moduleSetName = preferences.moduleSetName?.takeIf { it.isNotBlank() },
                moduleAbbreviation = preferences.moduleAbbreviation?.takeIf { it.isNotBlank() },
                searchWordHighlightColorIndexes = preferences.searchWordHighlightColorIndexes,
                searchWordUnderlineColorIndexes = preferences.searchWordUnderlineColorIndexes,
                searchWordUnderlineTypeIndexes = preferences.searchWordUnderlineTypeIndexes,
                searchHistory = preferences.searchHistory.take(BIBLE_SEARCH_HISTORY_MAX),
                listTopIndex = preferences.listTopIndex.coerceAtLeast(0),
            )
        )
    )

fun appendBibleSearchHistory(
    history: List<String>,
    query: String,
): List<String> {
    val trimmed = query.trim()
    // A blank or whitespace-only query leaves the history unchanged.
    if (trimmed.isEmpty()) return history
    // Duplicates are matched ignoring case, so the newest spelling replaces older ones. For
    // example, history ["Love", "faith"] with query " love " gives ["love", "faith"].
    val filtered = history.filterNot { it.equals(trimmed, ignoreCase = true) }
    // The newest query goes first, so take drops the oldest entries once 30 is exceeded.
    return (listOf(trimmed) + filtered).take(BIBLE_SEARCH_HISTORY_MAX)
}
