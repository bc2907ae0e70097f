/*
 * Runs leftover cleanup by delegating to the applier's deleteKnownClassicLeftoversUnderModules.
 */
package ua.fenvovan.mp.data.module.download

internal suspend fun DefaultModulePendingOperationApplier.runClassicLeftoverCleanup() {
    deleteKnownClassicLeftoversUnderModules()
}
