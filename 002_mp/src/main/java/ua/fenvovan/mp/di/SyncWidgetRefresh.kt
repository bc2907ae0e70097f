/*
 * Refreshes all widgets after a sync, and runCatching keeps any failure from reaching the caller.
 */
package ua.fenvovan.mp.di

suspend fun refreshWidgetsAfterSync(graph: AppGraph) {
    runCatching { graph.widgetRefresher.refreshAll() }
}
