/*
 * Pairs an ordered list of window button ids with a selected list; no check links the two lists.
 */
package ua.fenvovan.mp.domain.profile.note

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class NoteWindowControlButtonArrangement(
    val itemIds: List<String>,
    val selectedItemIds: List<String>,
) {
    companion object {
        /**
         * This is a getter, so each read fetches ProfilePrefsDefaults.common.workspace again.
         */
        val DEFAULT: NoteWindowControlButtonArrangement
            get() = ProfilePrefsDefaults.common.workspace.noteWindowControlButtons
    }
}
