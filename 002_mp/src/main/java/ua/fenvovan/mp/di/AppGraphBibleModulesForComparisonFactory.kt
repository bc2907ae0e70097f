/*
 * Adapts AppGraph to a no-argument function; each invoke delegates to the graph's method that
 * creates the modules-for-comparison view model.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.comparison.BibleModulesForComparisonViewModel

public class AppGraphBibleModulesForComparisonFactory(
    private val receiver: AppGraph,
) : () -> BibleModulesForComparisonViewModel {
    override fun invoke(): BibleModulesForComparisonViewModel =
        receiver.createBibleModulesForComparisonViewModel()
}
