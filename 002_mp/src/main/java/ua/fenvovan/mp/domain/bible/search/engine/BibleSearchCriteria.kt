package ua.fenvovan.mp.domain.bible.search.engine

/**
 * Search criteria parsed from a user-entered search expression, where
 * parts can be combined by `&` (AND) and `|` (OR), excluded by `~`
 * and grouped by parentheses.
 *
 * Builds the SQL match expression to preselect verses and matches
 * the verse text using the regular expressions prepared
 * by [preparePatterns].
 */
class BibleSearchCriteria {

    /**
     * Whether the text is expected NOT to match this criteria.
     */
    private var isExcluded: Boolean = false

    /**
     * Whether the search is case sensitive.
     */
    private val isCaseSensitive: Boolean

    /**
     * Whether the search matches accents strictly.
     */
    private val matchAccents: Boolean

    /**
     * Whether to search only whole words.
     */
    private val isWholeWords: Boolean

    /**
     * Whether the words of a sequence may be found
     * in arbitrary order.
     */
    private val isWordsInArbitraryOrder: Boolean

    /**
     * Whether the search may span several verses.
     */
    private val isSearchAcrossMultipleVerses: Boolean

    /**
     * The search fragment of this criteria.
     */
    private var searchFor: String? = null

    /**
     * The regular expression prepared from [searchFor]
     * by [preparePatterns].
     */
    private var pattern: Regex? = null

    /**
     * Sequences of criteria combined by AND,
     * the sequences themselves combined by OR.
     */
    private var criteriaSequencesCombinedByOr: MutableList<MutableList<BibleSearchCriteria>>? =
                    null

    /**
     * Creates the criteria from a user-entered search expression.
     */
    constructor(
        searchExpression: String,
        isCaseSensitive: Boolean,
        matchAccents: Boolean,
        isWholeWords: Boolean,
        isWordsInArbitraryOrder: Boolean,
        isSearchAcrossMultipleVerses: Boolean
    ) {

        this.isCaseSensitive = isCaseSensitive
        this.matchAccents = matchAccents
        this.isWholeWords = isWholeWords
        this.isWordsInArbitraryOrder = isWordsInArbitraryOrder
        this.isSearchAcrossMultipleVerses = isSearchAcrossMultipleVerses

        this.parse(StringBuilder(searchExpression))
    }

    private constructor(
        searchFor: String?,
        isExcluded: Boolean,
        isCaseSensitive: Boolean,
        matchAccents: Boolean,
        isWholeWords: Boolean,
        isWordsInArbitraryOrder: Boolean,
        isSearchAcrossMultipleVerses: Boolean
    ) {

        this.isExcluded = isExcluded
        this.isCaseSensitive = isCaseSensitive
        this.matchAccents = matchAccents
        this.isWholeWords = isWholeWords
        this.isWordsInArbitraryOrder = isWordsInArbitraryOrder
        this.isSearchAcrossMultipleVerses = isSearchAcrossMultipleVerses

        this.searchFor = searchFor ?: ""
    }


