/*
 * One item of the applyPendingOperations flow, naming the stage and the module's abbreviation.
 */
package ua.fenvovan.mp.domain.module.download

data class ModulePendingOperationProgress(
    val stage: ModulePendingOperationStage,
    val abbreviation: String,
)
