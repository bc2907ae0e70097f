/*
 * Callable that returns the string from the graph's todayIso() on each invocation.
 */
package ua.fenvovan.mp.di

class TodayIsoRef(
    private val graph: AppGraph,
) {
    operator fun invoke(): String = graph.todayIso()
}
