package ua.fenvovan.mp.domain.profile.note

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Search settings of the notes profile: the last search text, the search history
 * and the optional copying-on-click flag.
 */
data class NotesSearchPreferences(
    val lastSearchText: String,
    val searchHistory: List<String>,
    val copyingOnClick: Boolean?,
) {
    companion object {
        /**
         * A getter rather than a stored value, so every read goes back to ProfilePrefsDefaults.
         */
        val DEFAULT: NotesSearchPreferences
            get() = ProfilePrefsDefaults.common.note.search

        fun from(content: NoteProfileContent): NotesSearchPreferences = content.search

        fun from(content: ProfilePrefs): NotesSearchPreferences =
            content.note.search
    }
}

/**
 * Cap on stored history entries, applied when storing and when appending; with 31 entries, the
 * first 30 are kept.
 */
const val NOTES_SEARCH_HISTORY_MAX = 30

// Stores the preferences with the last search text trimmed and the history capped.
fun ProfilePrefs.withNotesSearchPreferences(preferences: NotesSearchPreferences): ProfilePrefs =
    copy(
        note = note.copy(
            search = preferences.copy(
                lastSearchText = preferences.lastSearchText.trim(),
                searchHistory = preferences.searchHistory.take(NOTES_SEARCH_HISTORY_MAX),
            ),
        ),
    )

/**
 * Keep in step with the ProfilePrefs overload: same trimming and capping, applied to the note
 * content alone.
 */
fun NoteProfileContent.withNotesSearchPreferences(preferences: NotesSearchPreferences): NoteProfileContent =
    copy(
        search = preferences.copy(
            lastSearchText = preferences.lastSearchText.trim(),
            searchHistory = preferences.searchHistory.take(NOTES_SEARCH_HISTORY_MAX),
        ),
    )

// Puts the trimmed query first, dropping case-insensitive duplicates; blank queries leave the history unchanged.
fun appendNotesSearchHistory(history: List<String>, query: String): List<String> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return history
    // An entry differing only in case is replaced, so "Grace" moves to the front and removes
    // "grace"; the last entries fall off past the cap.
    return (listOf(trimmed) + history.filterNot { it.equals(trimmed, ignoreCase = true) })
        .take(NOTES_SEARCH_HISTORY_MAX)
}
