/*
 * Declares a suspending check for local Bible modules and an initial download that reports
 * progress through a callback.
 */
package ua.fenvovan.mp.domain.module.initial

interface InitialModuleDownloadCoordinator {
    suspend fun hasLocalBibleModules(): Boolean

    suspend fun downloadInitialModules(onProgress: (InitialModuleDownloadProgress) -> Unit): InitialModuleDownloadResult
}
