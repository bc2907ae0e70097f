/*
 * Turns found verses into display items by normalizing each verse's text, marking it up against a
 * matcher built once from the query settings, and pairing it with a reference converted to the
 * current versification. Both format overloads first settle the Strong's-number replacement
 * provider, preferring one already set in the display options. The matcher and the lambdas last as
 * long as the formatter and serve every call.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchMatcher
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchVerseText
import ua.fenvovan.mp.domain.bible.strong.DefaultStrongNumberReplacementProvider
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProvider
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

/**
 * Prepares found verses for display.
 *
 * The search matcher is prepared once at construction, then reused for every verse.
 */
class BibleSearchResultFormatter(
    queryText: String,
    caseSensitive: Boolean = false,
    wholeWords: Boolean = false,
    private val matchAccents: Boolean = false,
    private val distinguishingQuoteAndDashTypes: Boolean = false,
    wordsInArbitraryOrder: Boolean = true,
    maxVersesBetween: Int = 0,
    private val strongNumberReplacementProvider: StrongNumberReplacementProvider =
        DefaultStrongNumberReplacementProvider(),
    /**
     * Returns the Strong's-number prefix for a verse. Defaults to the module's default prefix
     * for the verse's book.
     */
    private val strongNumbersPrefixForVerse: (BibleSearchFoundVerse) -> String = { verse ->
        BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber)
    },
    /**
     * Converts a found verse's reference to the current versification.
     * Defaults to the identity conversion.
     */
    private val toCurrentReference: (BibleSearchFoundVerse) -> BibleReference = { verse ->
        CurrentVersification.identity().toCurrent(verse.reference, moduleVersificationId = null)
    },
) {
    // Multi-verse search turns on only for a positive gap, so a maxVersesBetween of 0 gives false
    // and 2 gives true; patterns are prepared here, before any format call reads the matcher.
    private val matcher = BibleSearchMatcher(
        queryText, caseSensitive, wholeWords, matchAccents,
        distinguishingQuoteAndDashTypes, wordsInArbitraryOrder, isSearchAcrossMultipleVerses = maxVersesBetween > 0,
    ).apply { preparePatterns() }

    fun format(
        verses: List<BibleSearchFoundVerse>,
        displayOptions: BibleSearchResultDisplayOptions,
    ): List<BibleSearchDisplayedVerse> {
        // The provider is settled once before mapping, so every verse in the list gets the same
        // options object.
        val optionsWithProvider = withProvider(displayOptions)
        return verses.map { formatVerse(it, optionsWithProvider) }
    }

    fun format(verse: BibleSearchFoundVerse, displayOptions: BibleSearchResultDisplayOptions): BibleSearchDisplayedVerse =
        formatVerse(verse, withProvider(displayOptions))

    // A provider already in the options is kept, and only a null one is filled in through copy,
    // which leaves the caller's options object unchanged.
    private fun withProvider(displayOptions: BibleSearchResultDisplayOptions): BibleSearchResultDisplayOptions =
        if (displayOptions.strongNumberReplacementProvider != null) displayOptions
        else displayOptions.copy(strongNumberReplacementProvider = strongNumberReplacementProvider)

    private fun formatVerse(
        verse: BibleSearchFoundVerse,
        displayOptions: BibleSearchResultDisplayOptions,
    ): BibleSearchDisplayedVerse {
        // The text is normalized with the same quote-and-dash and accent flags that were passed to
        // the matcher, and the copy changes only verseText.
        val preparedVerse = verse.copy(
            verseText = BibleSearchVerseText.prepareForMatching(
                verse.verseText, distinguishingQuoteAndDashTypes, matchAccents,
            ),
        )
        // The prefix lambda gets the prepared verse, though the default lambda reads only its book
        // number.
        val verseText = BibleSearchResultMarkup.buildVerseText(
            verse = preparedVerse,
            matcher = matcher,
            displayOptions = displayOptions,
            strongNumbersPrefix = strongNumbersPrefixForVerse(preparedVerse),
        )
        // With the default toCurrentReference, the reference goes through an identity conversion
        // with no module versification id.
        return BibleSearchDisplayedVerse(
            reference = toCurrentReference(preparedVerse),
            bookShortName = preparedVerse.bookShortName,
            annotatedText = verseText.annotatedText,
            copyHtmlText = verseText.copyHtmlText,
        )
    }
}
