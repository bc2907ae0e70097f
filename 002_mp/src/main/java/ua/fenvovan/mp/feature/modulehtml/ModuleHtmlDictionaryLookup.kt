package ua.fenvovan.mp.feature.modulehtml

import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchTextNormalizer
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest

/**
 * The dictionary search for a word tapped in ancillary module HTML (dictionary, commentary or
 * note text): no Bible tap place, so the word is looked up as plain text.
 */
fun ancillaryModuleHtmlDictionaryLookupRequest(
    word: String,
    bibleLanguage: String,
    bibleHyperlinkLanguages: List<String>,
    dictionaryLanguages: List<String>,
    preferredDictionaryAbbreviation: String?,
    preferredStrongLexiconAbbreviation: String?,
): DictionaryLookupSearchRequest =
    DictionaryLookupSearchRequest(
        word = word,
        bibleLanguage = bibleLanguage,
        bibleHyperlinkLanguages = bibleHyperlinkLanguages,
        preferredDictionaryAbbreviation = preferredDictionaryAbbreviation,
        preferredStrongLexiconAbbreviation = preferredStrongLexiconAbbreviation,
        dictionaryLanguages = dictionaryLanguages,
    )

/** The tapped word without its accents, as dictionary topics are stored. */
fun stripDictionaryLookupAccents(word: String): String =
    BibleSearchTextNormalizer.removeAccents(word).orEmpty()
