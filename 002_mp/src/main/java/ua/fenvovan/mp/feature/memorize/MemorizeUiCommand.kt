/*
 * Defines commands to dismiss, replace profile content, or navigate to a passage in a module.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Because the interface is sealed, a when over it can cover all three cases without an else
 * branch.
 */
sealed interface MemorizeUiCommand {
    data object Dismiss : MemorizeUiCommand
    data class UpdateProfileContent(val content: ProfilePrefs) : MemorizeUiCommand
    data class NavigateToPassage(val moduleAbbreviation: String, val reference: BibleReference) : MemorizeUiCommand
}
