/*
 * Holds the commentary search settings and moves them between this type and ProfilePrefs. `from`
 * reads the commentary search block but takes the module-descriptions flag from the Bible
 * comparison block. `withCommentarySearchPreferences` writes that flag back to the Bible
 * comparison block and normalizes the other fields. `appendCommentarySearchHistory` builds the
 * history list that is later stored.
 */
package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class CommentarySearchPreferences(
    val lastSearchText: String,
    val searchHistory: List<String>,
    val ignoreAccents: Boolean,
    val moduleSelectionMode: ModuleSelectionForSearchMode,
    val moduleAbbreviation: String?,
    val excludedAbbreviations: List<String>,
    val moduleSetName: String?,
    val copyingOnClick: Boolean?,
    val showingModuleDescriptions: Boolean,
) {
    companion object {
        val DEFAULT: CommentarySearchPreferences
            get() = ProfilePrefsDefaults.common.commentary.search

        /**
         * The showingModuleDescriptions value kept in commentary.search is replaced here, so only
         * the Bible comparison value is ever returned.
         */
        fun from(content: ProfilePrefs): CommentarySearchPreferences {
            return content.commentary.search.copy(
                showingModuleDescriptions = content.bible.comparison.showingModuleDescriptions,
            )
        }
    }
}

const val COMMENTARIES_SEARCH_HISTORY_MAX = 30

fun ProfilePrefs.withCommentarySearchPreferences(preferences: CommentarySearchPreferences): ProfilePrefs {
    // History is cut to 30 entries, and a blank abbreviation or set name is stored as null.
    val searchPreferences = preferences.copy(
        searchHistory = preferences.searchHistory.take(COMMENTARIES_SEARCH_HISTORY_MAX),
        moduleAbbreviation = preferences.moduleAbbreviation?.takeIf { it.isNotBlank() },
        moduleSetName = preferences.moduleSetName?.takeIf { it.isNotBlank() },
    )

    // The module descriptions flag is kept in the Bible comparison preferences.
    return copy(
        bible = bible.copy(
            comparison = bible.comparison.copy(
                showingModuleDescriptions = preferences.showingModuleDescriptions,
            ),
        ),
        commentary = commentary.copy(
            search = searchPreferences,
        ),
    )
}

fun appendCommentarySearchHistory(
    history: List<String>,
    query: String,
): List<String> {
    val trimmed = query.trim()
    // A blank query returns the same history list unchanged.
    if (trimmed.isEmpty()) {
        return history
    }

    // For example, history ["Grace", "love"] and query " grace " give ["grace", "love"]: the
    // newest entry comes first, a case-insensitive duplicate is dropped, and the list is capped at
    // 30.
    return (listOf(trimmed) + history.filterNot { it.equals(trimmed, ignoreCase = true) })
        .take(COMMENTARIES_SEARCH_HISTORY_MAX)
}
