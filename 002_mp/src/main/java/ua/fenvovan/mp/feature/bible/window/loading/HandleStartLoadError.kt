/*
 * Turns a failed start of a chapter load into an error state on the loader's state flow, and acts
 * only when the failure belongs to the current load generation. It tells apart three cases: a book
 * missing from the module, a module that is unavailable, and an unavailable module while sync is
 * running. In the last case it keeps loading shown and hands the load event to the module session
 * to retry after the cloud restore.
 */
package ua.fenvovan.mp.feature.bible.window.loading

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.bible.BibleBookNotInModuleException
import ua.fenvovan.mp.domain.bible.BibleModuleNotAvailableException
import ua.fenvovan.mp.domain.sync.SyncStatus
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.window.BibleWindowError
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

internal suspend fun handleStartLoadError(
    generation: Int,
    loader: BibleWindowContentLoader,
    loadEvent: BibleWindowUiEvent.Load,
    bookAbbreviationByNumber: Map<Int, String>,
    throwable: Throwable,
) {
    // Errors of a superseded load are ignored.
    val notInModule = generation == loader.loadGeneration
    if (notInModule) {
        val bookNotInModule = throwable as? BibleBookNotInModuleException
        // The module abbreviation comes from whichever exception carries one, falling back to the
        // abbreviation the load event requested.
        val moduleAbbreviation = bookNotInModule?.moduleAbbreviation
            ?: (throwable as? BibleModuleNotAvailableException)?.moduleAbbreviation
            ?: loadEvent.moduleAbbreviation
        if (bookNotInModule == null) {
            loader.logger.log("Bible module $moduleAbbreviation is not available. ${throwable.message.orEmpty()}")
        } else {
            loader.logger.log("Bible module $moduleAbbreviation has no book ${bookNotInModule.bookNumber}.")
        }
        // A missing book never counts as awaiting restore, even during sync; the sync status is
        // read once, from the first value the flow emits.
        val isInitialSync = bookNotInModule == null && loader.syncStatus.first() is SyncStatus.Syncing
        // All chapter data is cleared, so nothing from the previous book or module stays beside
        // the error.
        loader.stateFlow.update {
            it.copy(
                loading = isInitialSync,
                cachedChapterNumbers = emptySet(),
                chapterContents = emptyList(),
                chapterMarkup = emptyMap(),
                bookAnnotations = AnnotationsInBibleTextBook.EMPTY,
                chapterCrossReferences = emptyMap(),
                error = when {
                    isInitialSync -> {
                        BibleWindowError.AwaitingCloudModuleRestore(moduleAbbreviation = moduleAbbreviation)
                    }
                    bookNotInModule != null -> {
                        // A blank or absent name falls back to the number as text, e.g. book 40
                        // with no entry shows "40".
                        BibleWindowError.SelectedBibleBookNotInModule(
                            moduleAbbreviation = moduleAbbreviation,
                            bookName = bookAbbreviationByNumber[bookNotInModule.bookNumber]
                                ?.takeUnless(String::isBlank)
                                ?: bookNotInModule.bookNumber.toString(),
                        )
                    }
                    else -> BibleWindowError.SelectedBibleModuleNotAvailable(moduleAbbreviation)
                },
            )
        }
        // The state is updated first, so the awaiting-restore error is already in place when the
        // retry is requested.
        if (isInitialSync) loader.moduleSession.awaitCloudModuleRestoreThenRetry(loadEvent)
    }
}
