/*
 * Holds one pending module operation as a kotlinx-serializable value, including its path lists and
 * staged files.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then come out empty.
 */
@Serializable
data class PendingModuleOperationManifest(
    val id: String,
    val operation: String,
    val abbreviation: String,
    val kind: String,
    val updateDate: String = "",
    val appPaths: List<String> = emptyList(),
    val cachePaths: List<String> = emptyList(),
    val stagedFiles: List<PendingModuleOperationFile> = emptyList(),
)
