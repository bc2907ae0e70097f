/*
 * A sealed set of two UI commands: one carries updated profile preferences, the other dismisses
 * the picker.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CrossReferencesInBibleTextModulesPickerUiCommand {
    data class UpdateProfilePrefs(val profilePrefs: ProfilePrefs) : CrossReferencesInBibleTextModulesPickerUiCommand
    data object Dismiss : CrossReferencesInBibleTextModulesPickerUiCommand
}
