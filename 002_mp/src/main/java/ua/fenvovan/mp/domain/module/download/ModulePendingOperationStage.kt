/*
 * Tells whether a pending operation being applied installs or deletes a module.
 */
package ua.fenvovan.mp.domain.module.download

enum class ModulePendingOperationStage {
    INSTALLING,
    DELETING,
}
