/*
 * A no-argument function backed by AppGraph; each call produces the result of
 * createRandomVerseViewModel on that graph.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.randomverse.RandomVerseViewModel

internal class AppGraphRandomVerseViewModelFunction(
    private val receiver: AppGraph,
) : () -> RandomVerseViewModel {
    override fun invoke(): RandomVerseViewModel = receiver.createRandomVerseViewModel()
}
