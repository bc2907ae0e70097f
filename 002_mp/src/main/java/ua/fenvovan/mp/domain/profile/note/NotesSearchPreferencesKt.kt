/*
 * Writes note search preferences into a whole profile or into a note profile section, and keeps
 * their history newest first. Both writers trim the last search text and cap the history at thirty
 * entries, so they store the same values.
 */
package ua.fenvovan.mp.domain.profile.note

import ua.fenvovan.mp.domain.profile.ProfilePrefs

const val NOTES_SEARCH_HISTORY_MAX = 30

fun ProfilePrefs.withNotesSearchPreferences(
    preferences: NotesSearchPreferences,
): ProfilePrefs =
    copy(
        note = note.copy(
            search = preferences.copy(
                lastSearchText = preferences.lastSearchText.trim(),
                searchHistory = preferences.searchHistory.take(NOTES_SEARCH_HISTORY_MAX),
            ),
        ),
    )

fun NoteProfileContent.withNotesSearchPreferences(
    preferences: NotesSearchPreferences,
): NoteProfileContent =
    copy(
        search = preferences.copy(
            lastSearchText = preferences.lastSearchText.trim(),
            searchHistory = preferences.searchHistory.take(NOTES_SEARCH_HISTORY_MAX),
        ),
    )

/**
 * Returns history unchanged for a blank query; otherwise the trimmed query goes first and
 * case-insensitive duplicates are dropped, so "Amen" over ["x","amen"] gives ["Amen","x"].
 */
fun appendNotesSearchHistory(
    history: List<String>,
    query: String,
): List<String> {
    val normalizedQuery = query.trim()
    if (normalizedQuery.isEmpty()) {
        return history
    }
    return buildList(NOTES_SEARCH_HISTORY_MAX) {
        add(normalizedQuery)
        history.forEach { existing ->
            if (!existing.equals(normalizedQuery, ignoreCase = true)) {
                add(existing)
            }
        }
    }.take(NOTES_SEARCH_HISTORY_MAX)
}
