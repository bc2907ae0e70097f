/*
 * Builds a default Profile and recovers appearance and workspace content left in older
 * device-level JSON files. Both recovery functions walk a fixed list of paths in order, read each
 * existing file as UTF-8 text, pass it to a ProfileJsonCodec legacy decoder, and stop at the first
 * non-null result.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfileDefaultsConfiguration
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspace
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindow
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

/**
 * createdAt and updatedAt both take the same now string, and the workspace holds one default Bible
 * window placed at SavedBiblePosition.GENESIS_START.
 */
internal fun defaultProfile(
    now: String,
    configuration: ProfileDefaultsConfiguration = ProfileDefaultsConfiguration.STANDARD,
): Profile {
    return Profile(
        createdAt = now,
        updatedAt = now,
        prefs = ProfilePrefsDefaults.forConfiguration(configuration),
        workspace = ProfileWorkspace(
            windows = listOf(ProfileWorkspaceWindow.defaultBible(position = SavedBiblePosition.GENESIS_START)),
            "main_bible",
        ),
    )
}

// Returns the first appearance content that can be decoded from the legacy device app files.
internal suspend fun leftoverAppearanceFromDeviceAppFiles(
    fileSystem: FileSystem,
    codec: ProfileJsonCodec,
): AppearanceProfileContent? {
    // app.device.json is tried before app.local.json; an existing file whose text decodes to null
    // does not end the search, so the second file still gets a chance.
    listOf("device/app.device.json", "device/app.local.json").forEach { path ->
        if (fileSystem.exists(path)) {
            val content = codec.decodeLegacyAppearanceFromDeviceApp(fileSystem.read(path).decodeToString())
            if (content != null) return content
        }
    }
    return null
}

// Returns the first workspace content that can be decoded from the device profile files of the given profile.
internal suspend fun leftoverWorkspaceChromeFromDeviceFiles(
    fileSystem: FileSystem,
    codec: ProfileJsonCodec,
    profilePath: String,
): WorkspaceProfileContent? {
    val deviceProfilePath = ProfilePaths.deviceProfilePathForProfile(profilePath)
    val legacyDeviceProfilePath = ProfilePaths.legacyDeviceProfilePathForProfile(profilePath)
    // The current device profile path is checked before the legacy one, so when both decode, the
    // current file's content is returned.
    listOf(deviceProfilePath, legacyDeviceProfilePath).forEach { path ->
        if (fileSystem.exists(path)) {
            val content = codec.decodeLegacyWorkspaceChromeFromDeviceWorkspace(fileSystem.read(path).decodeToString())
            if (content != null) return content
        }
    }
    return null
}
