/*
 * Writes commentary search settings back into profile preferences and keeps their query history
 * bounded and newest first. Saving puts the module-description flag back under bible comparison,
 * mirroring how from() reads it.
 */
@file:JvmName("CommentarySearchPreferencesKt")

package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

const val COMMENTARIES_SEARCH_HISTORY_MAX: Int = 30

fun ProfilePrefs.withCommentarySearchPreferences(preferences: CommentarySearchPreferences): ProfilePrefs =
    copy(
        bible = bible.copy(
            comparison = bible.comparison.copy(
                showingModuleDescriptions = preferences.showingModuleDescriptions,
            ),
        ),
        commentary = commentary.copy(
            search = preferences.copy(
                searchHistory = preferences.searchHistory.take(COMMENTARIES_SEARCH_HISTORY_MAX),
                moduleAbbreviation = preferences.moduleAbbreviation?.takeIf { it.isNotBlank() },
                moduleSetName = preferences.moduleSetName?.takeIf { it.isNotBlank() },
            ),
        ),
    )

/**
 * Example: history ["Grace", "love"] with query " LOVE " gives ["LOVE", "Grace"]. The query is
 * trimmed, any case-insensitive match is dropped, the query goes first, and the list is capped at
 * 30. A blank query returns the history unchanged.
 */
fun appendCommentarySearchHistory(history: List<String>, query: String): List<String> {
    val sanitized = query.trim()
    if (sanitized.isEmpty()) {
        return history
    }
    return listOf(sanitized)
        .plus(history.filterNot { it.equals(sanitized, ignoreCase = true) })
        .take(COMMENTARIES_SEARCH_HISTORY_MAX)
}
