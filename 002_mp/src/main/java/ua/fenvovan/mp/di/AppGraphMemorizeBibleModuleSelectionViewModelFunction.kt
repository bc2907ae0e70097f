/*
 * Wraps an AppGraph as a zero-argument function that yields a BibleModuleSelectionViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel

/**
 * Same target as AppGraphRemarksReviewBibleModuleSelectionViewModelFunction; both call
 * createBibleModuleSelectionViewModel.
 */
internal class AppGraphMemorizeBibleModuleSelectionViewModelFunction(
    private val receiver: AppGraph,
) : () -> BibleModuleSelectionViewModel {
    /**
     * Each call reaches AppGraph anew, so whether instances are shared is decided there.
     */
    override fun invoke(): BibleModuleSelectionViewModel = receiver.createBibleModuleSelectionViewModel()
}
