/*
 * Lets callers obtain a BibleSearchViewModel by invoking this function, which calls
 * AppGraph.bibleSearchViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.search.BibleSearchViewModel

internal class AppGraphBibleSearchViewModelFunction(
    private val receiver: AppGraph,
) : () -> BibleSearchViewModel {
    override fun invoke(): BibleSearchViewModel = receiver.bibleSearchViewModel()
}
