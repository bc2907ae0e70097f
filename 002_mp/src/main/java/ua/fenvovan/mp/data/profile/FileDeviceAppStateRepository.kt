/*
 * Stores device app state as JSON through a file system port, with the codec converting between
 * text and state. The ensure method reads the device file first, then migrates the legacy local
 * file if present, and otherwise creates and saves a fresh state. Loading yields not-found, loaded
 * or failed results, and text that fails to decode is copied aside first. Each save stamps
 * updatedAt with the caller's now value and writes atomically.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

class FileDeviceAppStateRepository(
    private val fileSystem: FileSystem,
    private val codec: ProfileJsonCodec = ProfileJsonCodec(),
) : DeviceAppStateRepository {
    override suspend fun ensureDeviceAppState(now: String): DeviceAppState {
        val primary = loadDeviceAppState("device/app.device.json")
        if (primary is SettingsLoadResult.Loaded) {
            return primary.value
        }

        // Migrate the legacy local file to the device file and remove the old one.
        val legacy = loadDeviceAppState("device/app.local.json")
        if (legacy is SettingsLoadResult.Loaded) {
            // The device file is written before the legacy file is deleted, so an exception from
            // the write leaves the old file for the next call.
            val migrated = saveDeviceAppState("device/app.device.json", legacy.value, now)
            if (fileSystem.exists("device/app.local.json")) {
                fileSystem.delete("device/app.local.json")
            }
            return migrated
        }

        // Reached when neither file loads; a broken device file is overwritten here after the load
        // copied its text aside.
        val created = DeviceAppState(updatedAt = now)
        saveDeviceAppState("device/app.device.json", created, now)
        return created
    }

    override suspend fun loadDeviceAppState(path: String): SettingsLoadResult<DeviceAppState> {
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)
        val text = fileSystem.read(path).decodeToString()
        return when (val decoded = codec.decodeDeviceAppState(text, path)) {
            is SettingsDecodeResult.Decoded -> SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            is SettingsDecodeResult.Invalid -> {
                preserveBrokenFile(path, text)
                SettingsLoadResult.Failed(path, decoded.diagnostics)
            }
        }
    }

    override suspend fun saveDeviceAppState(path: String, state: DeviceAppState, now: String): DeviceAppState {
        // The stamped copy is returned so callers hold the updatedAt that was written.
        val saved = state.copy(updatedAt = now)
        fileSystem.writeAtomically(path, codec.encodeDeviceAppState(saved).encodeToByteArray())
        return saved
    }

    private suspend fun preserveBrokenFile(path: String, text: String) {
        // Blank text gets no broken copy.
        if (text.isBlank()) return
        // For example, "device/app.device.json" becomes "device/app.device.broken.json", while a
        // path without that suffix just gets ".broken.json" appended.
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(brokenPath, text.encodeToByteArray())
    }
}
