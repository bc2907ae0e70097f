package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel

/**
 * Same target as AppGraphWorkspaceScreenDependencies11; both call
 * createBibleModuleSelectionViewModel.
 */
internal class AppGraphWorkspaceScreenDependencies17(
    private val receiver: AppGraph,
) : () -> BibleModuleSelectionViewModel {
    override fun invoke(): BibleModuleSelectionViewModel = receiver.createBibleModuleSelectionViewModel()
}
