package ua.fenvovan.mp.data.sync.icloud

/**
 * iCloud container and documents root used by the iCloud sync code.
 *
 * The container identifier has to match the one declared by the iOS app.
 */
object ICloudPlatformConfig {
    /** iCloud container ID. */
    const val CONTAINER_IDENTIFIER = "iCloud.ua.fenvovan.mp.ios"

    /** Root subfolder under the iCloud ubiquity container. */
    const val DOCUMENTS_FOLDER = "Documents"
}
