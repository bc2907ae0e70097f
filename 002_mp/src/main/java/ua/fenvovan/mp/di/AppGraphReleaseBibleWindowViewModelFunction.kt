/*
 * Passes a window id to AppGraph.releaseBibleWindowViewModel and returns nothing to the caller.
 */
package ua.fenvovan.mp.di

internal class AppGraphReleaseBibleWindowViewModelFunction(
    private val receiver: AppGraph,
) : (String) -> Unit {
    override fun invoke(windowId: String) {
        receiver.releaseBibleWindowViewModel(windowId)
    }
}