    /**
     * Builds the SQL match expression of this criteria
     * for the given field.
     */
    fun getSqlMatchExpression(fieldName: String): String {

        var isExpressionAdded = false

        val expression = StringBuilder()

        // Local copy so the null check smart-casts; the property is a var.
        val criteriaSequencesCombinedByOr = this.criteriaSequencesCombinedByOr
        if (criteriaSequencesCombinedByOr == null) {

            // Excluded words give no SQL term, so verses containing them are still preselected and
            // their exclusion is left to matchEndPosition.
            if (BibleSearchTextNormalizer.isNotEmpty(searchFor) &&
                !isExcluded
            ) {

                expression.append(
                    BibleSearchMatcher.getSqlMatchExpression(
                        fieldName,
                        searchFor!!
                    )
                )

            }

        } else if (!isExcluded) {

            // For a & b | c without multi-verse search this gives ((A AND B) OR (C)), A, B and C
            // being the terms from BibleSearchMatcher.
            expression.append("(")

            for (indexByOr in criteriaSequencesCombinedByOr.indices) {

                val criteriaCombinedByAnd =
                    criteriaSequencesCombinedByOr[indexByOr]

                if (isExpressionAdded) {
                    expression.append(" OR ")
                }

                expression.append("(")

                var isTermAddedToSequence = false

                for (indexByAnd in criteriaCombinedByAnd.indices) {

                    val criteria = criteriaCombinedByAnd[indexByAnd]

                    val criteriaSqlMatchExpression =
                        criteria.getSqlMatchExpression(
                            fieldName
                        )

                    if (BibleSearchTextNormalizer.isNotEmpty(
                            criteriaSqlMatchExpression
                        )
                    ) {

                        if (isTermAddedToSequence) {

                            // Across several verses a single verse row may hold only some of the
                            // AND-ed words, so the preselection joins them by OR.
                            if (isSearchAcrossMultipleVerses) {
                                expression.append(" OR ")
                            } else {
                                expression.append(" AND ")
                            }

                        }

                        expression.append(criteriaSqlMatchExpression)
                        isExpressionAdded = true
                        isTermAddedToSequence = true

                    }

                }

                // An OR sequence of excluded words only may hold in any verse, so nothing can be
                // preselected.
                if (!isTermAddedToSequence) {
                    return ""
                }

                expression.append(")")

            }

            expression.append(")")

        }

        return expression.toString()
    }

    /**
     * Gets the position right after the first match found
     * not before [textPositionToStartFrom], or `-1` if there
     * is no match.
     *
     * An excluded criteria gives [textPositionToStartFrom]
     * when it does not match and `-1` when it does.
     */
    fun matchEndPosition(
                    verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
                    matchScope: BibleSearchMatchScope,
                    textPositionToStartFrom: Int
    ): Int {

        // Stays -1 when preparePatterns has not run, even for an excluded criterion.
        var matchEndPosition = -1

        /*
         * The first sequence of criteria combined by AND
         * that fully matches gives the result.
         */
        val criteriaSequencesCombinedByOr = this.criteriaSequencesCombinedByOr
        if (criteriaSequencesCombinedByOr != null) {

            for (criteriaCombinedByAnd in criteriaSequencesCombinedByOr) {

                var criteriaCombinedByAndMatchEndPosition =
                                textPositionToStartFrom

                for (criteria in criteriaCombinedByAnd) {

                    // In ordered search each word starts at or after the end of the previous one;
                    // excluded words and arbitrary-order search scan the whole verse from 0. An
                    // excluded word that holds keeps the previous end, so the next word is still
                    // searched after the word before it.
                    criteriaCombinedByAndMatchEndPosition =
                        criteria.matchEndPosition(
                            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                            matchScope,
                            if (!isWordsInArbitraryOrder &&
                                !criteria.isExcluded
                            ) {
                                criteriaCombinedByAndMatchEndPosition
                            } else {
                                0
                            }
                        ).let {
                            if (criteria.isExcluded && it >= 0) {
                                criteriaCombinedByAndMatchEndPosition
                            } else {
                                it
                            }
                        }

                    // One failing criterion fails the whole AND sequence, and the next OR sequence
                    // is tried.
                    if (criteriaCombinedByAndMatchEndPosition < 0) {
                        break
                    }

                }

                // The first matching OR sequence wins with the end of its last criterion, not the
                // furthest end.
                if (criteriaCombinedByAndMatchEndPosition >= 0) {
                    return if (isExcluded) -1 else criteriaCombinedByAndMatchEndPosition
                }

            }

            // An excluded group holds when none of its sequences matches.
            if (isExcluded) {
                matchEndPosition = textPositionToStartFrom
            }

        } else {

            val pattern = this.pattern
            if (pattern != null) {

                var isPartOfPatternMatchFound = false
                var patternMatchResult = pattern.find(
                    verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                    0
                )
                while (patternMatchResult != null) {

                    val matchStart = patternMatchResult.range.first
                    val matchEnd = matchEndExclusive(patternMatchResult)

                    // Matches starting before textPositionToStartFrom are skipped rather than
                    // searched from it. An empty pattern with an empty scope takes its first match
                    // (the empty one at 0) without asking the scope; otherwise the scope must
                    // allow the range.
                    if (matchStart < textPositionToStartFrom ||
                        (pattern.pattern.isNotEmpty() ||
                         !matchScope.isEmpty()) &&
                        !matchScope.allowsMatch(matchStart, matchEnd)
                    ) {
                        patternMatchResult = patternMatchResult.next()
                        continue
                    }

                    isPartOfPatternMatchFound = true

                    // For an excluded criterion a found match means failure, so the result stays
                    // -1.
                    if (!isExcluded) {
                        matchEndPosition = matchEnd
                    }

                    break

                }

                // Excluded and nothing found: the criterion holds and returns the start position
                // unchanged.
                if (!isPartOfPatternMatchFound && isExcluded) {
                    matchEndPosition = textPositionToStartFrom
                }

            }

        }

        return matchEndPosition
    }

