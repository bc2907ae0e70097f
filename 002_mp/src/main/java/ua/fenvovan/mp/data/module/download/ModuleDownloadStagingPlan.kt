/*
 * Ties an operation id and its manifest path to the files staged for it.
 */
package ua.fenvovan.mp.data.module.download

data class ModuleDownloadStagingPlan(
    val operationId: String,
    val manifestPath: String,
    val stagedFiles: List<ModuleDownloadStagedFile>,
)
