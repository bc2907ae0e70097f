package ua.fenvovan.mp.workspace.profile

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile

/**
 * Handle over the open Profile + DeviceWorkspace.
 */
data class WorkspaceProfileSession(
    /** Path of the open profile. */
    val profilePath: String,
    /** Path of the linked DeviceWorkspace. */
    val deviceWorkspacePath: String,
    val profile: Profile,
    val deviceWorkspace: DeviceWorkspace,
    val deviceAppState: DeviceAppState,
)
