/*
 * Function object over AppGraph; invoking it returns the result of createVersesSharingViewModel,
 * and this class does no caching of its own.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.feature.bible.sharing.VersesSharingViewModel

internal class AppGraphBibleSearchVersesSharingViewModelFunction(
    private val receiver: AppGraph,
) : () -> VersesSharingViewModel {
    override fun invoke(): VersesSharingViewModel = receiver.createVersesSharingViewModel()
}
