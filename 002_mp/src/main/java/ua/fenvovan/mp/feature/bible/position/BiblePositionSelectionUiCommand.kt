/*
 * Commands sent from the position selection UI: either a chosen Bible reference or replacement
 * profile preferences content.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface BiblePositionSelectionUiCommand {
    data class ReferenceSelected(val reference: BibleReference) : BiblePositionSelectionUiCommand

    data class UpdateProfileContent(val content: ProfilePrefs) : BiblePositionSelectionUiCommand
}
