/*
 * Lists the exact hits for one raw topic across the given lexicon candidates, handing the matching
 * to DictionaryTopicResolver and the entry loading to the repository's loadEntry.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolveContext
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolver
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule

internal class CatalogLookupStrongSideExactHits(
    private val rawTopic: String,
    private val resolveContext: DictionaryTopicResolveContext,
    private val lexiconCandidates: List<InstalledDictionaryModule>,
    private val repository: DictionaryRepository,
) {
    /**
     * maxHits is Int.MAX_VALUE rather than a small limit, and unlike the catalog lookups here no
     * runCatching wraps this call, so any resolver or loadEntry failure reaches the caller.
     */
    suspend operator fun invoke(): List<DictionaryTopicHit> =
        DictionaryTopicResolver.listExactTopicHits(
            topic = rawTopic,
            context = resolveContext,
            candidates = lexiconCandidates,
            loadEntry = repository::loadEntry,
            maxHits = Int.MAX_VALUE,
        )
}
