/*
 * Imports profile text to a target path, activates it and returns that path. Text that already
 * decoded as a profile is saved with a fresh timestamp beside a default device workspace.
 * Otherwise the legacy importer converts the text and may supply its own workspace and app state.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePaths

internal suspend fun FileProfileRepository.importProfileBlock(
    text: String,
    overwriteExisting: Boolean,
    targetBaseName: String,
    decodedSource: SettingsDecodeResult<Profile>,
    now: String,
): String {
    // Overwrite reuses the exact path for the name; otherwise uniqueProfilePath picks the path.
    val targetPath =
        if (overwriteExisting) {
            ProfilePaths.profilePathForName(targetBaseName)
        } else {
            uniqueProfilePath(targetBaseName)
        }
    val importedLegacy: LegacyProfileImportResult =
        when (decodedSource) {
            is SettingsDecodeResult.Decoded -> {
                saveProfile(targetPath, decodedSource.value.copy(updatedAt = now), now)
                writeDefaultDeviceWorkspace(targetPath, now)
                activateImportedProfile(targetPath, null, now)
                // This early return means the workspace handling below runs only for Invalid
                // sources.
                return targetPath
            }

            is SettingsDecodeResult.Invalid -> {
                val result = legacyImporter.importSettings(text, targetPath, now)
                val imported =
                    result.profile ?: error(
                        result.diagnostics.firstOrNull()?.message ?: "Cannot import profile.",
                    )
                saveProfile(targetPath, imported, now)
                result
            }
        }
    val legacyWorkspace = importedLegacy.deviceWorkspace
    if (legacyWorkspace != null) {
        // The legacy workspace is rebound to the target path and stamped with now before an atomic
        // write.
        fileSystem.writeAtomically(
            ProfilePaths.deviceProfilePathForProfile(targetPath),
            codec.encodeDeviceWorkspace(
                legacyWorkspace.copy(
                    profileRef = ProfilePaths.profileRefForPath(targetPath),
                    updatedAt = now,
                ),
            ).encodeToByteArray(),
        )
    } else {
        writeDefaultDeviceWorkspace(targetPath, now)
    }
    activateImportedProfile(targetPath, importedLegacy.deviceAppState, now)
    return targetPath
}
