/*
 * Supplies BibleModuleSelectionViewModel instances as a function by calling
 * AppGraph.createBibleModuleSelectionViewModel each time invoke runs.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel

internal class AppGraphRemarksReviewBibleModuleSelectionViewModelFunction(
    private val receiver: AppGraph,
) : () -> BibleModuleSelectionViewModel {
    override fun invoke(): BibleModuleSelectionViewModel = receiver.createBibleModuleSelectionViewModel()
}
