/*
 * Runs a dictionary search for a tapped raw topic with Strong numbers always tried first. It packs
 * the caller's Bible, language, preference and tap settings into one DictionaryLookupSearchRequest
 * and returns the repository's searchTopics result without filtering it. The only shared state it
 * reads is the current reference in the lookup's state flow.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace

internal suspend fun catalogLookupStrongSideRawLookupHits(
    lookupRepository: DictionaryLookupRepository,
    bibleLanguages: List<String>,
    wordKey: BibleWordKey?,
    preferredDictionary: String,
    preferredLexicon: String,
    lookup: BibleWindowDictionaryCatalogLookup,
    allCandidates: List<InstalledDictionaryModule>,
    rawTopic: String,
    bibleHyperlinkLanguages: List<String>,
    bibleContainsAccents: Boolean,
    repeatedTap: Boolean,
    activeAbbreviations: Set<String>,
    dictionaryLanguages: List<String>,
): List<DictionaryLookupTopicResult> {
    return lookupRepository.searchTopics(
            DictionaryLookupSearchRequest(
                word = rawTopic,
                bibleLanguage = bibleLanguages.firstOrNull(),
                bibleHyperlinkLanguages = bibleHyperlinkLanguages,
                bibleContainsAccents = bibleContainsAccents,
                tapPlace = wordKey?.let {
                    // The book comes from the window's current reference at call time, while
                    // chapter and verse come from the tapped word key. With no word key the
                    // request carries LookupBiblePlace.NONE.
                    LookupBiblePlace(
                        bookNumber = lookup.stateFlow.value.currentReference.bookNumber,
                        chapterNumber = it.chapterNumber,
                        verseNumber = it.verseNumber,
                    )
                } ?: LookupBiblePlace.NONE,
                preferredDictionaryAbbreviation = preferredDictionary.takeIf(String::isNotBlank),
                preferredStrongLexiconAbbreviation = preferredLexicon.takeIf(String::isNotBlank),
                preferredDictionaryType = lookup.preferredDictionaryType(
                    allCandidates = allCandidates,
                    preferredAbbreviation = preferredDictionary,
                ),
                strongNumberFirst = true,
                repeatedTap = repeatedTap,
                activeDictionaryAbbreviations = activeAbbreviations,
                dictionaryLanguages = dictionaryLanguages,
            ),
        )
}