    /**
     * Adds the ranges of all matches of the patterns
     * to the [patternMatchRanges] and returns the number
     * of the added ranges; for combined criteria returns `1`
     * if any nested criteria added ranges.
     *
     * AND/OR combinations are not applied here, and
     * adjacent character ranges are not merged.
     */
    fun addMatchRanges(
                    verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
                    patternMatchRanges: MutableList<CharacterRange>,
                    matchScope: BibleSearchMatchScope
    ): Int {

        var numMatches = 0

        val criteriaSequencesCombinedByOr = this.criteriaSequencesCombinedByOr
        if (criteriaSequencesCombinedByOr == null) {

            val pattern = this.pattern
            if (pattern != null) {

                // An empty pattern matches everywhere: the whole verse becomes one range, or each
                // range the scope allows is added.
                if (pattern.pattern.isEmpty()) {

                    if (matchScope.isEmpty()) {

                        patternMatchRanges.add(
                            CharacterRange(
                                0,
                                verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase.length
                            )
                        )

                        numMatches++

                    } else {

                        matchScope.allowedRanges?.let {
                            patternMatchRanges.addAll(it)
                            numMatches += it.size
                        }

                    }

                } else {

                    var patternMatchResult = pattern.find(
                        verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                        0
                    )
                    while (patternMatchResult != null) {

                        val matchStart = patternMatchResult.range.first
                        val matchEnd = matchEndExclusive(patternMatchResult)

                        // Zero-length matches add no range.
                        if (matchStart != matchEnd &&
                            matchScope.allowsMatch(
                                matchStart,
                                matchEnd
                            )
                        ) {

                            patternMatchRanges.add(
                                CharacterRange(
                                    matchStart,
                                    matchEnd
                                )
                            )

                            numMatches++

                        }

                        patternMatchResult = patternMatchResult.next()

                    }

                }

            }

        } else if (!isExcluded) {

            for (criteriaCombinedByAnd in criteriaSequencesCombinedByOr) {
                for (criteria in criteriaCombinedByAnd) {

                    if (criteria.addMatchRanges(
                            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                            patternMatchRanges,
                            matchScope
                        ) != 0
                    ) {

                        // A group reports 1, not a count, when any nested criterion added ranges.
                        numMatches = 1

                    }

                }
            }

        }

        return numMatches
    }


    /**
     * Prepares the regular expressions of this criteria
     * and of all nested criteria.
     */
    fun preparePatterns() {

        val criteriaCombinedByOr = this.criteriaSequencesCombinedByOr
        if (criteriaCombinedByOr == null) {

            // Without case sensitivity the pattern is built from lower-cased text, so it only
            // matches verse text lower-cased the same way.
            pattern = if (isCaseSensitive) {
                transformUserEnteredPatternToRegexp(searchFor ?: "")
            } else {
                transformUserEnteredPatternToRegexp(
                                BibleSearchTextNormalizer.toLowerCaseKeepingTags(searchFor ?: ""))
            }

        } else {

            for (criteriaCombinedByAnd in criteriaCombinedByOr) {
                for (criteria in criteriaCombinedByAnd) {
                    criteria.preparePatterns()
                }
            }

        }

    }

