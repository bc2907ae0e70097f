/*
 * Immutable value pairing an entry name with a source path; equality compares both strings.
 */
package ua.fenvovan.mp.common.port

data class ZipArchiveEntry(
    val entryName: String,
    val sourcePath: String,
)
