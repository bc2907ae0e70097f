/*
 * Pairs an ordered list of formatting button ids with a selected list; nothing here checks that
 * the selected ids appear in itemIds.
 */
package ua.fenvovan.mp.domain.profile.note

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class NoteFormattingControlButtonArrangement(
    val itemIds: List<String>,
    val selectedItemIds: List<String>,
) {
    companion object {
        /**
         * This is a getter, so each read fetches ProfilePrefsDefaults.common.workspace again.
         */
        val DEFAULT: NoteFormattingControlButtonArrangement
            get() = ProfilePrefsDefaults.common.workspace.noteFormattingControlButtons
    }
}