    /**
     * Parses (and consumes) the [searchExpression] into
     * [searchFor] or [criteriaSequencesCombinedByOr];
     * stops at a closing parenthesis.
     */
    private fun parse(searchExpression: StringBuilder) {

        var isExcluded = false
        var isByOr = false
        var isParenthesisOpen = false
        var isGroupExcluded = false

        var foundPart: String?

        do {

            foundPart = extractNextPart(searchExpression)

            when (foundPart) {
                "&" -> {
                    isByOr = false
                }
                "|" -> {
                    isByOr = true
                }
                "(" -> {
                    isParenthesisOpen = true
                    // A ~ before the parenthesis applies to the whole group.
                    isGroupExcluded = isExcluded
                    isExcluded = false
                }
                ")" -> {
                    // A closing parenthesis ends this nested level; the rest of the builder is
                    // parsed by the caller's loop.
                    return
                }
                "~" -> {
                    isExcluded = true
                }
                else -> {
                    // Empty and wildcard-only words are dropped, but the flags before them are
                    // still reset.
                    if (BibleSearchTextNormalizer.isNotEmpty(foundPart) &&
                        !isWildcardsOnly(foundPart)
                    )  {

                        // The doubled backslash is undone last, so \\~ yields \~ rather than ~.
                        addFoundPart(
                            searchExpression,
                            foundPart.replace("\\&", "&")
                                .replace("\\|", "|")
                                .replace("\\~", "~")
                                .replace("\\(", "(")
                                .replace("\\)", ")")
                                .replace("\\\"", "\"")
                                .replace("\\\\", "\\"),
                            isByOr,
                            isExcluded,
                            isParenthesisOpen
                        )

                        // The group is the last criteria added by addFoundPart.
                        if (isParenthesisOpen && isGroupExcluded) {
                            criteriaSequencesCombinedByOr!!.last().last().isExcluded = true
                        }

                    }

                    // The ~, | and ( flags apply only to the next word; without a | the words are
                    // AND-ed.
                    isByOr = false
                    isExcluded = false
                    isParenthesisOpen = false
                    isGroupExcluded = false
                }
            }

        } while (searchExpression.isNotEmpty())
    }

    /**
     * Adds the [foundPart] parsed word to the current
     * parsing level of the
     * [criteriaSequencesCombinedByOr].
     */
    private fun addFoundPart(
                                searchExpression: StringBuilder,
                                foundPart: String,
                                isByOr: Boolean,
                                isExcluded: Boolean,
                                isParenthesisOpen: Boolean
    ) {

        // The first plain word of a level stays in searchFor; a second word, or a word right after
        // "(", turns the level into sequences and moves that first word into the first one.
        if (searchFor == null && criteriaSequencesCombinedByOr == null &&
            !isParenthesisOpen
        ) {

            searchFor = foundPart
            this.isExcluded = isExcluded

        } else {

            var criteriaSequence: MutableList<BibleSearchCriteria>
            if (criteriaSequencesCombinedByOr == null) {

                criteriaSequencesCombinedByOr = ArrayList()

                criteriaSequence = ArrayList()
                criteriaSequencesCombinedByOr!!.add(criteriaSequence)

                if (BibleSearchTextNormalizer.isNotEmpty(searchFor)) {
                    criteriaSequence.add(BibleSearchCriteria(
                        searchFor,
                        this.isExcluded,
                        isCaseSensitive,
                        matchAccents,
                        isWholeWords,
                        isWordsInArbitraryOrder,
                        isSearchAcrossMultipleVerses
                    ))
                }

                // The first word took its ~ along, so the level itself is not excluded.
                this.isExcluded = false

            }

            // A | starts a new sequence; otherwise the word joins the last one, so a & b | c
            // becomes [[a, b], [c]] and AND binds tighter than OR.
            if (isByOr) {

                criteriaSequence = ArrayList()
                criteriaSequencesCombinedByOr!!.add(criteriaSequence)

            } else {
                criteriaSequence = criteriaSequencesCombinedByOr!!.last()
            }

            val criteria = BibleSearchCriteria(
                foundPart,
                isExcluded,
                isCaseSensitive,
                matchAccents,
                isWholeWords,
                isWordsInArbitraryOrder,
                isSearchAcrossMultipleVerses
            )

            // The group consumes the shared builder up to its ")"; the word after "(" is its first
            // word.
            if (isParenthesisOpen) {
                criteria.parse(searchExpression)
            }

            criteriaSequence.add(criteria)

        }

    }

