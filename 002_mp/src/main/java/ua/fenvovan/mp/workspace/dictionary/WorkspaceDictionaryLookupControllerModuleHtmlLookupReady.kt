/*
 * Tells whether the lookup repository can be searched, building it on demand when it is not ready.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository

internal suspend fun WorkspaceDictionaryLookupController.moduleHtmlLookupReady(
    lookupRepository: DictionaryLookupRepository,
): Boolean =
    if (lookupRepository.isReady()) {
        true
    } else {
        // Only a successful build counts, so a failed build result gives false.
        lookupRepository.ensureBuilt().isSuccess
    }
