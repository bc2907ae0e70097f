/*
 * Applies one page of search results on the main dispatcher, storing the resume point and
 * regrouping all hits gathered so far into state.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun applySearchPage(
    model: DictionaryTopicLookupViewModel,
    batchHits: List<DictionaryTopicLookupHit>,
    nextResume: DictionaryTopicLookupResume?,
) {
    withContext(model.dispatcherProvider.main) {
        model.resume = nextResume
        model.canContinue = nextResume != null
        // An empty batch still updates resume and canContinue; a null resume sets canContinue to
        // false.
        if (batchHits.isNotEmpty()) {
            model.flatHits += batchHits
            model.stateFlow.update { current ->
                current.copy(groups = groupDictionaryTopicLookupHits(model.flatHits))
            }
        }
    }
}
