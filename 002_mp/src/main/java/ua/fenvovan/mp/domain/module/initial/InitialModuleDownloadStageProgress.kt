/*
 * Pairs one download stage with whether it has finished.
 */
package ua.fenvovan.mp.domain.module.initial

data class InitialModuleDownloadStageProgress(
    val stage: InitialModuleDownloadStage,
    val completed: Boolean,
)
