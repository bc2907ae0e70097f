/*
 * Searches dictionary topics for a word by packing it into one request with the Bible language,
 * hyperlink languages, dictionary languages and preferred modules, then handing that request to
 * the lookup repository.
 */
package ua.fenvovan.mp.workspace.dictionary

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.feature.modulehtml.ancillaryModuleHtmlDictionaryLookupRequest

/**
 * A blank preferred dictionary or lexicon is passed as null, so the request carries no preference
 * instead of an empty name.
 */
internal suspend fun WorkspaceDictionaryLookupController.moduleHtmlWordTopicResults(
    lookupRepository: DictionaryLookupRepository,
    word: String,
    lookupBibleLanguage: String,
    lookupHyperlinkLanguages: List<String>,
    dictionaryLanguages: List<String>,
    preferredDictionary: String,
    preferredLexicon: String,
): List<DictionaryLookupTopicResult> =
    lookupRepository.searchTopics(
        ancillaryModuleHtmlDictionaryLookupRequest(
            word,
            lookupBibleLanguage,
            lookupHyperlinkLanguages,
            dictionaryLanguages,
            preferredDictionary.ifBlank { null },
            preferredLexicon.ifBlank { null },
        ),
    )
