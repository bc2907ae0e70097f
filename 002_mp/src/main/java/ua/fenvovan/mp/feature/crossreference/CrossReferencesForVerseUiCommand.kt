/*
 * Defines, as a sealed hierarchy, the commands for a cross references view: going to a reference,
 * sharing or copying text, and applying profile or verse sharing preference changes.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

/**
 * Because the interface is sealed, a when over these commands can be exhaustive without an else
 * branch.
 */
sealed interface CrossReferencesForVerseUiCommand {
    data class GoToReference(val reference: BibleReference) : CrossReferencesForVerseUiCommand

    data class ShareText(val text: String, val subject: String) : CrossReferencesForVerseUiCommand

    data class ReferencesCopied(val references: String) : CrossReferencesForVerseUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : CrossReferencesForVerseUiCommand

    /**
     * Carries the new preferences together with the sharing action they apply to.
     */
    data class VersesSharingPreferencesChanged(
        val preferences: VersesSharingPreferences,
        val action: VersesSharingAction
    ) : CrossReferencesForVerseUiCommand
}
