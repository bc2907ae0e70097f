/*
 * Holds the note-related profile settings as one immutable value. The companion gives bounds and
 * defaults for the list-area percentage and countdown minutes, and the class does not enforce them
 * itself.
 */
package ua.fenvovan.mp.domain.profile.note

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class NoteProfileContent(
    val lastOpenNotePath: String?,
    val showNestedNotesWhenSelecting: Boolean,
    val notesTemplateRelativePath: String?,
    val notesSelectListAreaPercentage: Float,
    val showSystemSelectionMenuInHtmlNotes: Boolean,
    val spellCheckingNotes: Boolean,
    val notesCountdownMinutes: Int,
    val search: NotesSearchPreferences,
) {
    companion object {
        /**
         * The percentage range is 15..80, and the default of 50 lies inside it.
         */
        const val MIN_LIST_AREA_PERCENTAGE = 15f
        const val MAX_LIST_AREA_PERCENTAGE = 80f
        const val DEFAULT_LIST_AREA_PERCENTAGE = 50f
        const val DEFAULT_COUNTDOWN_MINUTES = 30
        const val MIN_COUNTDOWN_MINUTES = 0
        /**
         * 24 * 60 = 1440 minutes, one full day.
         */
        const val MAX_COUNTDOWN_MINUTES = 24 * 60

        /**
         * Computed on every read from ProfilePrefsDefaults.common.note.
         */
        val DEFAULT: NoteProfileContent
            get() = ProfilePrefsDefaults.common.note
    }
}
