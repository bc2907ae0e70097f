/*
 * Applies the given active profile during startup by passing it to the controller's profiles
 * component.
 */
package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal suspend fun WorkspaceStartupController.applyStartupProfile(profile: ActiveProfile) {
    profiles.applyActiveProfile(profile)
}
