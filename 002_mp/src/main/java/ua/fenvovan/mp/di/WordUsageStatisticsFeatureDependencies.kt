/*
 * Carries a dispatcher provider, the Strong-number replacement factory and lexicon selector, text
 * sharing, and a view-model supplier for word usage statistics, all as one value.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProviderFactory
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.feature.bible.wordusage.WordUsageStatisticsViewModel

data class WordUsageStatisticsFeatureDependencies(
    val dispatcherProvider: DispatcherProvider,
    val strongNumberReplacementProviderFactory: StrongNumberReplacementProviderFactory,
    val strongReplacementLexiconSelector: StrongReplacementLexiconSelector,
    val textShare: TextShare,
    val viewModel: () -> WordUsageStatisticsViewModel,
)
