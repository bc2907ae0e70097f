/*
 * Declares the suspend-based contract for managing profiles addressed by string paths: ensuring a
 * default profile, loading, saving, listing, creating, copying, renaming, deleting, importing and
 * snapshotting them. Mutating calls take a caller-supplied `now` string instead of reading a
 * clock, so the caller chooses that value. Only the two device-settings methods have default
 * bodies.
 */
package ua.fenvovan.mp.domain.profile.persistence

import ua.fenvovan.mp.domain.profile.Profile

interface ProfileRepository {
    suspend fun ensureDefaultProfile(now: String): Profile

    /**
     * Unlike saveProfile, which returns a plain Profile, loading wraps its result in
     * SettingsLoadResult.
     */
    suspend fun loadProfile(path: String): SettingsLoadResult<Profile>

    suspend fun saveProfile(
        path: String,
        profile: Profile,
        now: String,
    ): Profile

    suspend fun listProfiles(): List<ProfileCatalogEntry>

    suspend fun createProfile(
        name: String,
        now: String,
    ): String

    suspend fun copyProfile(
        sourcePath: String,
        newName: String,
        now: String,
    ): String

    suspend fun renameProfile(
        sourcePath: String,
        newName: String,
        now: String,
    ): String

    suspend fun deleteProfile(
        path: String,
        now: String,
    )

    /**
     * A null result is allowed, so callers must handle the absent case.
     */
    suspend fun readProfileBytes(path: String): ByteArray?

    suspend fun saveSnapshot(
        profilePath: String,
        now: String,
    ): String

    suspend fun listSnapshots(
        profilePath: String,
    ): List<ProfileSnapshotEntry>

    suspend fun restoreSnapshot(
        snapshotPath: String,
        targetProfilePath: String,
        now: String,
    )

    suspend fun deleteSnapshot(
        snapshotPath: String,
    )

    /**
     * Callers must name replaceExisting to pass true; when it is omitted, false is passed.
     */
    suspend fun importProfile(
        fileName: String,
        bytes: ByteArray,
        now: String,
        replaceExisting: Boolean = false,
    ): String

    /**
     * Pushes the current device settings for [profilePath].
     * The default implementation does nothing and returns false.
     */
    suspend fun pushDeviceSettings(
        profilePath: String,
        now: String,
    ): Boolean = false

    /**
     * Adopts the device settings template into [profilePath].
     * The default implementation does nothing and returns false.
     */
    suspend fun adoptDeviceSettingsTemplate(
        profilePath: String,
        now: String,
    ): Boolean = false
}
