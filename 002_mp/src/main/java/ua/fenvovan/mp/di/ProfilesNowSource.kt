/*
 * Exposes graph.now() as a no-argument function, asking the graph on every call.
 */
package ua.fenvovan.mp.di

private class ProfilesNowSource(private val graph: AppGraph) : () -> String {
    override fun invoke(): String = graph.now()
}
