/*
 * Holds one remote Dropbox file's paths, modification time and size.
 */
package ua.fenvovan.mp.data.sync.dropbox

data class DropboxRemoteFile(
    val path: String,
    val absolutePath: String,
    val modifiedAtMillis: Long,
    val sizeBytes: Long,
)
