/*
 * Adopts the device settings template at the session's profile path, then loads the active
 * profile.
 */
package ua.fenvovan.mp.workspace.profile

import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile

internal suspend fun WorkspaceProfileController.loadAdoptedActiveProfile(
    session: WorkspaceProfileSession
): ActiveProfile? {
    val adopted = profileRepository.adoptDeviceSettingsTemplate(session.profilePath, now())
    // A failed adoption returns null without loading the active profile.
    if (!adopted) return null
    return activeProfileRepository.loadActiveProfile(now())
}
