/*
 * Adapts an AppGraph into a plain function from window id to dictionary view model, so consumers
 * hold no reference to the graph itself.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowViewModel

/**
 * Function form of [AppGraph.dictionaryWindowViewModelFor], handed where a
 * `(String) -> DictionaryWindowViewModel` is expected.
 */
internal class AppGraphDictionaryWindowViewModelFunction(
    private val appGraph: AppGraph,
) : (String) -> DictionaryWindowViewModel {
    /**
     * Each call forwards the window id unchanged to the graph and adds no caching of its own.
     */
    override fun invoke(windowId: String): DictionaryWindowViewModel =
        appGraph.dictionaryWindowViewModelFor(windowId)
}
