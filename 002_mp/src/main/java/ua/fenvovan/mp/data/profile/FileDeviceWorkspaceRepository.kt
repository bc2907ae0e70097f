/*
 * Keeps one device workspace per profile as a JSON file through the FileSystem port.
 * ensureForProfile checks the current file, then the legacy file, then builds an initial
 * workspace. It saves what it returns in the adoption, migration and initial cases.
 * loadDeviceWorkspace turns a missing file into NotFound and an undecodable one into Failed, after
 * keeping a copy of the bad file. saveDeviceWorkspace stamps updatedAt and writes the file
 * atomically.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.initialDeviceWorkspace
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

internal class FileDeviceWorkspaceRepository(
    private val fileSystem: FileSystem,
    private val codec: ProfileJsonCodec = ProfileJsonCodec(),
) : DeviceWorkspaceRepository {
    override suspend fun ensureForProfile(
        profilePath: String,
        profile: Profile,
        now: String,
    ): DeviceWorkspace {
        val deviceProfilePath = ProfilePaths.deviceProfilePathForProfile(profilePath)
        when (val existing = loadDeviceWorkspace(deviceProfilePath)) {
            is SettingsLoadResult.Loaded -> {
                val template = profile.deviceSettingsTemplate
                // The template is adopted only when isPendingFor reports it pending against the
                // stored lastAdoptedPushId; that adopted state is saved and returned.
                if (template != null && template.isPendingFor(existing.value.lastAdoptedPushId)) {
                    val adopted = existing.value
                        .adopting(template = template, profile = profile, now = now)
                        .copy(profileRef = ProfilePaths.profileRefForPath(profilePath))
                    return saveDeviceWorkspace(
                        path = deviceProfilePath,
                        state = adopted,
                        now = now,
                    )
                }
                // With no pending template, the reconciled state is returned but not written, so
                // the file on disk keeps its old contents until a later save.
                return sanitizeDeviceProfileState(
                    state = existing.value,
                    profile = profile,
                    profilePath = profilePath,
                    now = now,
                )
            }
            is SettingsLoadResult.NotFound,
            is SettingsLoadResult.Failed -> Unit
        }

        // Migrate a workspace stored at the legacy location, removing the old file afterwards.
        val legacyDeviceProfilePath = ProfilePaths.legacyDeviceProfilePathForProfile(profilePath)
        // A Failed current file also reaches this point, so a readable legacy file or a new
        // initial state then overwrites it; loadDeviceWorkspace has already kept a .broken.json
        // copy if the text was non-blank.
        when (val legacy = loadDeviceWorkspace(legacyDeviceProfilePath)) {
            is SettingsLoadResult.Loaded -> {
                val migrated = sanitizeDeviceProfileState(
                    state = legacy.value,
                    profile = profile,
                    profilePath = profilePath,
                    now = now,
                )
                saveDeviceWorkspace(
                    path = deviceProfilePath,
                    state = migrated,
                    now = now,
                )
                // Deletion comes after the new file is written, so if saveDeviceWorkspace throws,
                // the legacy file is left in place.
                if (fileSystem.exists(legacyDeviceProfilePath)) {
                    fileSystem.delete(legacyDeviceProfilePath)
                }
                return migrated
            }
            is SettingsLoadResult.NotFound,
            is SettingsLoadResult.Failed -> Unit
        }
        // Neither location gave a usable workspace. Unlike the migration branch, this returns the
        // pre-save state rather than the copy that saveDeviceWorkspace stamped.
        val state = initialDeviceWorkspace(
            profilePath = profilePath,
            profile = profile,
            now = now,
        )
        saveDeviceWorkspace(
            path = deviceProfilePath,
            state = state,
            now = now,
        )
        return state
    }

    override suspend fun loadDeviceWorkspace(path: String): SettingsLoadResult<DeviceWorkspace> {
        // Only a missing file becomes NotFound; an exception from read is not caught here and
        // reaches the caller.
        val bytes = if (fileSystem.exists(path)) fileSystem.read(path) else {
            return SettingsLoadResult.NotFound(path = path)
        }
        val text = bytes.decodeToString()
        return when (val decoded = codec.decodeDeviceWorkspace(text, path)) {
            is SettingsDecodeResult.Decoded -> SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            is SettingsDecodeResult.Invalid -> {
                preserveBrokenFile(path, text)
                SettingsLoadResult.Failed(path = path, diagnostics = decoded.diagnostics)
            }
        }
    }

    override suspend fun saveDeviceWorkspace(
        path: String,
        state: DeviceWorkspace,
        now: String,
    ): DeviceWorkspace {
        // Every save overwrites updatedAt with now, and the returned copy is exactly what was
        // encoded.
        val updated = state.copy(updatedAt = now)
        fileSystem.writeAtomically(path, codec.encodeDeviceWorkspace(updated).encodeToByteArray())
        return updated
    }

    /**
     * Reconciles the stored state with the profile and rebinds profileRef to the given profile
     * path, so a migrated workspace points at its current profile.
     */
    private fun sanitizeDeviceProfileState(
        state: DeviceWorkspace,
        profile: Profile,
        profilePath: String,
        now: String,
    ): DeviceWorkspace = state
        .reconciledWith(profile)
        .copy(
            profileRef = ProfilePaths.profileRefForPath(profilePath),
            updatedAt = now,
        )

    // Keeps a copy of an undecodable, non-blank file next to the original.
    private suspend fun preserveBrokenFile(path: String, text: String) {
        if (text.isBlank()) return
        // For example, a/ws.json becomes a/ws.broken.json, and a path without .json just gets
        // .broken.json appended; a later failure overwrites the earlier copy.
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(brokenPath, text.encodeToByteArray())
    }
}
