package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.module.ModuleKind

/**
 * Обёртка над [AppGraph.onModuleDeleted]. Аналог
 * [ModuleManagementInstalledCallback] для delete-callback'а —
 * заменяет lambda `{ kind, name -> graph.onModuleDeleted(…) }`.
 */
internal class ModuleDeletedCallback(private val graph: AppGraph) {
    /**
     * Unlike the install callbacks this is not suspend, so it runs synchronously.
     */
    operator fun invoke(kind: ModuleKind, name: String): Unit = graph.onModuleDeleted(kind, name)
}
