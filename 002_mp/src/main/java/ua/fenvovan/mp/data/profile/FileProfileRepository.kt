/*
 * Keeps profiles as JSON files under user/profiles through the FileSystem port, decoding and
 * encoding them with the codec. It also keeps related state in step with each profile: its device
 * workspace file (path derived by ProfilePaths), its snapshots under user/profile-snapshots, its
 * Favorites and the active profile path in the device app state. A profile file that exists but
 * fails to decode keeps its text in a .broken.json copy beside it and is reported as Failed.
 * Writes that change a profile file or a whole directory run inside a sync apply hold keyed on
 * that path, and raw byte reads first wait on the gate for their path. Push and adopt move device
 * settings between the workspace file and the profile's settings template.
 */
package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.favorite.FavoriteItemsRepository
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceSettingsTemplate
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfileDefaultsConfiguration
import ua.fenvovan.mp.domain.profile.ProfileDeviceSettings
import ua.fenvovan.mp.domain.profile.ProfilePaths
import ua.fenvovan.mp.domain.profile.initialDeviceWorkspace
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSnapshotEntry
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Filesystem-backed [ProfileRepository]: stores profiles under `user/profiles` and
 * snapshots under `user/profile-snapshots`, using [ProfileJsonCodec].
 */
class FileProfileRepository(
    internal val fileSystem: FileSystem,
    internal val codec: ProfileJsonCodec = ProfileJsonCodec(),
    private val deviceAppStateRepository: DeviceAppStateRepository? = null,
    private val syncApplyGate: SyncApplyGate = NoOpSyncApplyGate,
    internal val legacyImporter: LegacyFenvoVanProfileImporter = LegacyFenvoVanProfileImporter(),
    internal val profileDefaultsConfiguration: ProfileDefaultsConfiguration =
        ProfileDefaultsConfiguration.STANDARD,
    private val favoriteItemsRepository: FavoriteItemsRepository? = null,
) : ProfileRepository {
    override suspend fun ensureDefaultProfile(now: String): Profile {
        // Returns the stored default when it decodes; NotFound and Failed both fall through to
        // write a fresh default over the path. In the Failed case loadProfile has already saved
        // the old text as default.profile.broken.json.
        when (val loaded = loadProfile("user/profiles/default.profile.json")) {
            is SettingsLoadResult.Loaded -> return loaded.value
            else -> Unit
        }
        val profile = defaultProfile(now, profileDefaultsConfiguration)
        saveProfile("user/profiles/default.profile.json", profile, now)
        return profile
    }

    override suspend fun loadProfile(path: String): SettingsLoadResult<Profile> {
        // A missing file short-circuits to NotFound without reading, so Failed only ever means a
        // file that exists but does not decode.
        if (!fileSystem.exists(path)) return SettingsLoadResult.NotFound(path)
        val raw = fileSystem.read(path).decodeToString()
        return when (val decoded = codec.decodeProfile(raw, path)) {
            is SettingsDecodeResult.Decoded ->
                SettingsLoadResult.Loaded(decoded.value, decoded.diagnostics)
            is SettingsDecodeResult.Invalid -> {
                // The raw text is copied aside before Failed is returned, so a caller that then
                // saves over this path does not lose what was there.
                preserveBrokenFile(path, raw)
                SettingsLoadResult.Failed(path, decoded.diagnostics)
            }
        }
    }

    override suspend fun saveProfile(path: String, profile: Profile, now: String): Profile {
        // updatedAt is stamped before the hold, and the stamped copy is returned so the caller
        // holds exactly what was written.
        val updated = profile.copy(updatedAt = now)
        return syncApplyGate.withSyncApplyHold(path, "pending_settings_save") {
            fileSystem.writeAtomically(path, codec.encodeProfile(updated).encodeToByteArray())
            updated
        }
    }

    /**
     * Sorting puts the default first (descending on a Boolean puts true ahead of false), then
     * orders by lowercased base name, with the full path as a final tie-breaker; for instance "b",
     * "A" and the default come back as default, "A", "b".
     */
    override suspend fun listProfiles(): List<ProfileCatalogEntry> =
        fileSystem.listFiles("user/profiles")
            .map { it.path }
            .filter { ProfilePaths.isProfileJsonPath(it) }
            .map { path ->
                ProfileCatalogEntry(
                    path = path,
                    baseName = ProfilePaths.profileBaseName(path),
                    isDefault = ProfilePaths.isDefaultProfilePath(path),
                )
            }
            .sortedWith(
                compareByDescending<ProfileCatalogEntry> { it.isDefault }
                    .thenBy { it.baseName.lowercase() }
                    .thenBy { it.path },
            )

    override suspend fun createProfile(name: String, now: String): String {
        // Blank names fail with IllegalArgumentException and an occupied target fails with
        // IllegalStateException, both before the directory hold is taken.
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Profile name must not be blank." }
        val path = ProfilePaths.profilePathForName(trimmed)
        check(!fileSystem.exists(path)) { "A profile already exists at $path." }
        return withProfileDirectoryHold {
            val profile = defaultProfile(now, profileDefaultsConfiguration)
            saveProfile(path, profile, now)
            // Runs after saveProfile because it reloads the profile just written to build the
            // initial workspace.
            writeDefaultDeviceWorkspace(path, now)
            path
        }
    }

    override suspend fun copyProfile(sourcePath: String, newName: String, now: String): String {
        val trimmed = newName.trim()
        require(trimmed.isNotEmpty()) { "Profile name must not be blank." }
        // Copy requires the source file to exist and, inside the hold, to decode; a Failed source
        // throws after loadProfile has written its .broken.json copy.
        check(fileSystem.exists(sourcePath)) { "Cannot copy profile: file not found." }
        val path = ProfilePaths.profilePathForName(trimmed)
        check(!fileSystem.exists(path)) { "A profile already exists at $path." }
        return withProfileDirectoryHold {
            val source = loadProfile(sourcePath)
            check(source is SettingsLoadResult.Loaded) {
                "Cannot copy profile: source is not readable."
            }
            // Activity settings are migrated using leftover appearance data from the device app
            // files before anything is derived from the profile.
            var profile = source.value.withMigratedActivitySettings(
                leftoverAppearanceFromDeviceAppFiles(fileSystem, codec),
            )
            // Takes the source's workspace (or a fresh one when it is missing or invalid) with
            // settings filled in, points it at the new profile and clears lastAdoptedPushId so the
            // copy starts with no adopted push recorded.
            val deviceProfile = deviceWorkspaceWithSettings(sourcePath, profile, now).copy(
                profileRef = ProfilePaths.profileRefForPath(path),
                updatedAt = now,
                lastAdoptedPushId = null,
            )
            // deviceWorkspaceWithSettings fills settings when they are absent, so this expects
            // them to be present here.
            val deviceSettings = requireNotNull(deviceProfile.settings)
            // The copy gets new timestamps and a template rebuilt from the copied workspace rather
            // than the source's stored template.
            profile = profile.copy(
                createdAt = now,
                updatedAt = now,
                deviceSettingsTemplate =
                    DeviceSettingsTemplate.from(deviceProfile, deviceSettings, now),
            )
            saveProfile(path, profile, now)
            writeDeviceWorkspace(path, deviceProfile)
            // Clone source's per-profile Favorites into the new profile path.
            favoriteItemsRepository?.copyForProfile(sourcePath, path)
            path
        }
    }

    override suspend fun renameProfile(sourcePath: String, newName: String, now: String): String {
        require(!ProfilePaths.isDefaultProfilePath(sourcePath)) {
            "The default profile cannot be renamed."
        }
        val trimmed = newName.trim()
        require(trimmed.isNotEmpty()) { "Profile name must not be blank." }
        val path = ProfilePaths.profilePathForName(trimmed)
        // A name that maps to the current path returns early with nothing moved, before the
        // existence checks.
        if (sourcePath == path) return sourcePath
        check(fileSystem.exists(sourcePath)) { "Cannot rename profile: file not found." }
        check(!fileSystem.exists(path)) { "A profile already exists at $path." }
        return withProfileDirectoryHold {
            // Order inside the hold: profile file, then workspace file, then active path,
            // snapshots and Favorites, all moved from the old path to the new one.
            fileSystem.move(sourcePath, path)
            val oldDevicePath = ProfilePaths.deviceProfilePathForProfile(sourcePath)
            val newDevicePath = ProfilePaths.deviceProfilePathForProfile(path)
            if (fileSystem.exists(oldDevicePath)) {
                fileSystem.move(oldDevicePath, newDevicePath)
                // The workspace stores a reference to its profile, so after the move that
                // reference is rewritten to the new path.
                rewriteDeviceProfileRef(newDevicePath, path, now)
            }
            retargetActiveProfilePath(sourcePath, path, now)
            renameSnapshots(sourcePath, path)
            // Rename the per-profile Favorites alongside the profile file.
            favoriteItemsRepository?.renameForProfile(sourcePath, path)
            path
        }
    }

    override suspend fun deleteProfile(path: String, now: String) {
        require(!ProfilePaths.isDefaultProfilePath(path)) { "The default profile cannot be deleted." }
        withProfileDirectoryHold {
        // The active profile is pointed back at the default before the files go, and only when it
        // was the profile being deleted.
        retargetActiveProfilePath(path, "user/profiles/default.profile.json", now)
        // Missing profile or workspace files are skipped, so deleting a partly removed profile
        // still succeeds.
        if (fileSystem.exists(path)) fileSystem.delete(path)
        val devicePath = ProfilePaths.deviceProfilePathForProfile(path)
        if (fileSystem.exists(devicePath)) fileSystem.delete(devicePath)
            // Drop the per-profile Favorites file alongside the profile.
            favoriteItemsRepository?.deleteForProfile(path)
        }
    }

    override suspend fun readProfileBytes(path: String): ByteArray? {
        // Returns null for a missing file; otherwise waits on the gate for this path before
        // reading.
        if (!fileSystem.exists(path)) return null
        syncApplyGate.awaitNotApplying(path)
        return fileSystem.read(path)
    }

    override suspend fun saveSnapshot(profilePath: String, now: String): String {
        // Snapshots copy the stored bytes as they are, without decoding, so an undecodable profile
        // can still be snapshotted.
        val bytes = readProfileBytes(profilePath) ?: error("Cannot snapshot profile: file not found.")
        return withSnapshotDirectoryHold {
            val snapshotPath = uniqueSnapshotPath(ProfilePaths.snapshotPathFor(profilePath, now))
            fileSystem.writeAtomically(snapshotPath, bytes)
            snapshotPath
        }
    }

    /**
     * Order is reverse lexicographic on the full path string; entries are selected by
     * ProfilePaths.snapshotBelongsTo.
     */
    override suspend fun listSnapshots(profilePath: String): List<ProfileSnapshotEntry> =
        fileSystem.listFiles("user/profile-snapshots")
            .map { it.path }
            .filter { ProfilePaths.snapshotBelongsTo(it, profilePath) }
            .sortedByDescending { it }
            .map { path -> ProfileSnapshotEntry(path = path, fileName = path.substringAfterLast('/')) }

    override suspend fun restoreSnapshot(snapshotPath: String, targetProfilePath: String, now: String) {
        check(fileSystem.exists(snapshotPath)) { "Snapshot not found." }
        // The snapshot must decode; an invalid one throws before the target is touched and, unlike
        // loadProfile, leaves no .broken.json copy.
        syncApplyGate.awaitNotApplying(snapshotPath)
        val raw = fileSystem.read(snapshotPath).decodeToString()
        val profile = when (val decoded = codec.decodeProfile(raw, snapshotPath)) {
            is SettingsDecodeResult.Decoded -> decoded.value
            is SettingsDecodeResult.Invalid -> error("Snapshot is not a valid profile.")
        }
        // Only the profile file is restored; saveProfile restamps updatedAt, and the device
        // workspace is left unchanged.
        saveProfile(targetProfilePath, profile, now)
    }

    override suspend fun deleteSnapshot(snapshotPath: String) {
        // Paths outside user/profile-snapshots/ are refused with IllegalStateException before any
        // delete.
        check(snapshotPath.startsWith("user/profile-snapshots/")) {
            "Not a profile snapshot path."
        }
        withSnapshotDirectoryHold {
            if (fileSystem.exists(snapshotPath)) fileSystem.delete(snapshotPath)
        }
    }

    override suspend fun importProfile(
        fileName: String,
        bytes: ByteArray,
        now: String,
        replaceExisting: Boolean,
    ): String {
        val raw = bytes.decodeToString()
        val desiredName = ProfilePaths.importNameFromFileName(fileName)
        // Decoding happens before the hold; the result is only acted on once a target path is
        // chosen.
        val result = codec.decodeProfile(raw, fileName)
        return withProfileDirectoryHold {
            // Replacement applies only when replaceExisting is true and a name could be derived
            // from the file name.
            val replacePath = replaceExisting.takeIf { it && desiredName != null }?.let {
                ProfilePaths.profilePathForName(desiredName)
            }
            val path = when {
                // An existing file at the replacement path is overwritten, unless it is the
                // default profile; if it does not exist, the desired name is free and
                // uniqueProfilePath returns that same path.
                replacePath != null && fileSystem.exists(replacePath) -> {
                    check(!ProfilePaths.isDefaultProfilePath(replacePath)) {
                        "The default profile cannot be replaced by import."
                    }
                    replacePath
                }
                desiredName == null -> uniqueProfilePath("imported-profile")
                else -> uniqueProfilePath(desiredName)
            }
            val importedProfile = when (result) {
                is SettingsDecodeResult.Decoded -> result.value
                is SettingsDecodeResult.Invalid -> {
                    // An invalid import leaves its text as a .broken.json beside the chosen path
                    // and throws, so no profile file is written.
                    preserveBrokenFile(path, raw)
                    error("Imported profile could not be loaded.")
                }
            }
            saveProfile(path, importedProfile, now)
            // When replacing, an existing workspace file is kept, because
            // writeDefaultDeviceWorkspace skips existing ones.
            writeDefaultDeviceWorkspace(path, now)
            activateImportedProfile(path, null, now)
            path
        }
    }

    internal suspend fun activateImportedProfile(
        path: String,
        importedDeviceAppState: DeviceAppState?,
        now: String,
    ) {
        // Without a device app state repository, activation does nothing.
        val repository = deviceAppStateRepository ?: return
        // The current state is ensured even when an imported state is given; in that case the
        // imported state replaces it, keeping only the new active path and timestamp.
        val current = repository.ensureDeviceAppState(now)
        val updated = if (importedDeviceAppState != null) {
            importedDeviceAppState.copy(activeProfilePath = path, updatedAt = now)
        } else {
            current.copy(activeProfilePath = path, updatedAt = now)
        }
        repository.saveDeviceAppState(state = updated, now = now)
    }

    /** Dedupes a profile path for [desiredName], appending `-2`, `-3`, ... until the path is free. */
    internal suspend fun uniqueProfilePath(desiredName: String): String {
        // The first candidate uses desiredName as given, while suffixed candidates use the trimmed
        // name; e.g. with "Work" taken, "Work-2" is tried, then "Work-3".
        var path = ProfilePaths.profilePathForName(desiredName)
        var suffix = 2
        while (fileSystem.exists(path)) {
            path = ProfilePaths.profilePathForName("${desiredName.trim()}-$suffix")
            suffix++
        }
        return path
    }

    private suspend fun <T> withProfileDirectoryHold(block: suspend () -> T): T =
        syncApplyGate.withSyncApplyHold("user/profiles", "pending_settings_save", block)

    private suspend fun <T> withSnapshotDirectoryHold(block: suspend () -> T): T =
        syncApplyGate.withSyncApplyHold("user/profile-snapshots", "pending_settings_save", block)

    private suspend fun renameSnapshots(sourceProfilePath: String, targetProfilePath: String) {
        withSnapshotDirectoryHold {
            // Listing and moving both run inside the snapshot directory hold.
            listSnapshots(sourceProfilePath).forEach { snapshot ->
                val targetPath = uniqueSnapshotPath(
                    ProfilePaths.renamedSnapshotPath(snapshot.path, sourceProfilePath, targetProfilePath),
                )
                // Entries that vanished since the listing are skipped instead of failing the move.
                if (fileSystem.exists(snapshot.path)) {
                    fileSystem.move(snapshot.path, targetPath)
                }
            }
        }
    }

    private suspend fun uniqueSnapshotPath(desiredPath: String): String {
        // A free desired path is used as is; otherwise "-N" goes before the .profile.json suffix,
        // e.g. "stem.profile.json" taken gives "stem-2.profile.json", then "stem-3.profile.json".
        if (!fileSystem.exists(desiredPath)) return desiredPath
        val suffix = ".profile.json"
        val stem = desiredPath.removeSuffix(suffix)
        var index = 2
        var candidate = "$stem-$index$suffix"
        while (fileSystem.exists(candidate)) {
            index++
            candidate = "$stem-$index$suffix"
        }
        return candidate
    }

    internal suspend fun writeDefaultDeviceWorkspace(profilePath: String, now: String) {
        // Silently skips when the profile does not load or a workspace file already exists, so an
        // existing workspace is never overwritten here.
        val profile = loadProfile(profilePath) as? SettingsLoadResult.Loaded ?: return
        val devicePath = ProfilePaths.deviceProfilePathForProfile(profilePath)
        if (fileSystem.exists(devicePath)) return
        val state = initialDeviceWorkspace(
            profilePath = profilePath,
            profile = profile.value,
            now = now,
        )
        writeDeviceWorkspace(profilePath, state)
    }

    internal suspend fun writeDeviceWorkspace(
        profilePath: String,
        state: DeviceWorkspace,
    ) {
        // Writes directly without its own hold; the workspace path always comes from the profile
        // path.
        fileSystem.writeAtomically(
            path = ProfilePaths.deviceProfilePathForProfile(profilePath),
            data = codec.encodeDeviceWorkspace(state).encodeToByteArray(),
        )
    }

    internal suspend fun currentDeviceAppState(now: String): DeviceAppState =
        deviceAppStateRepository?.ensureDeviceAppState(now) ?: DeviceAppState(updatedAt = now)

    /** Pushes the profile's device workspace settings into the profile's device settings template. */
    override suspend fun pushDeviceSettings(profilePath: String, now: String): Boolean {
        // Returns false without writing when the profile does not load, no workspace file exists,
        // or the workspace has no settings.
        val loaded = loadProfile(profilePath) as? SettingsLoadResult.Loaded ?: return false
        val devicePath = ProfilePaths.deviceProfilePathForProfile(profilePath)
        if (!fileSystem.exists(devicePath)) return false
        val deviceProfile = deviceWorkspaceWithSettings(profilePath, loaded.value, now)
        val deviceSettings = deviceProfile.settings ?: return false
        val pushId = DeviceSettingsTemplate.newPushId()
        // Window overrides the profile lacks are filled from the workspace before the new template
        // is attached.
        val profile = loaded.value
            .withMissingWindowOverridesFrom(deviceProfile)
            .copy(
                deviceSettingsTemplate = DeviceSettingsTemplate.from(
                    deviceWorkspace = deviceProfile,
                    settings = deviceSettings,
                    now = now,
                    pushId = pushId,
                ),
            )
        saveProfile(profilePath, profile, now)
        // The same push id goes into the template and into the workspace's lastAdoptedPushId,
        // recording that this workspace already holds that push; the workspace is also written as
        // schemaVersion 2.
        writeDeviceWorkspace(
            profilePath,
            deviceProfile.copy(schemaVersion = 2, lastAdoptedPushId = pushId, updatedAt = now),
        )
        return true
    }

    override suspend fun adoptDeviceSettingsTemplate(profilePath: String, now: String): Boolean {
        // Only the workspace is written; the profile file is left unchanged, and a profile with no
        // template returns false.
        val loaded = loadProfile(profilePath) as? SettingsLoadResult.Loaded ?: return false
        val template = loaded.value.deviceSettingsTemplate ?: return false
        val deviceProfile = deviceWorkspaceWithSettings(profilePath, loaded.value, now)
        // The workspace may not exist yet, in which case the helper supplies an initial one to
        // adopt into; profileRef is then set to this profile's path.
        val adopted = deviceProfile.adopting(
            template = template,
            profile = loaded.value,
            now = now,
        ).copy(
            profileRef = ProfilePaths.profileRefForPath(profilePath),
        )
        writeDeviceWorkspace(profilePath, adopted)
        return true
    }

    /** Loads this profile's device/editor workspace, capturing its settings if they are missing. */
    private suspend fun deviceWorkspaceWithSettings(
        profilePath: String,
        profile: Profile,
        now: String,
    ): DeviceWorkspace {
        val devicePath = ProfilePaths.deviceProfilePathForProfile(profilePath)
        val existing = if (fileSystem.exists(devicePath)) {
            // An undecodable workspace is treated like a missing one: a fresh initial workspace
            // replaces it and its text is not kept.
            when (
                val decoded = codec.decodeDeviceWorkspace(
                    fileSystem.read(devicePath).decodeToString(),
                    devicePath,
                )
            ) {
                is SettingsDecodeResult.Decoded -> decoded.value
                is SettingsDecodeResult.Invalid -> null
            }
        } else null
        val deviceFile = existing ?: initialDeviceWorkspace(
            profilePath = profilePath,
            profile = profile,
            now = now,
        )
        // Settings are captured from the profile prefs and current device app state only when
        // absent; nothing is written by this method.
        if (deviceFile.settings != null) return deviceFile
        val appState = currentDeviceAppState(now)
        return deviceFile.copy(
            settings = ProfileDeviceSettings.capture(profile.prefs, appState),
        )
    }

    private suspend fun rewriteDeviceProfileRef(path: String, profilePath: String, now: String) {
        if (!fileSystem.exists(path)) return
        // A workspace that does not decode is left as it is.
        val decoded = codec.decodeDeviceWorkspace(
            fileSystem.read(path).decodeToString(),
            path,
        ) as? SettingsDecodeResult.Decoded ?: return
        fileSystem.writeAtomically(
            path = path,
            data = codec.encodeDeviceWorkspace(
                decoded.value.copy(
                    profileRef = ProfilePaths.profileRefForPath(profilePath),
                    updatedAt = now,
                ),
            ).encodeToByteArray(),
        )
    }

    private suspend fun retargetActiveProfilePath(from: String, to: String, now: String) {
        val repository = deviceAppStateRepository ?: return
        val state = repository.ensureDeviceAppState(now)
        // Saves only when the active path equals from, so other profiles' activations stay put.
        if (state.activeProfilePath != from) return
        repository.saveDeviceAppState(
            state = state.copy(activeProfilePath = to),
            now = now,
        )
    }

    private suspend fun preserveBrokenFile(path: String, raw: String) {
        // Blank content is not kept; otherwise, for example, user/profiles/work.profile.json is
        // copied to user/profiles/work.profile.broken.json, replacing any earlier copy.
        if (raw.isBlank()) return
        val brokenPath = path.removeSuffix(".json") + ".broken.json"
        fileSystem.writeAtomically(brokenPath, raw.encodeToByteArray())
    }
}