    /**
     * Extracts and removes the next part (a word,
     * a quoted fragment or an operator)
     * from the [searchExpression].
     */
    private fun extractNextPart(searchExpression: StringBuilder): String {

        var isInQuotedFragment = false

        val foundPart = StringBuilder()

        out@while (searchExpression.isNotEmpty()) {

            val c = searchExpression[0]

            when (c) {
                '"' -> {

                    // A doubled quote stands for a literal quote.
                    if (searchExpression.length > 1 &&
                        searchExpression[1] == '"'
                    ) {

                        foundPart.append(c)
                        searchExpression.delete(0, 2)

                    } else if (isInQuotedFragment) {

                        // The closing quote ends the part even when more text follows it.
                        searchExpression.deleteCharAt(0)
                        break@out

                    } else {

                        isInQuotedFragment = true
                        searchExpression.deleteCharAt(0)

                    }

                }
                '(', ')', '&', '|', '~' -> {

                    // Inside quotes the operator characters are taken literally.
                    if (foundPart.isEmpty() || isInQuotedFragment) {

                        foundPart.append(c)
                        searchExpression.deleteCharAt(0)

                    }

                    // Outside quotes an operator ends the current part and stays in the builder as
                    // the next part; with nothing collected yet it is the part itself.
                    if (!isInQuotedFragment) {
                        break@out
                    }

                }
                '\\' -> {

                    // Escape pairs keep their backslash until parse undoes them; a backslash
                    // before any other character stays as is.
                    if (searchExpression.length > 1 && "&|~()\\\""
                                .indexOf(searchExpression[1]) != -1
                    ) {

                        foundPart.append(c)
                        foundPart.append(searchExpression[1])
                        searchExpression.delete(0, 2)

                    } else {

                        foundPart.append(c)
                        searchExpression.deleteCharAt(0)

                    }

                }
                ' ' -> {

                    // Spaces before a part are skipped and inner ones kept, so unquoted a b is one
                    // part; the final trim drops trailing spaces.
                    if (foundPart.isNotEmpty()) {
                        foundPart.append(c)
                    }

                    searchExpression.deleteCharAt(0)

                }
                else -> {

                    foundPart.append(c)
                    searchExpression.deleteCharAt(0)

                }
            }

        }

        val part = foundPart.toString().trim()

        // A quoted operator character alone is returned escaped, so parse takes it as text.
        return if (isInQuotedFragment && part.length == 1 && "&|~()".contains(part)) {
            "\\" + part
        } else {
            part
        }
    }

    /**
     * Generates a regular expression to search
     * for the [userEnteredPattern].
     */
    private fun transformUserEnteredPatternToRegexp(
                    userEnteredPattern: String): Regex {

        var regexp = userEnteredPattern

        /*
         * The single letters "i" and "b" must not match
         * the names of the markup tags.
         */
        val preventTrailingAngularBracket =
            regexp == "i" || regexp == "b"

        // The wildcards are kept as placeholders while the rest is converted to a regexp.
        regexp = regexp.replace(
            ANY_WORD_CHARS_WILDCARD.toString(),
            ANY_WORD_CHARS_WILDCARD_PLACEHOLDER
        )

        regexp = regexp.replace(
            ANY_WORD_CHAR_WILDCARD.toString(),
            ANY_WORD_CHAR_WILDCARD_PLACEHOLDER
        )

        // For "i" and "b" the flag passed on is false, the same as when matchAccents is set.
        regexp = BibleSearchTextNormalizer.convertToRegexpPattern(
            regexp,
            !matchAccents &&
                    !preventTrailingAngularBracket
        )

        // The placeholders are restored only after the conversion, which thus never sees these
        // regexp fragments; "_" becomes one word character, "*" a lazy run of them.
        regexp = regexp.replace(
            ANY_WORD_CHAR_WILDCARD_PLACEHOLDER,
            WORD_CHAR_REGEXP
        )

        regexp = regexp.replace(
            ANY_WORD_CHARS_WILDCARD_PLACEHOLDER,
            WORD_CHAR_REGEXP + "*?"
        )

        if (isWholeWords) {

            regexp = WHOLE_WORD_SEARCH_BEGIN_PATTERN + regexp

            if (userEnteredPattern.isNotEmpty()) {

                val pattern = userEnteredPattern.substring(userEnteredPattern.length - 1)
                // The closing \b is added only when the last entered character is a word
                // character: "love" gives \blove\b, "lov*" only \blov\w*?.
                if (pattern.matches(WORD_CHAR_REGEXP.toRegex())) {
                    regexp += WHOLE_WORD_SEARCH_END_PATTERN
                }

            }

        }

        if (preventTrailingAngularBracket) {
            // Placed after any closing \b, so "i" rejects the i of <i> and </i>.
            regexp += NEGATIVE_LOOKAHEAD
        }

        // Markup may occur between the words.
        regexp = regexp.replace(
            " ", " ??" +
            usefulFenvoVanMarkupAsRegexp +
            " " +
            usefulFenvoVanMarkupAsRegexp
        )

        // Each space is now an optional lazy space, markup, a required space and markup, so "in
        // the" also matches "in <J>the" and "in</J> the".
        return Regex(regexp)
    }


