/*
 * Defines the events of the module comparison flow, from opening with given profile preferences to
 * closing, confirming, cancelling or switching to module sets.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface BibleModulesForComparisonUiEvent {
    data class Open(val profilePrefs: ProfilePrefs) : BibleModulesForComparisonUiEvent
    data object Close : BibleModulesForComparisonUiEvent
    /**
     * Carries the excluded abbreviations as plain strings; the type does not forbid an empty list.
     */
    data class Confirm(val excludedAbbreviations: List<String>) : BibleModulesForComparisonUiEvent
    data object Cancel : BibleModulesForComparisonUiEvent
    data object SwitchToModuleSets : BibleModulesForComparisonUiEvent
}
