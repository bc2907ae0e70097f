/*
 * Callable that returns the string from the graph's now() on every invocation.
 */
package ua.fenvovan.mp.di

class NowRef(
    private val graph: AppGraph,
) {
    operator fun invoke(): String = graph.now()
}
