package ua.fenvovan.mp.domain.module.download

/**
 * One progress report; optional fields stay null when a stage does not supply them.
 */
data class ModuleDownloadProgress(
    val stage: ModuleDownloadStage,
    val detail: String? = null,
    val fraction: Float? = null,
    /** The module's installed size in bytes, when known. */
    val installedSizeBytes: Long? = null,
    /** The install or delete operation that a finished stage belongs to. */
    val operationId: String? = null,
)
