/*
 * Holds a remote file's id, path, modification time and byte size.
 */
package ua.fenvovan.mp.data.sync.googledrive

data class DriveRemoteFile(
    val id: String,
    val path: String,
    val modifiedAtMillis: Long,
    val sizeBytes: Long,
)
