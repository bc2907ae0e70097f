/*
 * Four command variants for the verse commentary-modules UI; only PersistProfilePrefs and
 * Confirmed carry data, and the sealed interface makes a when over them exhaustive.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CommentaryModulesForVerseUiCommand {
    data class PersistProfilePrefs(
        val content: ProfilePrefs,
    ) : CommentaryModulesForVerseUiCommand

    data class Confirmed(
        val includeFootnoteModules: Boolean,
    ) : CommentaryModulesForVerseUiCommand

    data object Cancelled : CommentaryModulesForVerseUiCommand

    data object SwitchToModuleSets : CommentaryModulesForVerseUiCommand
}
