/*
 * Writes dictionary search settings back into profile preferences and keeps the search history
 * bounded. Saving moves showingModuleDescriptions into the Bible comparison block and normalizes
 * the other fields before storing them under the dictionary search block.
 */
@file:JvmName("DictionarySearchPreferencesKt")

package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

const val DICTIONARIES_SEARCH_HISTORY_MAX = 30

fun ProfilePrefs.withDictionarySearchPreferences(
    preferences: DictionarySearchPreferences,
): ProfilePrefs {
    val mergedBible =
        bible.copy(
            comparison =
                bible.comparison.copy(
                    showingModuleDescriptions = preferences.showingModuleDescriptions,
                ),
        )
    // A blank module abbreviation or set name is stored as null, and the history keeps only its
    // first 30 entries.
    val trimmedSearch =
        preferences.copy(
            searchHistory = preferences.searchHistory.take(DICTIONARIES_SEARCH_HISTORY_MAX),
            moduleAbbreviation =
                preferences.moduleAbbreviation
                    ?.takeIf { it.isNotBlank() },
            moduleSetName =
                preferences.moduleSetName
                    ?.takeIf { it.isNotBlank() },
        )
    return copy(
        bible = mergedBible,
        dictionary =
            dictionary.copy(
                search = trimmedSearch,
            ),
    )
}

fun appendDictionarySearchHistory(
    history: List<String>,
    query: String,
): List<String> {
    val normalized = query.trim()
    if (normalized.isEmpty()) return history
    // Moves the query to the front and drops entries equal to it ignoring case, e.g. adding
    // "Grace" to ["a", "grace"] gives ["Grace", "a"].
    return (listOf(normalized) + history.filterNot { it.equals(normalized, ignoreCase = true) })
        .take(DICTIONARIES_SEARCH_HISTORY_MAX)
}
