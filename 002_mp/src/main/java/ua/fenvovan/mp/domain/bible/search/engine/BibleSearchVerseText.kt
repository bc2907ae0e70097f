/*
 * Prepares one verse for the two search paths. Matching keeps the useful markup and normalizes it
 * through BibleSearchMatcher.standardForm, while the words index delegates to
 * BibleSearchTextNormalizer.
 */
package ua.fenvovan.mp.domain.bible.search.engine

import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers

object BibleSearchVerseText {

    fun prepareForMatching(
        verseText: String,
        isDistinguishingQuoteAndDashTypes: Boolean,
        matchAccents: Boolean
    ): String {
        // Strong numbers, morphology, words of Jesus and inserted words are kept for matching.
        val withUsefulMarkup = BibleVerseSpecialMarkers.removeSpecialMarkers(
            verseText,
            isKeepingStrongNumbers = true,
            isKeepingMorphology = true,
            isForcingSpaceAfterStrongNumber = false,
            isKeepingWordsOfJesus = true,
            isKeepingInsertedWords = true
        )
        // Passes true as the second argument; the quote and accent flags go straight through.
        return BibleSearchMatcher.standardForm(withUsefulMarkup, true, isDistinguishingQuoteAndDashTypes, matchAccents)
    }

    /**
     * Only Strong numbers survive; the flag controls the forced space after each number.
     */
    fun prepareForWordsIndex(verseText: String, isSpaceSeparated: Boolean = true): String =
        BibleSearchTextNormalizer.removeTagsForWordsIndex(verseText, isSpaceSeparated)
}
