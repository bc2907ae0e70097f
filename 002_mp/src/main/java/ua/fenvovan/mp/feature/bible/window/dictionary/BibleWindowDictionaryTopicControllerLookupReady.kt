/*
 * Reports whether the lookup repository is usable: true when it is already ready, otherwise
 * whether ensureBuilt succeeded.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository

internal suspend fun loadLookupReady(
    lookupRepository: DictionaryLookupRepository,
): Boolean = when {
    lookupRepository.isReady() -> true
    else -> lookupRepository.ensureBuilt().isSuccess
}
