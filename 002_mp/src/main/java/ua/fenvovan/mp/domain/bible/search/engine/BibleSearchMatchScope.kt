/*
 * Restricts where search matches may fall inside one verse's marked-up text by keeping a list of
 * allowed character ranges, where null means no restriction. forVerse builds the scope step by
 * step. It starts unrestricted, replaces that with the ranges of highlighted or underlined words
 * when that search is on, then narrows it by intersecting with the spans inside <J></J> and
 * <i></i> tags. All ranges are offsets into the same marked-up string, so ranges from different
 * sources can be intersected directly, and a caller tests each candidate match with allowsMatch. A
 * step that finds nothing usable yields rejectAll.
 */
package ua.fenvovan.mp.domain.bible.search.engine

import ua.fenvovan.mp.domain.bible.search.BibleSearchHighlightedWord

/**
 * [BibleSearchMatchScope] is used to handle requirement
 * if search results should only include matches
 * - having words with specific highlighting, underlines
 * and/or
 * - belonging to red words, or inserted words
 * - etc.
 */
class BibleSearchMatchScope private constructor(
    val allowedRanges: List<CharacterRange>?,
) {
    /**
     * True both for null, which means no limits, and for an empty list, so this cannot tell "allow
     * all" from "allow none"; createForHighlightedWords calls it on a scope that is either null or
     * holds a freshly built list.
     */
    fun isEmpty(): Boolean = allowedRanges == null || allowedRanges.isEmpty()

    /**
     * A match is allowed only when one valid range contains it whole, so a match straddling two
     * separate ranges is refused. Example: with ranges [4,10) and [12,20), match [5,9) passes and
     * [8,14) does not.
     */
    fun allowsMatch(startCharInclusive: Int, endCharacterExclusive: Int): Boolean =
        if (allowedRanges == null) {
            true
        } else {
            allowedRanges.any { allowedRange ->
                allowedRange.isValid()
                    && startCharInclusive >= allowedRange.startCharInclusive
                    && endCharacterExclusive <= allowedRange.endCharacterExclusive
            }
        }

    /**
     * Both scopes must hold a list; intersect handles the null cases before calling this. Every
     * pair of ranges is overlapped, valid overlaps are kept without exact duplicates, and the
     * result is then sorted and merged into a compact list.
     */
    private fun intersectWith(another: BibleSearchMatchScope): BibleSearchMatchScope {
        val ranges = requireNotNull(allowedRanges) { "allowedRanges is null" }
        val otherRanges = requireNotNull(another.allowedRanges) { "another.allowedRanges is null" }

        val overlappingRanges = mutableListOf<CharacterRange>()
        ranges.forEach { range1 ->
            otherRanges.forEach { range2 ->
                val overlap = CharacterRange.overlap(range1, range2)
                if (overlap.isValid() && !overlappingRanges.contains(overlap)) {
                    overlappingRanges.add(overlap)
                }
            }
        }
        val optimizedOverlappingRanges = CharacterRange.sortAndCombineOverlapping(overlappingRanges)

        return if (optimizedOverlappingRanges.isEmpty()) { // no overlapping => no match
            rejectAll()
        } else {
            BibleSearchMatchScope(allowedRanges = optimizedOverlappingRanges)
        }
    }

    companion object {
        /**
         * The list holds one range rather than none, so isEmpty reports false and intersect treats
         * it as a real restriction, not as "no limits"; whether allowsMatch accepts anything then
         * depends on isValid of that single range.
         */
        fun rejectAll(): BibleSearchMatchScope =
            BibleSearchMatchScope(allowedRanges = mutableListOf(CharacterRange.invalid)) // corner case

        /**
         * [verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase] is expected to have
         * only useful tags inside, like
         * - highlighting
         * - underlines
         * - inserted words
         * - etc.
         */
        fun forVerse(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
            highlightedWords: List<BibleSearchHighlightedWord>?,
            isSpaceSeparated: Boolean,
            isSearchingWordHighlights: Boolean,
            isSearchingAllWordUnderlineColors: Boolean,
            isSearchingAllWordUnderlineTypes: Boolean,
            isSearchingUnderlineColorAndStyleTogether: Boolean,
            searchWordUnderlineColorIndexes: Set<Int>,
            searchWordUnderlineTypeIndexes: Set<Int>,
            isSearchingAllWordHighlightColors: Boolean,
            searchWordHighlightColorIndexes: Set<Int>,
            isSearchingInWordsOfJesus: Boolean,
            isSearchingInInsertedWords: Boolean,
        ): BibleSearchMatchScope {
            // Stays null, allowing everything, when none of the three filters is switched on.
            var matchScope = BibleSearchMatchScope(allowedRanges = null) // no limits by default

            // The highlight scope replaces the default outright, since no restriction has been
            // applied before it.
            if (isSearchingWordHighlights) {
                matchScope = createForHighlightedWords(
                    verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                    highlightedWords,
                    isSpaceSeparated,
                    isSearchingAllWordUnderlineColors,
                    isSearchingAllWordUnderlineTypes,
                    isSearchingUnderlineColorAndStyleTogether,
                    searchWordUnderlineColorIndexes,
                    searchWordUnderlineTypeIndexes,
                    isSearchingAllWordHighlightColors,
                    searchWordHighlightColorIndexes,
                )
            }

            if (isSearchingInWordsOfJesus) { // restricted to words of Jesus(<J></J>)
                // The tag scope is passed as mandatory and the current scope as optional, so an
                // unrestricted current scope simply yields the tag ranges.
                matchScope = intersect(
                    createForWordsOfJesus(verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase),
                    matchScope,
                )
            }

            if (isSearchingInInsertedWords) { // restricted to inserted words(<i></i>)
                matchScope = intersect(
                    createForInsertedWords(verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase),
                    matchScope,
                )
            }

            return matchScope
        }

        private fun createForHighlightedWords(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
            highlightedWords: List<BibleSearchHighlightedWord>?,
            isSpaceSeparated: Boolean,
            isSearchingAllWordUnderlineColors: Boolean,
            isSearchingAllWordUnderlineTypes: Boolean,
            isSearchingUnderlineColorAndStyleTogether: Boolean,
            searchWordUnderlineColorIndexes: Set<Int>,
            searchWordUnderlineTypeIndexes: Set<Int>,
            isSearchingAllWordHighlightColors: Boolean,
            searchWordHighlightColorIndexes: Set<Int>,
        ): BibleSearchMatchScope {
            // With no highlighted words this stays null, which isEmpty counts as empty, so the
            // method returns rejectAll: searching by highlights in a verse without highlights
            // allows no match.
            val allowedRanges =
                if (highlightedWords.isNullOrEmpty()) {
                    null
                } else {
                    // Entries are consumed in list order, one per word whose number equals the
                    // current entry, so the list must be in ascending wordNumber order; an entry
                    // whose number never comes up blocks every later entry.
                    var highlightedWordIndex = 0

                    // leftPartBuilder holds the text already walked, so its length is the offset
                    // of the current word in the full verse text; rightPart is what remains.
                    val leftPartBuilder = StringBuilder()
                    var rightPart = verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase
                    val currentWordNumber = MutableInt()
                    mutableListOf<CharacterRange>().apply {
                        while (highlightedWordIndex < highlightedWords.size) {
                            val currentWord = BibleSearchMatcher
                                .getNextWordKeepingTagExceptStrongNumberAsPartOfWord(
                                    rightPart,
                                    isSpaceSeparated,
                                    currentWordNumber,
                                )
                            // Stops once no word remains, even if highlight entries are left
                            // unconsumed.
                            if (BibleSearchTextNormalizer.isEmpty(currentWord)) {
                                break
                            }

                            val highlightedWord = highlightedWords[highlightedWordIndex]
                            if (currentWordNumber.get() == highlightedWord.wordNumber) {
                                if (BibleSearchMatcher.isHighlightOrUnderlineTypeMatchingSearchSettings(
                                        highlightedWord.highlight.colorIndexValue,
                                        isSearchingAllWordUnderlineColors,
                                        isSearchingAllWordUnderlineTypes,
                                        isSearchingUnderlineColorAndStyleTogether,
                                        searchWordUnderlineColorIndexes,
                                        searchWordUnderlineTypeIndexes,
                                        isSearchingAllWordHighlightColors,
                                        searchWordHighlightColorIndexes,
                                    )
                                ) {
                                    // Adjacent matching words are merged into one range. Example:
                                    // the last range is [0,6) and the next matching word is 4
                                    // characters long starting at 6, so the range grows to [0,10)
                                    // instead of adding [6,10).
                                    if (isNotEmpty()
                                        && last().endCharacterExclusive == leftPartBuilder.length
                                    ) {
                                        last().moveEndCharacterFurtherBy(currentWord.length)
                                    } else {
                                        add(
                                            CharacterRange(
                                                startCharInclusive = leftPartBuilder.length,
                                                endCharacterExclusive = leftPartBuilder.length + currentWord.length,
                                            )
                                        )
                                    }
                                }

                                // The entry is consumed whether or not its color or type matched
                                // the settings, so a highlight that fails the settings just adds
                                // no range.
                                highlightedWordIndex++
                            } // if currentWordNumber matches highlightedWord.wordNumber

                            leftPartBuilder.append(currentWord)
                            // Cutting by currentWord.length assumes the word is a prefix of
                            // rightPart, which keeps leftPartBuilder's length equal to the true
                            // offset.
                            rightPart = rightPart.substring(currentWord.length)
                        } // while
                    }
                }
            val matchScope = BibleSearchMatchScope(allowedRanges)
            // If no highlighted word passed the settings the list is empty, and every match is
            // rejected.
            return if (matchScope.isEmpty()) {
                rejectAll()
            } else {
                matchScope
            }
        }

        private fun createForWordsOfJesus(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
        ): BibleSearchMatchScope =
            createForMarkedPlaces(
                verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                "<J>",
                "</J>"
            )

        private fun createForInsertedWords(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
        ): BibleSearchMatchScope =
            createForMarkedPlaces(
                verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase,
                "<i>",
                "</i>"
            )

        /**
         * Ranges cover only the text strictly between the markers, excluding the markers, and the
         * markers are searched for case-sensitively. Example: "a<J>xy</J>b" gives the range [4,6).
         */
        private fun createForMarkedPlaces(
            verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase: String,
            beginMarker: String,
            endMarker: String,
        ): BibleSearchMatchScope {
            val characterRanges = mutableListOf<CharacterRange>()

            var beginMarkerPos = verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase
                .indexOf(beginMarker, 0, ignoreCase = false)
            // Each next begin marker is searched for after the previous end marker, so a begin
            // marker nested inside a pair is skipped and that range ends at the first end marker.
            while (beginMarkerPos >= 0) {
                val endMarkerPos = verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase
                    .indexOf(
                        endMarker,
                        beginMarkerPos + beginMarker.length,
                        ignoreCase = false,
                    )
                // A begin marker with no later end marker gets -1 from indexOf, which ends the
                // scan and drops that unclosed span.
                if (endMarkerPos > beginMarkerPos) {
                    characterRanges.add(
                        CharacterRange(
                            startCharInclusive = beginMarkerPos + beginMarker.length,
                            endCharacterExclusive = endMarkerPos,
                        )
                    )
                    beginMarkerPos = verseTextWithUsefulFenvoVanMarkupInStandardFormAdjustedCase
                        .indexOf(
                            beginMarker,
                            endMarkerPos + endMarker.length,
                            ignoreCase = false,
                        )
                } else {
                    beginMarkerPos = -1
                }
            }

            // A verse without these tags yields rejectAll, so no match passes.
            return if (characterRanges.isEmpty()) {
                rejectAll()
            } else {
                BibleSearchMatchScope(allowedRanges = characterRanges)
            }
        }

        /**
         * A null mandatory scope gives rejectAll, and a null optional scope returns mandatory
         * unchanged; only when both hold lists are their ranges overlapped.
         */
        private fun intersect(
            mandatory: BibleSearchMatchScope,
            optional: BibleSearchMatchScope,
        ): BibleSearchMatchScope =
            if (mandatory.allowedRanges == null) {
                rejectAll()
            } else {
                if (optional.allowedRanges == null) {
                    mandatory
                } else {
                    mandatory.intersectWith(optional)
                }
            }
    }
}
