/*
 * Collects all exact topic matches across the given candidate modules by delegating to
 * DictionaryTopicResolver, with entries loaded through the repository.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolveContext
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolver
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule

/**
 * Behaves like exactHits with collectAllExact set to true, because maxHits is fixed at
 * Int.MAX_VALUE and no single-hit cap applies.
 */
internal suspend fun loadExactHits(
    trimmedTopic: String,
    resolveContext: DictionaryTopicResolveContext,
    exactCandidates: List<InstalledDictionaryModule>,
    repository: DictionaryRepository,
): List<DictionaryTopicHit> = DictionaryTopicResolver.listExactTopicHits(
    topic = trimmedTopic,
    context = resolveContext,
    candidates = exactCandidates,
    loadEntry = repository::loadEntry,
    maxHits = Int.MAX_VALUE,
)
