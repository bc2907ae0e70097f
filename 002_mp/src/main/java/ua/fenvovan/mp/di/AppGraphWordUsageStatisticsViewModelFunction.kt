/*
 * Function form of AppGraph.wordUsageStatisticsViewModel: invoking it calls that method and
 * returns its WordUsageStatisticsViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.wordusage.WordUsageStatisticsViewModel

internal class AppGraphWordUsageStatisticsViewModelFunction(
    private val receiver: AppGraph,
) : () -> WordUsageStatisticsViewModel {
    override fun invoke(): WordUsageStatisticsViewModel = receiver.wordUsageStatisticsViewModel()
}
