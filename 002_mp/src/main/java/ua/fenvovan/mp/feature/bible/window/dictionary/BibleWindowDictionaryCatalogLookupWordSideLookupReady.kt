/*
 * Reports whether the lookup repository can serve searches, and builds it on demand when it is not
 * ready yet; a failed build yields false.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository

internal suspend fun catalogLookupWordSideLookupReady(
    lookupRepository: DictionaryLookupRepository,
): Boolean {
    if (lookupRepository.isReady()) {
        return true
    }
    return lookupRepository.ensureBuilt().isSuccess
}
