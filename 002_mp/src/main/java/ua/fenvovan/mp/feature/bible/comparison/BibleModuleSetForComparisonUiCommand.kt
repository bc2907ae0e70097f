/*
 * Sealed set of commands for the module set comparison screen; every variant except Dismissed
 * carries a ProfilePrefs value.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Being sealed, a when over these commands can be exhaustive without an else branch.
 */
sealed interface BibleModuleSetForComparisonUiCommand {
    data object Dismissed : BibleModuleSetForComparisonUiCommand
    data class SetSelected(
        val profilePrefs: ProfilePrefs,
    ) : BibleModuleSetForComparisonUiCommand

    data class PersistProfilePrefs(
        val content: ProfilePrefs,
    ) : BibleModuleSetForComparisonUiCommand

    data class SwitchToAllModules(
        val profilePrefs: ProfilePrefs,
    ) : BibleModuleSetForComparisonUiCommand
}
