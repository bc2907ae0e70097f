/*
 * Holds the Bible search options and converts between them and inline tokens typed into a query,
 * such as +w, -c or +3. consumeInlineFlags strips each recognised token from the text and writes
 * its value into the mutable fields. patternsIfSet goes the other way and renders the current
 * values as tokens. withConsumedInlineFlags applies the tokens to a copy, so the receiver keeps
 * its values. The private BooleanInlineFlag and MaxVersesBetweenSetting share the same
 * scan-and-remove loop and differ only in how they derive a value from each match.
 */
package ua.fenvovan.mp.domain.profile.bible

import kotlin.math.max
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleSearchSettings(
    var maxNumVersesBetweenSoughtWords: Int,
    var wholeWordsSearch: Boolean,
    var wordsInArbitraryOrder: Boolean,
    var matchAccents: Boolean,
    var caseSensitiveSearch: Boolean,
    var distinguishingQuoteAndDashTypes: Boolean,
    var inWordsOfJesus: Boolean,
    var inInsertedWords: Boolean,
    var wordHighlights: Boolean,
    var showResultsWithJesusAndInsertedMarkup: Boolean,
    var showResultsWithStrongNumbers: Boolean,
    var singleOccurrenceOfEveryHitVerse: Boolean,
    var showStrongNumbersInAllWords: Boolean
) {
    companion object {
        /**
         * Returns a fresh copy on every access, so callers can mutate the result without changing
         * the stored profile defaults.
         */
        val DEFAULT: BibleSearchSettings
            get() = ProfilePrefsDefaults.common.bible.search.searchSettings.copy()
    }

    fun consumeInlineFlags(enteredText: String): String {
        var text = enteredText
        // The numeric token is removed first, and each later step works on the text left by the
        // one before, so tokens may appear anywhere and in any order. Removed tokens leave their
        // surrounding spaces: "love +w god" becomes "love  god".
        text = MaxVersesBetweenSetting.consume(text) { maxNumVersesBetweenSoughtWords = it }
        text = BooleanInlineFlag('w').consume(text) { wholeWordsSearch = it }
        // Negated: +r sets wordsInArbitraryOrder to false and -r sets it to true.
        text = BooleanInlineFlag('r', negated = true).consume(text) { wordsInArbitraryOrder = it }
        text = BooleanInlineFlag('a').consume(text) { matchAccents = it }
        text = BooleanInlineFlag('c').consume(text) { caseSensitiveSearch = it }
        text = BooleanInlineFlag('q').consume(text) { distinguishingQuoteAndDashTypes = it }
        text = BooleanInlineFlag('j').consume(text) { inWordsOfJesus = it }
        text = BooleanInlineFlag('i').consume(text) { inInsertedWords = it }
        text = BooleanInlineFlag('h').consume(text) { wordHighlights = it }
        text = BooleanInlineFlag('m').consume(text) { showResultsWithJesusAndInsertedMarkup = it }
        text = BooleanInlineFlag('s').consume(text) { showResultsWithStrongNumbers = it }
        text = BooleanInlineFlag('v').consume(text) { singleOccurrenceOfEveryHitVerse = it }
        return text
    }

    fun withConsumedInlineFlags(queryText: String): Pair<BibleSearchSettings, String> {
        // Working on a copy leaves this instance untouched by the query's tokens.
        val effective = copy()
        val cleanedQuery = effective.consumeInlineFlags(queryText)
        return effective to cleanedQuery
    }

    fun patternsIfSet(): String {
        val filteringPart =
            BooleanInlineFlag('w').patternIfSet(wholeWordsSearch) +
            BooleanInlineFlag('r', negated = true).patternIfSet(wordsInArbitraryOrder) +
            BooleanInlineFlag('a').patternIfSet(matchAccents) +
            BooleanInlineFlag('c').patternIfSet(caseSensitiveSearch) +
            BooleanInlineFlag('q').patternIfSet(distinguishingQuoteAndDashTypes) +
            BooleanInlineFlag('j').patternIfSet(inWordsOfJesus) +
            BooleanInlineFlag('i').patternIfSet(inInsertedWords) +
            BooleanInlineFlag('h').patternIfSet(wordHighlights) +
            MaxVersesBetweenSetting.patternIfSet(maxNumVersesBetweenSoughtWords)
        val representationPart =
            BooleanInlineFlag('m').patternIfSet(showResultsWithJesusAndInsertedMarkup) +
            BooleanInlineFlag('s').patternIfSet(showResultsWithStrongNumbers) +
            BooleanInlineFlag('v').patternIfSet(singleOccurrenceOfEveryHitVerse)
        // Six spaces separate the two groups only when both are non-empty. For example,
        // wholeWordsSearch true, a maximum of 3, wordsInArbitraryOrder true,
        // showResultsWithStrongNumbers true and every other flag off give "  +w  +3        +s".
        return filteringPart +
               (if (filteringPart.isNotEmpty() && representationPart.isNotEmpty()) "      " else "") +
               representationPart
    }

    fun hasNonDefaultFilteringSettings(): Boolean {
        val defaults = DEFAULT
        // Checks the same nine fields that patternsIfSet puts in its filtering part and ignores
        // the representation flags.
        return (wholeWordsSearch != defaults.wholeWordsSearch) ||
               (wordsInArbitraryOrder != defaults.wordsInArbitraryOrder) ||
               (matchAccents != defaults.matchAccents) ||
               (caseSensitiveSearch != defaults.caseSensitiveSearch) ||
               (distinguishingQuoteAndDashTypes != defaults.distinguishingQuoteAndDashTypes) ||
               (inWordsOfJesus != defaults.inWordsOfJesus) ||
               (inInsertedWords != defaults.inInsertedWords) ||
               (wordHighlights != defaults.wordHighlights) ||
               (maxNumVersesBetweenSoughtWords != defaults.maxNumVersesBetweenSoughtWords)
    }

    private class BooleanInlineFlag(
        private val symbol: Char,
        private val negated: Boolean = false
    ) {
        fun consume(enteredText: String, setter: (Boolean) -> Unit): String {
            var pending: Boolean? = null
            val processed = StringBuilder()
            // Builds a class with both cases of the symbol, so +W and +w act alike.
            val patternRoot = "[${symbol.lowercaseChar()}${symbol.uppercaseChar()}]"
            // \b requires a non-word character or the end of the text right after the letter, so
            // +wx is not a token.
            val matcher = Regex("[+-]${patternRoot}\\b").findAll(enteredText)
            var lastPosition = 0
            matcher.forEach {
                processed.append(enteredText.substring(lastPosition, it.range.first))
                lastPosition = it.range.last + 1
                // Later matches overwrite earlier ones, so the last token wins: "+c love -c"
                // leaves caseSensitiveSearch false.
                pending = (it.value[0] == '+') xor negated
            }
            if (lastPosition < enteredText.length) {
                processed.append(enteredText.substring(lastPosition, enteredText.length))
            }
            // If nothing matched, the setter is not called and the field keeps its value.
            pending?.let { setter(it) }
            return processed.toString()
        }

        /**
         * Emits a token only for the value that +symbol would set, so a negated flag appears when
         * its field is false.
         */
        fun patternIfSet(value: Boolean): String =
            if (value xor negated) "  +$symbol" else ""
    }

    private object MaxVersesBetweenSetting {
        fun consume(enteredText: String, setter: (Int) -> Unit): String {
            var pendingMax: Int? = null
            val processed = StringBuilder()
            // Takes one or two digits followed by a word boundary, so values run from 0 to 99 and
            // a longer run such as +123 is not taken.
            val matcher = "[+-]\\d{1,2}\\b".toRegex().findAll(enteredText)
            var lastPosition = 0
            matcher.forEach {
                processed.append(enteredText.substring(lastPosition, it.range.first))
                lastPosition = it.range.last + 1
                // The sign is dropped, so -5 and +5 both mean 5.
                val value = it.value.substring(1).toInt()
                // When several tokens appear, the largest wins: "+3 love -5" sets 5 and leaves "
                // love ".
                pendingMax = pendingMax?.let {
                    max(value, it)
                } ?: value
            }
            if (lastPosition < enteredText.length) {
                processed.append(enteredText.substring(lastPosition, enteredText.length))
            }
            pendingMax?.let { setter(it) }
            return processed.toString()
        }

        /**
         * Zero counts as unset and produces no token.
         */
        fun patternIfSet(value: Int): String =
            if (value > 0) {
                "  +$value"
            } else {
                ""
            }
    }
}
