/*
 * Converts stored notes-search preferences to and from the domain NotesSearchPreferences, keeping
 * at most 30 history entries both ways; keys missing from stored data default to empty text, empty
 * history and false.
 */
package ua.fenvovan.mp.data.profile.note

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.note.NotesSearchPreferences

/**
 * Serial names fix the stored keys; copyingOnClick is nullable, so an explicit null passes through
 * unchanged.
 */
@Serializable
data class NotesSearchPrefsDto(
    @SerialName("last_search_text") val lastSearchText: String = "",
    @SerialName("search_history") val searchHistory: List<String> = emptyList(),
    @SerialName("copying_on_click") val copyingOnClick: Boolean? = false,
) {
    // Only the first 30 history entries are kept.
    fun toDomain(): NotesSearchPreferences = NotesSearchPreferences(
        lastSearchText = lastSearchText,
        searchHistory = searchHistory.take(30),
        copyingOnClick = copyingOnClick,
    )

    companion object {
        // For example, 45 domain history entries are saved as the first 30.
        fun from(domain: NotesSearchPreferences): NotesSearchPrefsDto = NotesSearchPrefsDto(
            lastSearchText = domain.lastSearchText,
            searchHistory = domain.searchHistory.take(30),
            copyingOnClick = domain.copyingOnClick,
        )
    }
}
