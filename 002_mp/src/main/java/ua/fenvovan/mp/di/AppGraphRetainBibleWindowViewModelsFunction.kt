/*
 * Forwards a set of window ids to AppGraph.retainBibleWindowViewModels and returns nothing.
 */
package ua.fenvovan.mp.di

internal class AppGraphRetainBibleWindowViewModelsFunction(
    private val receiver: AppGraph,
) : (Set<String>) -> Unit {
    override fun invoke(windowIds: Set<String>) {
        receiver.retainBibleWindowViewModels(windowIds)
    }
}
