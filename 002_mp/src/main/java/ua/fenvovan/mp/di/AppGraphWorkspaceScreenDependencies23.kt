package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionViewModel

/**
 * Same target as AppGraphWorkspaceScreenDependencies13; both call biblePositionSelectionViewModel.
 */
internal class AppGraphWorkspaceScreenDependencies23(
    private val receiver: AppGraph,
) : () -> BiblePositionSelectionViewModel {
    override fun invoke(): BiblePositionSelectionViewModel = receiver.biblePositionSelectionViewModel()
}
