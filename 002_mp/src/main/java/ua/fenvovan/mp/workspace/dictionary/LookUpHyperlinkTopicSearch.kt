package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes

/**
 * Searches the lookup DB for an in-HTML hyperlink [topic]. Scopes to [sourceModuleAbbreviation]'s
 * matching kind so a shared topic resolves to the module that authored the link; if that module has
 * no match but exactly one match exists elsewhere, that is used (a unique topic is
 * unambiguous). Returns null when nothing matches. Search failures are logged and swallowed.
 */
internal suspend fun WorkspaceDictionaryLookupController.searchHyperlinkTopic(
    sourceModuleAbbreviation: String,
    topic: String,
    lookupRepository: DictionaryLookupRepository,
): DictionaryLookupTopicResult? {
    // An empty abbreviation skips the module read, leaving kind and languages unset.
    val sourceInfo = if (sourceModuleAbbreviation.isNotEmpty()) {
        dictionaryRepository.readModuleInfo(sourceModuleAbbreviation)
    } else {
        null
    }
    // Only a DICTIONARY or LEXICON kind fills the matching filter; any other kind sets neither.
    val sourceKind = sourceInfo?.type?.targetWindowKind()
    val languages = sourceInfo?.language
        ?.let(::moduleLanguageCodes)
        .orEmpty()
    // A failed search becomes an empty list, so the function returns null.
    val topics = runCatching {
        lookupRepository.searchTopics(
            DictionaryLookupSearchRequest(
                word = topic,
                bibleLanguage = languages.firstOrNull(),
                bibleHyperlinkLanguages = languages,
                preferredDictionaryAbbreviation = sourceModuleAbbreviation.takeIf { sourceKind == DictionaryWindowKind.DICTIONARY },
                preferredStrongLexiconAbbreviation = sourceModuleAbbreviation.takeIf { sourceKind == DictionaryWindowKind.LEXICON },
            ),
        )
    }.onFailure { throwable ->
        logger.log("Dictionary hyperlink lookup failed: $topic — ${throwable.message.orEmpty()}")
    }.getOrDefault(emptyList())
    // The authoring module's match wins; else singleOrNull gives null for zero or several matches,
    // never guessing among them.
    return topics.firstOrNull { it.moduleAbbreviation == sourceModuleAbbreviation }
        ?: topics.singleOrNull()
}
