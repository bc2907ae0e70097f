/*
 * Reloads the active profile from its repository, passing now(), without adopting any template
 * first.
 */
package ua.fenvovan.mp.workspace.profile

import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile

internal suspend fun WorkspaceProfileController.loadReloadedActiveProfile(): ActiveProfile? =
    activeProfileRepository.loadActiveProfile(now())
