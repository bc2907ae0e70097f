/*
 * Describes one remote OneDrive file: id, path, modification time, size.
 */
package ua.fenvovan.mp.data.sync.onedrive

data class OneDriveRemoteFile(
    val id: String,
    val path: String,
    val modifiedAtMillis: Long,
    val sizeBytes: Long,
)
