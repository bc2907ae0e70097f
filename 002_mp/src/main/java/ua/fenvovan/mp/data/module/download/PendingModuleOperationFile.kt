/*
 * Serializable source, staging and target path of one file in a pending install manifest.
 */
package ua.fenvovan.mp.data.module.download

import kotlinx.serialization.Serializable

@Serializable
data class PendingModuleOperationFile(
    val sourcePath: String,
    val stagingPath: String,
    val targetPath: String,
)
