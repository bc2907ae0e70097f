/*
 * One-off commands the comparison screen's logic emits for the UI to carry out: persist profile
 * preferences, report changed sharing preferences with the chosen action, open a module at a
 * reference, or share text under a subject.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

/**
 * Because the interface is sealed, a when over these commands can be exhaustive without an else
 * branch.
 */
sealed interface VersesInDifferentModulesUiCommand {
    data class PersistProfilePrefs(val content: ProfilePrefs) : VersesInDifferentModulesUiCommand
    data class VersesSharingPreferencesChanged(
        val preferences: VersesSharingPreferences,
        val action: VersesSharingAction,
    ) : VersesInDifferentModulesUiCommand

    data class GoToModule(
        val moduleAbbreviation: String,
        val reference: BibleReference,
    ) : VersesInDifferentModulesUiCommand

    data class ShareText(
        val text: String,
        val subject: String,
    ) : VersesInDifferentModulesUiCommand
}
