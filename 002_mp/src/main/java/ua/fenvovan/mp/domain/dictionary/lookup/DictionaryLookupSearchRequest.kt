/*
 * Holds the inputs for one dictionary lookup: the word, Bible language and place, preferred
 * dictionaries and filters. Only word and bibleLanguage must be passed; every other field has a
 * default.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryType

/**
 * As a data class, requests compare by value, and variants can be made with copy.
 */
data class DictionaryLookupSearchRequest(
    val word: String,
    val bibleLanguage: String?,
    val bibleHyperlinkLanguages: List<String> = emptyList(),
    val bibleContainsAccents: Boolean = false,
    val tapPlace: LookupBiblePlace = LookupBiblePlace.NONE,
    val preferredDictionaryAbbreviation: String? = null,
    val preferredStrongLexiconAbbreviation: String? = null,
    val preferredDictionaryType: DictionaryType? = null,
    val strongNumberFirst: Boolean = false,
    val repeatedTap: Boolean = false,
    val allowOtherModules: Boolean = true,
    val activeDictionaryAbbreviations: Set<String> = emptySet(),
    val dictionaryLanguages: List<String> = emptyList(),
)
