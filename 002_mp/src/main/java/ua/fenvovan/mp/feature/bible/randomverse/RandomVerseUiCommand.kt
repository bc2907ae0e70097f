/*
 * Lists the commands a random verse UI can send: open a random verse, replace the profile
 * preferences, or dismiss.
 */
package ua.fenvovan.mp.feature.bible.randomverse

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface RandomVerseUiCommand {
    data object OpenRandomVerse : RandomVerseUiCommand
    /**
     * This is the only command with data, and it carries the whole ProfilePrefs value.
     */
    data class UpdateProfilePrefs(val profilePrefs: ProfilePrefs) : RandomVerseUiCommand
    data object Dismiss : RandomVerseUiCommand
}
