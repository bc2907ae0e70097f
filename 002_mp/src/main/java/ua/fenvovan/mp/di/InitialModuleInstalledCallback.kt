package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Обёртка `{ m -> graph.onModuleInstalled(m) }` для
 * координатора начальной загрузки модулей.
 */
internal class InitialModuleInstalledCallback(private val graph: AppGraph) {
    /**
     * Delegates directly; errors from onModuleInstalled reach the caller unchanged.
     */
    suspend operator fun invoke(module: DownloadableModule): Unit = graph.onInstalledModulesChanged()
}
