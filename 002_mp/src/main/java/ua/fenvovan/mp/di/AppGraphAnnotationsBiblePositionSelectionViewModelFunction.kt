/*
 * Exposes AppGraph's biblePositionSelectionViewModel as a no-argument function; each invoke calls
 * it again and returns whatever it yields.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionViewModel

internal class AppGraphAnnotationsBiblePositionSelectionViewModelFunction(
    private val receiver: AppGraph,
) : () -> BiblePositionSelectionViewModel {
    override fun invoke(): BiblePositionSelectionViewModel = receiver.biblePositionSelectionViewModel()
}
