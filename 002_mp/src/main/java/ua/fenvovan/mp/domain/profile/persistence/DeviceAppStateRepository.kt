/*
 * Reads, writes and ensures the device app state; save and ensure take a current-time string.
 */
package ua.fenvovan.mp.domain.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceAppState

interface DeviceAppStateRepository {
    /**
     * Load and save both default to the same device path.
     */
    suspend fun loadDeviceAppState(path: String = "device/app.device.json"): SettingsLoadResult<DeviceAppState>

    suspend fun saveDeviceAppState(
        path: String = "device/app.device.json",
        state: DeviceAppState,
        now: String,
    ): DeviceAppState

    suspend fun ensureDeviceAppState(now: String): DeviceAppState
}
