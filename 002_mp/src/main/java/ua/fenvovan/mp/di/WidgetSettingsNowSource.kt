/*
 * Wraps graph.now() in a no-argument function, so each call reads the graph afresh.
 */
package ua.fenvovan.mp.di

private class WidgetSettingsNowSource(private val graph: AppGraph) : () -> String {
    override fun invoke(): String = graph.now()
}
