package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository

/** True when the lookup DB is ready; otherwise builds it and reports whether the build succeeded. */
internal suspend fun isLookupReady(lookupRepository: DictionaryLookupRepository): Boolean =
    lookupRepository.isReady() || lookupRepository.ensureBuilt().isSuccess
