/*
 * Pairs a DispatcherProvider with a zero-argument factory that yields RandomVerseViewModel
 * instances.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.feature.bible.randomverse.RandomVerseViewModel

data class RandomVerseFeatureDependencies(
    val dispatcherProvider: DispatcherProvider,
    val viewModel: () -> RandomVerseViewModel,
)
