/*
 * Suspending callable that forwards a change to the graph's installed-modules change handler.
 */
package ua.fenvovan.mp.di

class ModuleDownloadRepositoryChangeRef(
    private val graph: AppGraph,
) {
    suspend operator fun invoke() {
        graph.onInstalledModulesChanged()
    }
}
