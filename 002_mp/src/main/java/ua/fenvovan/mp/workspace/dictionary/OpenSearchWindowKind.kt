package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicResolver
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

/**
 * Resolves the window kind for [trimmedModule]: the module's own dictionary/lexicon kind when
 * its info is known, otherwise a heuristic on the [trimmedTopic] text.
 */
private suspend fun WorkspaceDictionaryLookupController.resolveOpenSearchWindowKind(
    trimmedModule: String,
    trimmedTopic: String,
): DictionaryWindowKind =
    dictionaryRepository.readModuleInfo(trimmedModule)?.type?.targetWindowKind()
        ?: DictionaryTopicResolver.heuristicWindowKind(trimmedTopic)
