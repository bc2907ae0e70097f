package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.module.registry.DownloadableModule

/**
 * Обёртка над [AppGraph.onModuleInstalled] для зависимостей
 * управления модулями.
 */
internal class ModuleManagementInstalledCallback(private val graph: AppGraph) {
    /**
     * Delegates directly; suspends until onModuleInstalled returns and passes its errors through.
     */
    suspend operator fun invoke(module: DownloadableModule): Unit = graph.onInstalledModulesChanged()
}
