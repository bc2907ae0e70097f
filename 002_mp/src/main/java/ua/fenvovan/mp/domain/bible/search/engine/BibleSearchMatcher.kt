/*
 * Turns a user-entered search string into two search criteria: a bare lowercase form that builds
 * the SQL LIKE filter, and a standard form that checks and locates matches in verse text
 * afterwards. Both forms go through one pipeline. Unless the text already has & or |, space
 * delimiters become &, and quoted phrases stay whole. The operator punctuation is swapped out
 * before normalization and put back after it. The companion also splits tagged verse text into its
 * next word or next character, keeping markup tags attached, and tests a highlight index against
 * highlight and underline filters. Each instance also holds a cancel flag and a match counter that
 * callers set and update.
 */
package ua.fenvovan.mp.domain.bible.search.engine

import ua.fenvovan.mp.domain.bible.markup.BibleMarkupCoding
import ua.fenvovan.mp.domain.bible.search.BibleSearchHighlightedWord

/**
 * Constructor parameters that are not stored as properties are read only in init, where they build
 * the two criteria objects.
 */
class BibleSearchMatcher(
    enteredTextToSearchFor: String,
    private val isCaseSensitive: Boolean,
    isWholeWords: Boolean,
    private val matchAccents: Boolean,
    private val isDistinguishingQuoteAndDashTypes: Boolean,
    isWordsInArbitraryOrder: Boolean,
    isSearchAcrossMultipleVerses: Boolean,
) {
    companion object {
        // Stand-ins for * and _ so that they survive the normalization of the search text.
        private const val ASTERISK_REPLACEMENT = '\u1162'
        private const val UNDERSCORE_REPLACEMENT = '\u1168'
        // Stand-ins for the group parentheses, which the bare lowercase form would drop. Private use
        // characters, as no decomposition of a letter yields them.
        private const val OPENING_PARENTHESIS_REPLACEMENT = '\uE000'
        private const val CLOSING_PARENTHESIS_REPLACEMENT = '\uE001'

        fun bareLowercaseWords(text: String?): String {
            return BibleSearchTextNormalizer.bareLowercaseWords(text)
        }

        fun standardForm(
            text: String?,
            forCaseSensitiveSearch: Boolean,
            forSearchDistinguishingQuoteAndDashTypes: Boolean,
            matchAccents: Boolean,
        ): String {
            return BibleSearchTextNormalizer.standardForm(
                text = text,
                forCaseSensitiveSearch = forCaseSensitiveSearch,
                forSearchDistinguishingQuoteAndDashTypes = forSearchDistinguishingQuoteAndDashTypes,
                matchAccents = matchAccents,
            )
        }

        fun toLowerCaseKeepingTags(text: String): String {
            return BibleSearchTextNormalizer.toLowerCaseKeepingTags(text)
        }

        /**
         * The result is a LIKE condition with a % wildcard at both ends. Each * becomes % and each
         * space becomes " %", so any text may stand between words. For example, "gr* lo" becomes
         * "gr% %lo" and yields "fieldName LIKE '%gr% %lo%'", with single quotes escaped for SQL.
         */
        fun getSqlMatchExpression(fieldName: String, searchFor: String): String {
            val adjustedSearchFor = searchFor
                .replace("*", "%")
                .replace(" ", " %")
            return "$fieldName LIKE '%${BibleSearchTextNormalizer.escapeSingleQuotesForSql(adjustedSearchFor)}%'"
        }

        /**
         * Space-separated text yields a whole word. Otherwise the text yields one character at a
         * time, each with its surrounding tags.
         */
        fun getNextWordKeepingTagExceptStrongNumberAsPartOfWord(
            text: String?,
            isSpaceSeparated: Boolean,
            numExtractedWords: MutableInt?,
        ): String {
            if (isSpaceSeparated)
                return getNextWordKeepingTagExceptStrongNumberAsPartOfWord(text, numExtractedWords)

            return getNextCharKeepingTagExceptStrongNumberAsPartOfWord(
                text = text.orEmpty(),
                numExtractedWords = numExtractedWords,
            )
        }

        /**
         * The code splits the index into an underline type plus one and a color index, where a
         * type of 0 means a plain highlight. If neither "all" underline flag is set and color and
         * style are searched together, both the type and the color must be in their sets.
         * Otherwise either one of them, or an "all" flag, is enough. For example, an underline
         * type plus one of 2 checks type index 1 in searchWordUnderlineTypeIndexes.
         */
        fun isHighlightOrUnderlineTypeMatchingSearchSettings(
            highlightIndex: Int,
            isSearchingAllWordUnderlineColors: Boolean,
            isSearchingAllWordUnderlineTypes: Boolean,
            isSearchingUnderlineColorAndStyleTogether: Boolean,
            searchWordUnderlineColorIndexes: Set<Int>,
            searchWordUnderlineTypeIndexes: Set<Int>,
            isSearchingAllWordHighlightColors: Boolean,
            searchWordHighlightColorIndexes: Set<Int>,
        ): Boolean {
            val underlineTypeIndexPlusOne = BibleMarkupCoding.underlineTypeIndexPlusOneOf(highlightIndex)
            val colorIndex = BibleMarkupCoding.colorIndexOf(highlightIndex)

            return when {
                underlineTypeIndexPlusOne > 0 -> when {
                    !isSearchingAllWordUnderlineColors &&
                        !isSearchingAllWordUnderlineTypes &&
                        isSearchingUnderlineColorAndStyleTogether ->
                        searchWordUnderlineTypeIndexes.contains(underlineTypeIndexPlusOne - 1) &&
                            searchWordUnderlineColorIndexes.contains(colorIndex)

                    else ->
                        isSearchingAllWordUnderlineTypes ||
                            searchWordUnderlineTypeIndexes.contains(underlineTypeIndexPlusOne - 1) ||
                            isSearchingAllWordUnderlineColors ||
                            searchWordUnderlineColorIndexes.contains(colorIndex)
                }

                else ->
                    isSearchingAllWordHighlightColors || searchWordHighlightColorIndexes.contains(colorIndex)
            }
        }

        /**
         * The steps run in a fixed order: the & delimiters are inserted first, then *, _, ( and )
         * are swapped out. After normalization they are swapped back, so these operator characters
         * come through bareLowercaseWords intact.
         */
        private fun bareLowercaseWordsWithEmbeddedConditions(enteredTextToSearch: String): String {
            return restoreSpeciallyTreatedPunctuation(
                bareLowercaseWords(
                    replaceSpeciallyTreatedPunctuation(
                        insertEmbeddedConditionsIfAppropriate(enteredTextToSearch),
                    ),
                ),
            )
        }

        /**
         * This follows the same order as bareLowercaseWordsWithEmbeddedConditions, but it
         * normalizes with standardForm under the given case, quote/dash and accent settings.
         */
        private fun standardFormWithEmbeddedConditions(
            text: String,
            forCaseSensitiveSearch: Boolean,
            forSearchDistinguishingQuoteAndDashTypes: Boolean,
            matchAccents: Boolean,
        ): String {
            return restoreSpeciallyTreatedPunctuation(
                standardForm(
                    text = replaceSpeciallyTreatedPunctuation(
                        insertEmbeddedConditionsIfAppropriate(text),
                    ),
                    forCaseSensitiveSearch = forCaseSensitiveSearch,
                    forSearchDistinguishingQuoteAndDashTypes = forSearchDistinguishingQuoteAndDashTypes,
                    matchAccents = matchAccents,
                ),
            )
        }

        /**
         * Example: love "son of man" peace has no & or |. The text before the phrase, "love ",
         * becomes "love&". The phrase is appended without its quotes, and no & follows it because
         * a space comes next. The rest, " peace", becomes "&peace", so the result is love&son of
         * man&peace.
         */
        private fun insertEmbeddedConditionsIfAppropriate(enteredText: String): String {
            // If there are no & or | in the entered text, the space character
            // is the general delimiter of the match sequence, and it is replaced with & sign,
            // which is the delimiter of a match sequence expression.
            // But the space delimiter is not relevant for text surrounded with double quotes,
            // so we replace that space delimiter surrounding "..." parts with & within the text to search for.
            if (enteredText.contains("&") || enteredText.contains("|"))
                // Text that already uses & or | is returned exactly as typed, spaces included.
                return enteredText

            val processedText = StringBuilder()
            var lastProcessedPosition = 0

            // All "" need to be replaced/preserved before further processing.
            val doubleQuoteItselfForm1 = "\"\""
            // Both escaped forms are swapped for placeholders before the phrase regex runs, so
            // they never act as phrase boundaries. They are put back at the end.
            val doubleQuoteItselfForm2 = "\\\""
            // Temporary placeholders for the escaped double quotes.
            val doubleQuoteItselfForm1Replacement = "\uFFFC"
            val doubleQuoteItselfForm2Replacement = "\uFFFD"
            val enteredTextWithDoubleDoubleQuotesReplaced = enteredText
                .replace(doubleQuoteItselfForm1, doubleQuoteItselfForm1Replacement)
                .replace(doubleQuoteItselfForm2, doubleQuoteItselfForm2Replacement)

            // The lazy pattern takes the shortest span between two quotes, with at least one
            // character inside. An unpaired quote is left in the remaining text.
            val matcher = Regex("\".+?\"").findAll(enteredTextWithDoubleDoubleQuotesReplaced)
            for (match in matcher) {
                // Spaces in the unquoted text before the phrase become & delimiters.
                val before = enteredTextWithDoubleDoubleQuotesReplaced.substring(lastProcessedPosition, match.range.first)
                processedText.append(before.replace(" ", "&"))

                // This separates the phrase from text that touches it without a space. For
                // example, a"b c" gives a&b c, while a leading phrase gets no & in front.
                if (processedText.isNotEmpty() && !processedText.toString().endsWith("&"))
                    processedText.append("&")

                // The quoted text goes in without its surrounding quotes, except a lone operator
                // character, which keeps them so that it is searched as text.
                val phrase = enteredTextWithDoubleDoubleQuotesReplaced.substring(match.range.first + 1, match.range.last)
                processedText.append(if (phrase.length == 1 && phrase in "()~") "\"$phrase\"" else phrase)

                // An & is added after a phrase only when more text follows it directly, without a
                // space, so a phrase at the end leaves no trailing delimiter.
                if (match.range.last + 1 < enteredTextWithDoubleDoubleQuotesReplaced.length &&
                    enteredTextWithDoubleDoubleQuotesReplaced[match.range.last + 1] != ' ')
                    processedText.append("&")

                // Scanning resumes just past the closing quote.
                lastProcessedPosition = match.range.last + 1
            }

            // This handles the text after the last phrase, or the whole text when there is no
            // phrase. Its spaces also become &.
            if (lastProcessedPosition < enteredTextWithDoubleDoubleQuotesReplaced.length) {
                val rest = enteredTextWithDoubleDoubleQuotesReplaced.substring(lastProcessedPosition)
                processedText.append(rest.replace(" ", "&"))
            }
            return processedText.toString()
                .replace(doubleQuoteItselfForm1Replacement, doubleQuoteItselfForm1)
                .replace(doubleQuoteItselfForm2Replacement, doubleQuoteItselfForm2)
        }

        /**
         * This is the exact inverse of restoreSpeciallyTreatedPunctuation, and the two always wrap
         * a normalization call.
         */
        private fun replaceSpeciallyTreatedPunctuation(textWithEmbeddedConditions: String): String {
            return textWithEmbeddedConditions
                .replace('*', ASTERISK_REPLACEMENT)
                .replace('_', UNDERSCORE_REPLACEMENT)
                .replace('(', OPENING_PARENTHESIS_REPLACEMENT)
                .replace(')', CLOSING_PARENTHESIS_REPLACEMENT)
        }

        private fun restoreSpeciallyTreatedPunctuation(textWithStashedEmbeddedConditions: String): String {
            return textWithStashedEmbeddedConditions
                .replace(ASTERISK_REPLACEMENT, '*')
                .replace(UNDERSCORE_REPLACEMENT, '_')
                .replace(OPENING_PARENTHESIS_REPLACEMENT, '(')
                .replace(CLOSING_PARENTHESIS_REPLACEMENT, ')')
        }

        /**
         * The scan runs from the start of the text. Spaces set a separator flag, and the first
         * non-space character after a word has begun stops the scan. A "<S" also ends the scan
         * once text has been collected, so a Strong's number starts its own word. Spaces are
         * appended too, so the result carries the spaces that follow the word. Each "<m" tag seen
         * adds to numExtractedWords.
         */
        private fun getNextWordKeepingTagExceptStrongNumberAsPartOfWord(
            text: String?,
            numExtractedWords: MutableInt?,
        ): String {
            // Empty text returns "" without counting any word.
            if (BibleSearchTextNormalizer.isEmpty(text)) return ""

            val nextWordBuilder = StringBuilder()

            var noWordSeparatorFound = false
            var wasWordSeparator = true
            var inStrongNumber = false

            var index = 0
            while (index < text!!.length) {
                var currentCharacter = text[index]
                // Char.MIN_VALUE marks that there is no next character at the end of the text.
                val nextCharacter = if (index < text.length - 1) text[index + 1] else Char.MIN_VALUE
                if (BibleSearchTextNormalizer.isSpace(currentCharacter)) {
                    if (inStrongNumber) {
                        // Inside a Strong's number, a space followed by a "<m" tag does not count
                        // as a separator, so the morphology tag stays with the same word.
                        if (!BibleSearchTextNormalizer.ltrim(text.substring(index + 1)).startsWith("<m"))
                            wasWordSeparator = true
                    } else {
                        wasWordSeparator = true
                    }
                } else {
                    val strongNumberStart = currentCharacter == '<' && nextCharacter == 'S'
                    // Stop after a separator once a word has started, or before a Strong's number following collected text.
                    if ((noWordSeparatorFound && wasWordSeparator) || (strongNumberStart && nextWordBuilder.isNotEmpty()))
                        break

                    if (strongNumberStart)
                        inStrongNumber = true

                    when (currentCharacter) {
                        '<' -> {
                            when (nextCharacter) {
                                'm' -> numExtractedWords?.incrementAndGet()
                                'S' -> Unit
                                else -> {
                                    nextWordBuilder.append(currentCharacter)
                                    index++
                                    while (index < text.length) {
                                        currentCharacter = text[index]
                                        if (currentCharacter == '>')
                                            break

                                        nextWordBuilder.append(currentCharacter)
                                        index++
                                    }
                                }
                            }
                        }
                    }
                    noWordSeparatorFound = true
                    wasWordSeparator = false
                }

                nextWordBuilder.append(currentCharacter)
                index++
            }

            // The extracted word is counted once, on top of any morphology tags counted during the
            // scan.
            numExtractedWords?.incrementAndGet()

            return nextWordBuilder.toString()
        }

        /**
         * Used for text without spaces. A leading <S>...</S> block is returned whole as one unit.
         * Otherwise the result is the leading tags, then one character, then the trailing tags up
         * to a Strong's number. Example: for <i>x</i><S>5</S>, the result is <i>x</i>. The loop
         * stops at <S> because the Strong's match begins inside that tag.
         */
        private fun getNextCharKeepingTagExceptStrongNumberAsPartOfWord(
            text: String,
            numExtractedWords: MutableInt?,
        ): String {
            // The patterns are lazy, so each matches up to the nearest closing tag. They are
            // compiled again on every call.
            val strongNumberPattern = Regex(Regex.escape("<S>") + ".*?" + Regex.escape("</S>"))
            val morphologyPattern = Regex(Regex.escape("<m>") + ".*?" + Regex.escape("</m>"))
            val tagPattern = Regex("<.*?>")

            val strongNumberMatch = strongNumberPattern.find(text)
            if (strongNumberMatch != null && strongNumberMatch.range.first == 0) {
                numExtractedWords?.incrementAndGet()
                return text.substring(0, strongNumberMatch.range.last + 1)
            }

            val resultBuilder = StringBuilder()
            var posToProcessFrom = 0

            var tagMatch = tagPattern.find(text, posToProcessFrom)
            // Only tags that start exactly at the current position are taken, so the loop ends at
            // the first character of text.
            while (tagMatch != null && tagMatch.range.first == posToProcessFrom) {
                val tagText = text.substring(posToProcessFrom, tagMatch.range.last + 1)

                // Morphology tags are checked only when a counter was passed in.
                if (numExtractedWords != null) {
                    val morphologyMatch = morphologyPattern.find(tagText)
                    if (morphologyMatch != null && morphologyMatch.range.first == 0)
                        numExtractedWords.incrementAndGet()
                }

                resultBuilder.append(tagText)
                posToProcessFrom = tagMatch.range.last + 1
                tagMatch = tagPattern.find(text, posToProcessFrom)
            }

            // At most one character of text is taken per call.
            if (posToProcessFrom < text.length) {
                resultBuilder.append(text[posToProcessFrom])
                posToProcessFrom++
            }

            tagMatch = tagPattern.find(text, posToProcessFrom)
            while (tagMatch != null && tagMatch.range.first == posToProcessFrom) {
                val strongFromPos = strongNumberPattern.find(text, posToProcessFrom)
                // The loop stops before a tag that begins a Strong's number. The next call then
                // returns that number as its own unit.
                if (strongFromPos != null && strongFromPos.range.first < tagMatch.range.last + 1)
                    break

                resultBuilder.append(text.substring(tagMatch.range.first, tagMatch.range.last + 1))
                posToProcessFrom = tagMatch.range.last + 1
                tagMatch = tagPattern.find(text, posToProcessFrom)
            }

            numExtractedWords?.incrementAndGet()

            return resultBuilder.toString()
        }
    }

    /**
     * This is built from the bare lowercase form and serves only for the SQL filter.
     */
    private val searchCriteriaForSql: BibleSearchCriteria
    /**
     * This is built from the standard form and serves for matching and match ranges in verse text.
     */
    private val searchCriteriaForPostProcessing: BibleSearchCriteria

    /**
     * This is only stored here. Callers set it and read it through setCancelled and isCancelled.
     */
    private var cancelled: Boolean = false
    /**
     * This changes only through incrementNumMatches, which may add more than one at a time.
     */
    private var numMatches = 0

    init {
        // Whole-word matching applies only when the entered text is not empty, as judged by
        // BibleSearchTextNormalizer.
        val isWholeWordsApplicable = isWholeWords && BibleSearchTextNormalizer.isNotEmpty(enteredTextToSearchFor)
        searchCriteriaForSql = BibleSearchCriteria(
            searchExpression = bareLowercaseWordsWithEmbeddedConditions(enteredTextToSearchFor),
            isCaseSensitive = isCaseSensitive,
            matchAccents = this.matchAccents,
            isWholeWords = isWholeWordsApplicable,
            isWordsInArbitraryOrder = isWordsInArbitraryOrder,
            isSearchAcrossMultipleVerses = isSearchAcrossMultipleVerses,
        )
        searchCriteriaForPostProcessing = BibleSearchCriteria(
            searchExpression = standardFormWithEmbeddedConditions(
                text = enteredTextToSearchFor,
                forCaseSensitiveSearch = isCaseSensitive,
                forSearchDistinguishingQuoteAndDashTypes = isDistinguishingQuoteAndDashTypes,
                matchAccents = matchAccents,
            ),
            isCaseSensitive = isCaseSensitive,
            matchAccents = this.matchAccents,
            isWholeWords = isWholeWordsApplicable,
            isWordsInArbitraryOrder = isWordsInArbitraryOrder,
            isSearchAcrossMultipleVerses = isSearchAcrossMultipleVerses,
        )
    }

    fun isCancelled() = cancelled

    fun setCancelled(isCancelled: Boolean) {
        this.cancelled = isCancelled
    }

    fun getSqlWhere(fieldName: String) = searchCriteriaForSql.getSqlMatchExpression(fieldName)

    /**
     * Pattern preparation does not happen in init. It runs only when a caller asks for it, and it
     * covers both criteria.
     */
    fun preparePatterns() {
        searchCriteriaForSql.preparePatterns()
        searchCriteriaForPostProcessing.preparePatterns()
    }

    fun getNumMatches() = numMatches

    fun incrementNumMatches(by: Int = 1) {
        numMatches += by
    }

    /**
     * The verse text must already be in standard form with its case adjusted, as
     * isVerseTextThatWeSearchFor does before matching. The result is whatever
     * searchCriteriaForPostProcessing.addMatchRanges returns.
     */
    internal fun addMatchRanges(
        verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
        patternMatchRanges: MutableList<CharacterRange>,
        matchScope: BibleSearchMatchScope,
    ): Int {
        return searchCriteriaForPostProcessing.addMatchRanges(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
            patternMatchRanges,
            matchScope,
        )
    }

    fun isCaseSensitiveSearch() = isCaseSensitive

    fun isVerseTextThatWeSearchFor(
        verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase: String,
        highlightedWords: List<BibleSearchHighlightedWord>?,
        isSpaceSeparated: Boolean,
        isSearchingForWordHighlights: Boolean,
        isSearchingAllWordUnderlineColors: Boolean,
        isSearchingAllWordUnderlineTypes: Boolean,
        isSearchingUnderlineColorAndStyleTogether: Boolean,
        searchWordUnderlineColorIndexes: Set<Int>,
        searchWordUnderlineTypeIndexes: Set<Int>,
        isSearchingAllWordHighlightColors: Boolean,
        searchWordHighlightColorIndexes: Set<Int>,
        isSearchingInWordsOfJesus: Boolean,
        isSearchingInInsertedWords: Boolean,
    ): Boolean {
        // For a case-insensitive search, the verse is lowercased with its tags kept as they are,
        // so it compares in the same case as the search expression.
        var verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase = verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase
        if (!isCaseSensitive)
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase = toLowerCaseKeepingTags(verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase)

        // The search starts at position 0 within a scope built for the whole verse. Any
        // non-negative end position counts as a match, and a negative one means no match.
        return searchCriteriaForPostProcessing.matchEndPosition(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
            matchScope = BibleSearchMatchScope.forVerse(
                verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase = verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                highlightedWords = highlightedWords,
                isSpaceSeparated = isSpaceSeparated,
                isSearchingWordHighlights = isSearchingForWordHighlights,
                isSearchingAllWordUnderlineColors = isSearchingAllWordUnderlineColors,
                isSearchingAllWordUnderlineTypes = isSearchingAllWordUnderlineTypes,
                isSearchingUnderlineColorAndStyleTogether = isSearchingUnderlineColorAndStyleTogether,
                searchWordUnderlineColorIndexes = searchWordUnderlineColorIndexes,
                searchWordUnderlineTypeIndexes = searchWordUnderlineTypeIndexes,
                isSearchingAllWordHighlightColors = isSearchingAllWordHighlightColors,
                searchWordHighlightColorIndexes = searchWordHighlightColorIndexes,
                isSearchingInWordsOfJesus = isSearchingInWordsOfJesus,
                isSearchingInInsertedWords = isSearchingInInsertedWords,
            ),
            textPositionToStartFrom = 0,
        ) >= 0
    }
}
