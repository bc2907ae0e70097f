/*
 * Asks the sync repository to apply pending work, discarding any failure.
 */
package ua.fenvovan.mp.di

public class AppGraphTryApplyPending(
    private val graph: AppGraph,
) {
    public suspend fun run() {
        runCatching { graph.syncRepository.tryApplyPending() }
    }
}
