package ua.fenvovan.mp.domain.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile

interface ProfileSettingsWriter {
    /**
     * With the DEFERRED default, callers cannot assume the file is written when this returns. Use
     * [awaitPending] when the data must be on disk.
     */
    fun saveProfile(
        path: String,
        profile: Profile,
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
    )

    /** Saves the device workspace state to the file at [path]. */
    fun saveDeviceWorkspace(
        path: String,
        state: DeviceWorkspace,
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
    )

    /** Saves the device app state; the default path is `device/app.device.json`. */
    fun saveDeviceAppState(
        path: String = "device/app.device.json",
        state: DeviceAppState,
        urgency: SettingsSaveUrgency = SettingsSaveUrgency.DEFERRED,
    )

    /** Flush only trailing-edge debounced writes. Exit/close paths must use [awaitPending]. */
    fun flushPending()

    /** Flush all known pending writes before shutdown or profile close. */
    suspend fun awaitPending() {
        // This default assumes flushPending drains everything. An implementation with other queued
        // writes must override it.
        flushPending()
    }

    /**
     * Drains every queued write, then holds subsequent profile writes for
     * [path] until [resumeProfileWrites]. The default implementation only
     * drains pending writes.
     */
    suspend fun flushAndPauseProfileWrites(path: String) {
        // Without an override nothing is paused, so writes for [path] can still follow this call.
        awaitPending()
    }

    /** Releases the hold taken by [flushAndPauseProfileWrites] for [path]. No-op by default. */
    fun resumeProfileWrites(path: String) {}
}
