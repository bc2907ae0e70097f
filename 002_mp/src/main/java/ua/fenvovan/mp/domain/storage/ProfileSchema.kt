/*
 * Holds the profile document kind tag, its schema version, the default profile path and the
 * snapshot folder.
 */
package ua.fenvovan.mp.domain.storage

object ProfileSchema {
    const val KIND = "fenvovan.profile"
    const val SCHEMA_VERSION = 2
    const val DEFAULT_PROFILE_PATH = "user/profiles/default.profile.json"
    const val SNAPSHOT_DIRECTORY = "user/profile-snapshots"
}
