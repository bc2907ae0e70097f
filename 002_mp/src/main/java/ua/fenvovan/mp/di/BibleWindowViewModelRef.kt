/*
 * Lets callers get a window's BibleWindowViewModel by invoking this object with the window id,
 * delegating each call to the graph.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel

/** [AppGraph.bibleWindowViewModelFor] captures [AppGraph]. */
class BibleWindowViewModelRef(
    private val graph: AppGraph,
) {
    operator fun invoke(windowId: String): BibleWindowViewModel = graph.bibleWindowViewModelFor(windowId)
}
