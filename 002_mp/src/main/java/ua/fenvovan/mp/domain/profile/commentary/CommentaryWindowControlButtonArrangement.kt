/*
 * Pairs the ordered list of commentary window control button ids with the selected subset, and
 * reads its default from the profile defaults on each access.
 */
package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class CommentaryWindowControlButtonArrangement(
    val itemIds: List<String>,
    val selectedItemIds: List<String>,
) {
    companion object {
        val DEFAULT: CommentaryWindowControlButtonArrangement
            get() = ProfilePrefsDefaults.common.workspace.commentaryWindowControlButtons
    }
}
