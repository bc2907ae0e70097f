/*
 * Stages reported through ModuleDownloadProgress.stage by the install and uninstall progress
 * flows.
 */
package ua.fenvovan.mp.domain.module.download

enum class ModuleDownloadStage {
    RESOLVING,
    DOWNLOADING,
    UNZIPPING,
    INSTALLING,
    INSTALLED,
    STAGING,
    READY_FOR_RESTART,
    DELETING,
}
