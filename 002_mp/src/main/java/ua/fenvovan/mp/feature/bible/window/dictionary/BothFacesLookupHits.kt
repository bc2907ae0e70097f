/*
 * Runs a verse-narrowed candidate search for one form of a topic, reusing an existing search
 * request.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult

internal suspend fun bothFacesLookupHits(
    lookupRepository: DictionaryLookupRepository,
    searchRequest: DictionaryLookupSearchRequest,
    faceTopic: String,
): List<DictionaryLookupTopicResult> =
    lookupRepository.searchVerseNarrowedCandidates(
        searchRequest.copy(word = faceTopic),
    )
