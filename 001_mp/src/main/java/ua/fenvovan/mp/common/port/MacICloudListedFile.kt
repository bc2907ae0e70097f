/*
 * One iCloud file entry, parsed from a tab-separated native line.
 */
package ua.fenvovan.mp.common.port

data class MacICloudListedFile(
    val relativePath: String,
    val modifiedAtMillis: Long,
    val sizeBytes: Long,
)
