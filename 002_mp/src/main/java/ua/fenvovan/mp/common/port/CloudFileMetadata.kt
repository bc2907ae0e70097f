/*
 * Carries a cloud file's path, its modification time in milliseconds and its size in bytes.
 */
package ua.fenvovan.mp.common.port

data class CloudFileMetadata(
    val path: String,
    val modifiedAtMillis: Long,
    val sizeBytes: Long,
)
