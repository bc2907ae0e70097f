/*
 * Queries the structure repository for one book's chapter numbers in a given module. Cancellation
 * still propagates to the caller, and other failures are logged with the module abbreviation and
 * book number.
 */
package ua.fenvovan.mp.di

import kotlin.coroutines.cancellation.CancellationException

public class AppGraphEnsureBibleStructure(
    private val graph: AppGraph,
    private val moduleAbbreviation: String,
    private val bookNumber: Int,
) {
    public suspend fun ensure() {
        // Failures other than cancellation are logged here and never rethrown.
        runCatching {
            // The returned chapter list is discarded, so callers get no result and cannot tell
            // whether the query succeeded.
            graph.bibleModuleStructureRepository.listChapterNumbers(
                moduleAbbreviation = moduleAbbreviation,
                bookNumber = bookNumber,
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            graph.logger.log(
                "Failed to ensure Bible position structure for " +
                    "$moduleAbbreviation/$bookNumber: ${error.message.orEmpty()}",
            )
        }
    }
}
