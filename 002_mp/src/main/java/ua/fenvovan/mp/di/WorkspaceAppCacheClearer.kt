/*
 * Exposes the graph's suspending clearAppCache() as a suspend function that takes no arguments.
 */
package ua.fenvovan.mp.di

private class WorkspaceAppCacheClearer(private val graph: AppGraph) : suspend () -> Unit {
    override suspend fun invoke() {
        graph.clearAppCache()
    }
}
