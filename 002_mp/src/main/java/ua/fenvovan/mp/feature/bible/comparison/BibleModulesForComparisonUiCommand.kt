/*
 * Defines the commands of the module comparison flow: three are singletons without data, and only
 * PersistProfilePrefs carries a value, the profile preferences to store.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface BibleModulesForComparisonUiCommand {
    data object SwitchToModuleSets : BibleModulesForComparisonUiCommand
    data class PersistProfilePrefs(val content: ProfilePrefs) : BibleModulesForComparisonUiCommand
    data object Confirmed : BibleModulesForComparisonUiCommand
    data object Cancelled : BibleModulesForComparisonUiCommand
}