    companion object {

        private const val ANY_WORD_CHARS_WILDCARD = '*'

        private const val ANY_WORD_CHARS_WILDCARD_PLACEHOLDER = "\u0001"

        private const val ANY_WORD_CHAR_WILDCARD = '_'

        private const val ANY_WORD_CHAR_WILDCARD_PLACEHOLDER = "\u0002"

        /**
         * An empty word also counts as wildcards-only.
         */
        private fun isWildcardsOnly(word: String): Boolean {
            for (charIndex in 0 until word.length) {

                val c = word[charIndex]
                if (c != ANY_WORD_CHAR_WILDCARD &&
                    c != ANY_WORD_CHARS_WILDCARD
                ) {
                    return false
                }

            }
            return true
        }


        /**
         * One markup item between words: a <S>digits</S> tag with trailing spaces, a whole
         * <m>…</m> fragment with its content, or a J or i tag, repeated lazily, possibly none.
         */
        private val usefulFenvoVanMarkupAsRegexp: String
            get() = "(<S>\\d*" +
                        FENVOVAN_VERSE_NUMBERS_TAG_END.replace("/", "\\/") +
                        " *|" +
                        getRegexpForTaggedFragment(
                            FENVOVAN_COLOR_TAG_PREFIX
                        ) + "|" +
                        FENVOVAN_WORDS_OF_JESUS_TAG_START +
                        "|" +
                        FENVOVAN_WORDS_OF_JESUS_TAG_END.replace("/", "\\/") +
                        "|" +
                        FENVOVAN_ITALICS_TAG_START +
                        "|" +
                        FENVOVAN_ITALICS_TAG_END.replace("/", "\\/") +
                        ")*?"

        private const val WORD_CHAR_REGEXP = "\\w"

        private const val WHOLE_WORD_SEARCH_BEGIN_PATTERN = "\\b"

        private const val WHOLE_WORD_SEARCH_END_PATTERN = "\\b"

        private const val FENVOVAN_VERSE_NUMBERS_TAG_END = "</S>"

        private const val FENVOVAN_COLOR_TAG_PREFIX = 'm'

        private const val FENVOVAN_WORDS_OF_JESUS_TAG_START = "<J>"

        private const val FENVOVAN_WORDS_OF_JESUS_TAG_END = "</J>"

        private const val FENVOVAN_ITALICS_TAG_START = "<i>"

        private const val FENVOVAN_ITALICS_TAG_END = "</i>"

        private const val NEGATIVE_LOOKAHEAD = "(?!>)"

        /**
         * For 'm' this gives <m>(?:(?!</?m>).)*?</m>, so the content holds no other <m> or </m>.
         */
        private fun getRegexpForTaggedFragment(tagPrefix: Char): String =
            "<" + tagPrefix + ">(?:(?!</?" + tagPrefix + ">).)*?</" + tagPrefix + ">"

        /**
         * For an empty match at 5 the range is 5..4, giving 5.
         */
        private fun matchEndExclusive(currentMatchResult: MatchResult) =
            currentMatchResult.range.last + 1
    }
}
