/*
 * Wraps an AppGraph as a zero-argument function that yields a VersesSharingViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel

/**
 * Same target as AppGraphBibleSearchVersesSharingViewModelFunction; both call createVersesSharingViewModel.
 */
internal class AppGraphWorkspaceVersesSharingViewModelFunction(
    private val receiver: AppGraph,
) : () -> VersesSharingViewModel {
    /**
     * Each call reaches AppGraph anew, so any reuse of instances is AppGraph's choice.
     */
    override fun invoke(): VersesSharingViewModel = receiver.createVersesSharingViewModel()
}
