/*
 * Looks up dictionary entries whose topic exactly matches the trimmed word by handing the
 * candidate modules to DictionaryTopicResolver, with each entry fetched through the repository's
 * loadEntry.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolveContext
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolver
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule

/**
 * When collectAllExact is false, maxHits is 1, so at most one exact hit is requested; when true,
 * Int.MAX_VALUE removes that cap and every matching candidate can contribute a hit.
 */
internal suspend fun exactHits(
    trimmedTopic: String,
    resolveContext: DictionaryTopicResolveContext,
    exactCandidates: List<InstalledDictionaryModule>,
    repository: DictionaryRepository,
    collectAllExact: Boolean,
): List<DictionaryTopicHit> = DictionaryTopicResolver.listExactTopicHits(
    topic = trimmedTopic,
    context = resolveContext,
    candidates = exactCandidates,
    loadEntry = repository::loadEntry,
    maxHits = if (collectAllExact) Int.MAX_VALUE else 1,
)
