/*
 * Defines the two actions the dialog asks its shell to perform: navigate to a Bible reference, or
 * persist a new ProfilePrefs.
 */
package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface SubheadingsUiCommand {
    data class GoToReference(val reference: BibleReference) : SubheadingsUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : SubheadingsUiCommand
}
