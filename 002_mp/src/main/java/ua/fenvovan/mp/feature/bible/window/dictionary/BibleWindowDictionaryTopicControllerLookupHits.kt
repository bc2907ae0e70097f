/*
 * Builds one DictionaryLookupSearchRequest from the tapped word, the window's language lists and
 * the user's preferred dictionary and lexicon, then returns the topic results that the lookup
 * repository finds for it. The controller is used only through its catalogLookup, which derives
 * the preferred dictionary type from the installed candidates.
 */
package ua.fenvovan.mp.feature.bible.window.dictionary

import ua.fenvovan.mp.domain.dictionary.InstalledDictionaryModule
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupSearchRequest
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction

/**
 * Only the first Bible language is sent, and it is null when the list is empty. Hyperlink and
 * balloon languages are joined with the hyperlink ones first, and duplicates are kept. A blank
 * preferred dictionary or lexicon, for example "  ", is sent as null, meaning no preference.
 */
internal suspend fun lookupHits(
    lookupRepository: DictionaryLookupRepository,
    bibleLanguages: List<String>,
    bibleHyperlinkLanguages: List<String>,
    balloonLanguages: List<String>,
    preferredDictionary: String,
    preferredLexicon: String,
    controller: BibleWindowDictionaryTopicController,
    allCandidates: List<InstalledDictionaryModule>,
    action: BibleWordAction,
    trimmedTopic: String,
    bibleContainsAccents: Boolean,
    tapPlace: LookupBiblePlace,
    repeatedTap: Boolean,
    activeAbbreviations: Set<String>,
    lookupLanguages: List<String>,
): List<DictionaryLookupTopicResult> = lookupRepository.searchTopics(
    DictionaryLookupSearchRequest(
        word = trimmedTopic,
        bibleLanguage = bibleLanguages.firstOrNull(),
        bibleHyperlinkLanguages = bibleHyperlinkLanguages + balloonLanguages,
        bibleContainsAccents = bibleContainsAccents,
        tapPlace = tapPlace,
        preferredDictionaryAbbreviation = preferredDictionary.takeIf { it.isNotBlank() },
        preferredStrongLexiconAbbreviation = preferredLexicon.takeIf { it.isNotBlank() },
        preferredDictionaryType = with(controller.catalogLookup) {
            // preferredDictionaryType is called inside catalogLookup's scope, and it receives the
            // raw preferredDictionary even when that value is blank.
            preferredDictionaryType(allCandidates, preferredDictionary)
        },
        strongNumberFirst = action.isLookingUpStrongNumberFirst,
        repeatedTap = repeatedTap,
        activeDictionaryAbbreviations = activeAbbreviations,
        dictionaryLanguages = lookupLanguages,
    ),
)
