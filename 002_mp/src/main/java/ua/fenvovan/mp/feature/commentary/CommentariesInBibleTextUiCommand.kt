/*
 * Two UI commands: one carries new ProfilePrefs, the other is a single Dismiss object with no
 * data.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CommentariesInBibleTextUiCommand {
    data class UpdateProfilePrefs(
        val profilePrefs: ProfilePrefs,
    ) : CommentariesInBibleTextUiCommand

    data object Dismiss : CommentariesInBibleTextUiCommand
}
