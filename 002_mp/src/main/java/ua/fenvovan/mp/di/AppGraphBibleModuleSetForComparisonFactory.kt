/*
 * Adapts AppGraph to a no-argument function; each invoke delegates to the graph's method that
 * creates the module-set comparison view model.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonViewModel

public class AppGraphBibleModuleSetForComparisonFactory(
    private val receiver: AppGraph,
) : () -> BibleModuleSetForComparisonViewModel {
    override fun invoke(): BibleModuleSetForComparisonViewModel =
        receiver.createBibleModuleSetForComparisonViewModel()
}
