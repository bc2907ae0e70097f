/*
 * Holds the device profile kind tag, schema version and directory, from which the default profile
 * path is built.
 */
package ua.fenvovan.mp.domain.storage

object DeviceProfileSchema {
    const val KIND = "fenvovan.profile.device"
    const val SCHEMA_VERSION = 2
    const val DEVICE_PROFILE_DIRECTORY = "device/profiles"
    const val DEFAULT_DEVICE_PROFILE_PATH = "$DEVICE_PROFILE_DIRECTORY/default.profile.device.json"
}
