/*
 * Wraps an AppGraph as a zero-argument function that yields a BiblePositionSelectionViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionViewModel

/**
 * Same target as AppGraphAnnotationsBiblePositionSelectionViewModelFunction; both call biblePositionSelectionViewModel.
 */
internal class AppGraphAnnotationsForVerseBiblePositionSelectionViewModelFunction(
    private val receiver: AppGraph,
) : () -> BiblePositionSelectionViewModel {
    /**
     * Nothing is cached here, so any reuse of instances is decided by AppGraph.
     */
    override fun invoke(): BiblePositionSelectionViewModel = receiver.biblePositionSelectionViewModel()
}
