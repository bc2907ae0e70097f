/*
 * Path and size in bytes of one file.
 */
package ua.fenvovan.mp.common.port

data class FileMetadata(
    val path: String,
    val sizeBytes: Long,
)
