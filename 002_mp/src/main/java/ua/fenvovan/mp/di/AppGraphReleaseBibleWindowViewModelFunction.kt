package ua.fenvovan.mp.di

/**
 * Adapts AppGraph.releaseBibleWindowViewModel to (String) -> Unit, passing the key through
 * unchanged.
 */
internal class AppGraphReleaseBibleWindowViewModelFunction(
    private val receiver: AppGraph,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.releaseBibleWindowViewModel(p1)
    }
}
