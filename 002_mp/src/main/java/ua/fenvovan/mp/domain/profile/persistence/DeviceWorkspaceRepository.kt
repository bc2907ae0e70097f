/*
 * Loads and saves a device workspace at a given path, and ensures one for a profile passed with
 * its path.
 */
package ua.fenvovan.mp.domain.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile

interface DeviceWorkspaceRepository {
    suspend fun loadDeviceWorkspace(path: String): SettingsLoadResult<DeviceWorkspace>

    suspend fun saveDeviceWorkspace(
        path: String,
        state: DeviceWorkspace,
        now: String,
    ): DeviceWorkspace

    /**
     * Takes no workspace path, only the profile and its path.
     */
    suspend fun ensureForProfile(
        profilePath: String,
        profile: Profile,
        now: String,
    ): DeviceWorkspace
}
