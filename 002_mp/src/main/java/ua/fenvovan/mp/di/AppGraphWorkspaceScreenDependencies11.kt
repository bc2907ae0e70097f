package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.selection.BibleModuleSelectionViewModel

/**
 * Each invoke calls AppGraph again; this class keeps no result.
 */
internal class AppGraphWorkspaceScreenDependencies11(
    private val receiver: AppGraph,
) : () -> BibleModuleSelectionViewModel {
    override fun invoke(): BibleModuleSelectionViewModel = receiver.createBibleModuleSelectionViewModel()
}
