@file:JvmName("DeviceWorkspaceKt")

package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout

/**
 * The workspace a profile starts with on this device: the default workspace, with the profile's
 * device settings template adopted when it has one.
 */
public fun initialDeviceWorkspace(
    profilePath: String,
    profile: Profile,
    now: String,
    fallbackSettings: ProfileDeviceSettings? = null,
): DeviceWorkspace {
    // The base carries fallbackSettings and is returned as is when the profile has no template.
    val base = defaultDeviceWorkspace(profilePath, profile, now, settings = fallbackSettings)
    val template = profile.deviceSettingsTemplate ?: return base

    // Adoption replaces settings with the template's, so fallbackSettings are dropped here.
    return base.adopting(template, profile, now)
}

/**
 * The default [DeviceWorkspace] for a profile: a layout for the profile's windows built with both
 * arrangements ([WorkspaceLayout.forWindows]), with the profile's window overrides applied.
 */
public fun defaultDeviceWorkspace(
    profilePath: String,
    profile: Profile,
    now: String,
    arrangements: Pair<WorkspaceArrangement, WorkspaceArrangement> =
        WorkspaceArrangement.DEFAULT_LANDSCAPE to WorkspaceArrangement.DEFAULT_PORTRAIT,
    settings: ProfileDeviceSettings? = null,
): DeviceWorkspace {
    val layout = WorkspaceLayout.forWindows(
        profileWindowIds = profile.workspace.windows.map { it.id },
        landscape = arrangements.first,
        portrait = arrangements.second,
    )
    // lastAdoptedPushId starts null, so any template with a push id is pending for this workspace.
    return DeviceWorkspace(
        profileRef = ProfilePaths.profileRefForPath(profilePath),
        updatedAt = now,
        workspaceLayout = layout,
        settings = settings,
    ).withWindowOverridesFrom(profile)
}
