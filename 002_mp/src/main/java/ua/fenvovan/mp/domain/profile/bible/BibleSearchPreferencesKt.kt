/*
 * Writes Bible search preferences back into a profile and maintains the search history list. Both
 * paths cap history at the same limit, so stored and appended lists agree.
 */
@file:JvmName("BibleSearchPreferencesKt")

package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs

const val BIBLE_SEARCH_HISTORY_MAX = 30

/**
 * Returns a new ProfilePrefs with the search section replaced after cleanup: blank module names
 * become null, history is truncated, and a negative list top index becomes 0 (for example, -3 is
 * stored as 0).
 */
fun ProfilePrefs.withBibleSearchPreferences(preferences: BibleSearchPreferences): ProfilePrefs =
    copy(
        bible = bible.copy(
            search = preferences.copy(
                searchBookSet = preferences.searchBookSet.normalized(),
                moduleSetName = preferences.moduleSetName?.takeIf { it.isNotBlank() },
                moduleAbbreviation = preferences.moduleAbbreviation?.takeIf { it.isNotBlank() },
                searchHistory = preferences.searchHistory.take(BIBLE_SEARCH_HISTORY_MAX),
                listTopIndex = preferences.listTopIndex.coerceAtLeast(0),
            ),
        ),
    )

/**
 * Prepends [query] to a recency-ordered, case-insensitive-deduped history list,
 * capped to [BIBLE_SEARCH_HISTORY_MAX]. Blank queries are ignored; re-issuing an
 * existing query promotes it to the front instead of duplicating it.
 */
fun appendBibleSearchHistory(history: List<String>, query: String): List<String> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return history
    // For example, history [Love, grace] with query " love " gives [love, grace], so the newest
    // spelling replaces the old one.
    return (listOf(trimmed) + history.filterNot { it.equals(trimmed, ignoreCase = true) })
        .take(BIBLE_SEARCH_HISTORY_MAX)
}
