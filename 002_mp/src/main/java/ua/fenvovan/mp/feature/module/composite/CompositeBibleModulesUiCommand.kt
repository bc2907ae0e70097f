/*
 * Closed set of commands for the composite modules screen: apply updated profile preferences,
 * navigate back, or dismiss.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.profile.ProfilePrefs

sealed interface CompositeBibleModulesUiCommand {
    data class UpdateProfilePrefs(
        val profilePrefs: ProfilePrefs,
    ) : CompositeBibleModulesUiCommand
    data object NavigateBack : CompositeBibleModulesUiCommand
    data object Dismiss : CompositeBibleModulesUiCommand
}
