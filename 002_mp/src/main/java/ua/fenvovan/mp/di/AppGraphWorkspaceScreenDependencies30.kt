package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel

/**
 * Same target as AppGraphWorkspaceScreenDependencies26; both call createVersesSharingViewModel.
 */
internal class AppGraphWorkspaceScreenDependencies30(
    private val receiver: AppGraph,
) : () -> VersesSharingViewModel {
    override fun invoke(): VersesSharingViewModel = receiver.createVersesSharingViewModel()
}
