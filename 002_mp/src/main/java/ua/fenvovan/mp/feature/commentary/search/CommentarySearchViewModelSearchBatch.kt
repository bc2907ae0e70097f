/*
 * Applies one streamed batch from the search runner on the main dispatcher, storing the next
 * resume point and appending any hits to the state's hit list.
 */
package ua.fenvovan.mp.feature.commentary.search

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun CommentarySearchViewModel.runSearchBatch(
    batchHits: List<CommentarySearchHit>,
    nextResume: CommentarySearchResume?,
) {
    withContext(dispatcherProvider.main) {
        resume = nextResume
        canContinue = nextResume != null
        if (batchHits.isNotEmpty()) {
            stateFlow.update { state ->
                state.copy(hits = state.hits + batchHits)
            }
        }
    }
}
