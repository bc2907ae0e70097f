/*
 * Exposes graph.todayIso() as a no-argument function, asking the graph on every call.
 */
package ua.fenvovan.mp.di

private class WorkspaceTodayIsoSource(private val graph: AppGraph) : () -> String {
    override fun invoke(): String = graph.todayIso()
}
