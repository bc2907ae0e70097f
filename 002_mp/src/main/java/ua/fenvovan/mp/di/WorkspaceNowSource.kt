/*
 * Exposes graph.now() as a () -> String, so no value is cached between calls.
 */
package ua.fenvovan.mp.di

private class WorkspaceNowSource(private val graph: AppGraph) : () -> String {
    override fun invoke(): String = graph.now()
}
