/*
 * Lets callers turn a word into its dictionary window view model through a plain function, with
 * the graph doing the creation.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowViewModel

private class DictionaryWindowViewModelProvider(private val graph: AppGraph) : (String) -> DictionaryWindowViewModel {
    override fun invoke(word: String): DictionaryWindowViewModel = graph.dictionaryWindowViewModelFor(word)
}
