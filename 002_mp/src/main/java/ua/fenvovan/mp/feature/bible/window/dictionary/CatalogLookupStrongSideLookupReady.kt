/*
 * Reports whether the lookup repository is usable, calling ensureBuilt only when isReady is false
 * and then returning whether that build succeeded.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository

internal class CatalogLookupStrongSideLookupReady(
    private val lookupRepository: DictionaryLookupRepository,
) {
    suspend operator fun invoke(): Boolean {
        if (lookupRepository.isReady()) {
            return true
        }
        return lookupRepository.ensureBuilt().isSuccess
    }
}
