/*
 * Five event variants for the verse commentary-modules UI, sealed so that a when over them must
 * cover every case.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CommentaryModulesForVerseUiEvent {
    data class Open(
        val profilePrefs: ProfilePrefs,
    ) : CommentaryModulesForVerseUiEvent

    data object Close : CommentaryModulesForVerseUiEvent

    /**
     * Unlike the Confirmed command, this carries the excluded abbreviations together with the
     * footnote-module flag.
     */
    data class Confirm(
        val excludedAbbreviations: List<String>,
        val includeFootnoteModules: Boolean,
    ) : CommentaryModulesForVerseUiEvent

    data object Cancel : CommentaryModulesForVerseUiEvent

    data object SwitchToModuleSets : CommentaryModulesForVerseUiEvent
}
