/*
 * Runs the dictionary search for a tapped word. The raw topic and the caller's language,
 * preference and tap settings go into one DictionaryLookupSearchRequest, and searchTopics' result
 * is returned as it is. It matches catalogLookupStrongSideRawLookupHits field for field, except
 * that the configured BibleWordAction decides whether Strong numbers are tried first.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction

internal suspend fun catalogLookupWordSideRawLookupHits(
    lookupRepository: DictionaryLookupRepository,
    bibleLanguages: List<String>,
    wordKey: BibleWordKey?,
    preferredDictionary: String,
    preferredLexicon: String,
    lookup: BibleWindowDictionaryCatalogLookup,
    allCandidates: List<InstalledDictionaryModule>,
    action: BibleWordAction,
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
                    // This mixes sources: the book number is read from the lookup's current
                    // reference when the call is made, and chapter and verse come from the word
                    // key. A null word key gives LookupBiblePlace.NONE.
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
                strongNumberFirst = action.isLookingUpStrongNumberFirst,
                repeatedTap = repeatedTap,
                activeDictionaryAbbreviations = activeAbbreviations,
                dictionaryLanguages = dictionaryLanguages,
            ),
        )
}
