/*
 * Marks up one found verse for the search results list, then renders the marked text twice: as a
 * styled AnnotatedString and as HTML for copying. buildVerseText drives a fixed pipeline over a
 * single string. First the matcher locates the matching places again, and each matched word is
 * wrapped in match markers, with Strong number info inserted. Then the <J> and <i> tag pairs
 * become marker pairs, user-highlighted words get underline markers, and the leftover Strong and
 * morphology tags are stripped. Match ranges are computed on the still-tagged text, so they must
 * be applied before any tag is removed. Every later step finds its positions in the string
 * produced by the step before it, and both renderers scan the same marker characters through
 * findNextMarkerAt.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em

import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchHighlightedWord
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchMatchScope
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchMatcher
import ua.fenvovan.mp.domain.bible.search.engine.BibleSearchTextNormalizer
import ua.fenvovan.mp.domain.bible.search.engine.CharacterRange
import ua.fenvovan.mp.domain.bible.search.engine.MutableInt
import ua.fenvovan.mp.domain.bible.strong.DefaultStrongNumberReplacementProvider
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProvider

/**
 * Markup processing of a found verse text for display in search results. The matching places are
 * found again in this particular verse text with the given [BibleSearchMatcher] and marked.
 *
 * All markup is temporarily added to the verse text as private use area characters:
 * - [MATCH_BEGIN] ([MATCH_END]), matching place;
 * - [JESUS_BEGIN] ([JESUS_END]), words of Jesus, if words of Jesus and inserted words markup are
 * displayed in the search results;
 * - [INSERTED_BEGIN] ([INSERTED_END]), inserted words;
 * - [USER_UNDERLINE_BEGIN] ([USER_UNDERLINE_END]), user underlining;
 * - [STRONG_INFO_BEGIN] ([STRONG_INFO_END]), Strong number and morphology info;
 * - [STRONG_BRACKET_BEGIN] ([STRONG_BRACKET_END]), square brackets around the Strong number info.
 * The markers are then turned into text styles for display, or into HTML for copying.
 */
object BibleSearchResultMarkup {

    /** Shown results content: the styled text and its HTML form for copying. */
    data class VerseText(val annotatedText: AnnotatedString, val copyHtmlText: String)

    /**
     * Each marker is a single UTF-16 character. The code relies on that when it counts two added
     * characters per marked word, when it deletes one trailing character to drop a begin marker,
     * and when it steps one character past an end marker.
     */
    private const val MATCH_BEGIN = "\uFFF0"
    private const val MATCH_END = "\uFFF1"
    private const val JESUS_BEGIN = "\uFFF2"
    private const val JESUS_END = "\uFFF3"
    private const val INSERTED_BEGIN = "\uFFF4"
    private const val INSERTED_END = "\uFFF5"
    private const val USER_UNDERLINE_BEGIN = "\uFFF6"
    private const val USER_UNDERLINE_END = "\uFFF7"
    private const val STRONG_INFO_BEGIN = "\uFFF8"
    private const val STRONG_INFO_END = "\uFFF9"
    private const val STRONG_BRACKET_BEGIN = "\uFFFA"
    private const val STRONG_BRACKET_END = "\uFFFB"

    /**
     * Lookup table used by findNextMarkerAt. A marker token missing from here would not be
     * recognised, and both renderers would copy it into their output as ordinary text.
     */
    private val markers = listOf(
        MarkerEntry(MATCH_BEGIN, MarkerKind.MATCH_BEGIN),
        MarkerEntry(MATCH_END, MarkerKind.MATCH_END),
        MarkerEntry(JESUS_BEGIN, MarkerKind.JESUS_BEGIN),
        MarkerEntry(JESUS_END, MarkerKind.JESUS_END),
        MarkerEntry(INSERTED_BEGIN, MarkerKind.INSERTED_BEGIN),
        MarkerEntry(INSERTED_END, MarkerKind.INSERTED_END),
        MarkerEntry(USER_UNDERLINE_BEGIN, MarkerKind.USER_UNDERLINE_BEGIN),
        MarkerEntry(USER_UNDERLINE_END, MarkerKind.USER_UNDERLINE_END),
        MarkerEntry(STRONG_INFO_BEGIN, MarkerKind.STRONG_INFO_BEGIN),
        MarkerEntry(STRONG_INFO_END, MarkerKind.STRONG_INFO_END),
        MarkerEntry(STRONG_BRACKET_BEGIN, MarkerKind.STRONG_BRACKET_BEGIN),
        MarkerEntry(STRONG_BRACKET_END, MarkerKind.STRONG_BRACKET_END),
    )

    private enum class MarkerKind {
        MATCH_BEGIN, MATCH_END,
        JESUS_BEGIN, JESUS_END,
        INSERTED_BEGIN, INSERTED_END,
        USER_UNDERLINE_BEGIN, USER_UNDERLINE_END,
        STRONG_INFO_BEGIN, STRONG_INFO_END,
        STRONG_BRACKET_BEGIN, STRONG_BRACKET_END,
    }

    private data class MarkerEntry(val token: String, val kind: MarkerKind)

    /**
     * One marker occurrence in a string: startIndex is where the token starts, and endIndex is the
     * position right after it, where scanning resumes.
     */
    private data class MarkerMatch(val startIndex: Int, val endIndex: Int, val kind: MarkerKind)

    /**
     * Builds the displayed text of the given [verse]. The [strongNumbersPrefix] is prepended to a
     * Strong number before its replacement is looked up.
     */
    fun buildVerseText(
        verse: BibleSearchFoundVerse,
        matcher: BibleSearchMatcher,
        displayOptions: BibleSearchResultDisplayOptions,
        strongNumbersPrefix: String = BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber),
    ): VerseText {
        /**
         * Markers are inserted once here, and both outputs below are derived from the same marked
         * string, so the copied text and the shown text carry the same words and Strong info.
         */
        val markedText = buildMarkedVerseText(
            verse.verseText, verse.highlightedWords, verse.bookNumber, verse.isSpaceSeparated,
            matcher, displayOptions, strongNumbersPrefix,
        )
        return VerseText(
            annotatedText = markedText.toAnnotatedString(displayOptions),
            copyHtmlText = markedText.toCopyHtml(),
        )
    }

    /**
     * Returns the verse text with its display markup as marker characters, after the <J> and <i>
     * tag pairs have been turned into ranges and the <S> and <m> areas have been passed through
     * removeMarkedPlaces.
     */
    private fun buildMarkedVerseText(
        verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase: String,
        highlightedWords: List<BibleSearchHighlightedWord>,
        bookNumber: Int,
        isSpaceSeparated: Boolean,
        matcher: BibleSearchMatcher,
        displayOptions: BibleSearchResultDisplayOptions,
        strongNumbersPrefix: String,
    ): String {
        // Match places are marked first, while the <J>, <i>, <S> and <m> tags are still in the
        // text. The matcher's ranges are offsets into that tagged text, so removing any tag
        // earlier would shift them.
        val verseTextWithOnlyWordsOfJesusAndInsertedWordsMarkup =
            addHighlightMarkersForMatchingPlaces(
                verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase,
                highlightedWords, bookNumber, isSpaceSeparated, matcher, displayOptions, strongNumbersPrefix,
            )

        // One range list is reused for both tag kinds. The tag remover clears it on each call and
        // fills it with offsets into the text it returns, and markRanges then receives that same
        // text together with the list.
        val taggedRanges = mutableListOf<CharacterRange>()
        var result = removeBeginAndEndTagAndFormRangesForTaggedAreas(
            verseTextWithOnlyWordsOfJesusAndInsertedWordsMarkup,
            "<J>", "</J>", taggedRanges,
        )
        // With the option off, both markers are empty, so markRanges returns its input unchanged
        // and only the tags are stripped.
        result = markRanges(
            result, taggedRanges,
            if (displayOptions.showJesusAndInsertedMarkup) JESUS_BEGIN else "",
            if (displayOptions.showJesusAndInsertedMarkup) JESUS_END else "",
        )

        result = removeBeginAndEndTagAndFormRangesForTaggedAreas(result, "<i>", "</i>", taggedRanges)
        // Inserted-word markers are always added, whatever the display option, because toCopyHtml
        // turns them into <i> tags. toAnnotatedString styles them only when
        // showJesusAndInsertedMarkup is set.
        result = markRanges(result, taggedRanges, INSERTED_BEGIN, INSERTED_END)

        // Underlining is the last marker step and works on text that already carries the match,
        // Strong info, Jesus and inserted markers.
        result = markHighlightedWordsAsUnderlined(result, highlightedWords, isSpaceSeparated)
        // Strong number and morphology tag areas are still present where their info was hidden,
        // and the <m> part stays after a shown number's </S>. They are passed through
        // removeMarkedPlaces and singleSpace only now, after the word-by-word steps above that
        // need them to recognise Strong number words.
        result = BibleSearchTextNormalizer.singleSpace(BibleSearchTextNormalizer.removeMarkedPlaces(result, "<S>", "</S>")!!)
        result = BibleSearchTextNormalizer.singleSpace(BibleSearchTextNormalizer.removeMarkedPlaces(result, "<m>", "</m>")!!)

        return result
    }

    /**
     * Returns the original-case verse text with each matched word wrapped in match markers and,
     * where shown, Strong number info inserted; the <J> and <i> tags are still in it.
     */
    private fun addHighlightMarkersForMatchingPlaces(
        verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase: String,
        highlightedWords: List<BibleSearchHighlightedWord>,
        bookNumber: Int,
        isSpaceSeparated: Boolean,
        matcher: BibleSearchMatcher,
        displayOptions: BibleSearchResultDisplayOptions,
        strongNumbersPrefix: String,
    ): String {
        val matchingPlaceRanges = mutableListOf<CharacterRange>()
        // Case-insensitive search looks in a lowercased copy. The ranges found there are later
        // applied to the original-case text, so toLowerCaseKeepingTags must keep every character
        // at its position.
        val verseTextToSearchIn = if (matcher.isCaseSensitiveSearch()) verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase
        else BibleSearchMatcher.toLowerCaseKeepingTags(verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase)

        // The scope is built from the verse text, its highlighted words and the highlight,
        // underline, Jesus and inserted-word search options, and is passed to addMatchRanges,
        // which adds its ranges to matchingPlaceRanges.
        matcher.addMatchRanges(
            verseTextToSearchIn, matchingPlaceRanges,
            BibleSearchMatchScope.forVerse(
                verseTextToSearchIn, highlightedWords, isSpaceSeparated,
                displayOptions.searchingWordHighlights,
                displayOptions.searchingAllWordUnderlineColors,
                displayOptions.searchingAllWordUnderlineTypes,
                displayOptions.searchingUnderlineColorAndStyleTogether,
                displayOptions.searchWordUnderlineColorIndexes,
                displayOptions.searchWordUnderlineTypeIndexes,
                displayOptions.searchingAllWordHighlightColors,
                displayOptions.searchWordHighlightColorIndexes,
                displayOptions.searchingInWordsOfJesus,
                displayOptions.searchingInInsertedWords,
            )
        )
        // The word-by-word marking below walks the ranges in order and keeps a running offset, so
        // it needs them ascending and without overlap; that is why this combined list is what gets
        // passed on.
        val optimizedMatchRanges = CharacterRange.sortAndCombineOverlapping(matchingPlaceRanges)

        // every word of a matching place gets its own match markers
        return markRangesWordByWordAndProcessStrongNumbers(
            bookNumber, verseTextWithUsefulFenvoVanMarkupInStandardFormUnchangedCase, isSpaceSeparated,
            optimizedMatchRanges, displayOptions, strongNumbersPrefix,
        )
    }

    /**
     * Removes every beginTag/endTag pair and records the text between them as a range in the
     * returned text. For "a<J>bc</J>d", the result is "abcd" with the range 1 to 3. A begin tag
     * with no end tag after it makes the range run to the end of the text. The ranges come out
     * ascending and disjoint, as markRanges needs.
     */
    private fun removeBeginAndEndTagAndFormRangesForTaggedAreas(
        verseTextInStandardFormUnchangedCaseWithMarkup: String,
        beginTag: String,
        endTag: String,
        taggedRangesToForm: MutableList<CharacterRange>,
    ): String {
        // Ranges from an earlier call on the same list would point into a different string, so
        // they are dropped first.
        taggedRangesToForm.clear()
        val processedTextBuilder = StringBuilder()
        var remainingText = verseTextInStandardFormUnchangedCaseWithMarkup

        while (remainingText.isNotEmpty()) {
            val beginTagPosition = remainingText.indexOf(beginTag)
            if (beginTagPosition >= 0) { // found a begin tag
                // copies text up to the begin tag, then finds text up to the end tag and adds it as a range
                processedTextBuilder.append(remainingText.substring(0, beginTagPosition))
                remainingText = remainingText.substring(beginTagPosition + beginTag.length)
                var endTagPosition = remainingText.indexOf(endTag)
                // Appending the end tag lets the shared code below skip over it, which leaves the
                // remaining text empty so the loop ends.
                if (endTagPosition < 0) { // end tag not found
                    endTagPosition = remainingText.length
                    remainingText += endTag
                }

                // The start is the builder length, which is the offset in the tag-free output, not
                // in the input.
                taggedRangesToForm += CharacterRange(processedTextBuilder.length, processedTextBuilder.length + endTagPosition)
                // copies the tagged text without its tags
                processedTextBuilder.append(remainingText.substring(0, endTagPosition))
                remainingText = remainingText.substring(endTagPosition + endTag.length)
            } else { // no begin tags found - copies all the remaining text
                processedTextBuilder.append(remainingText) // text up to the end of the string
                remainingText = ""
            }
        }

        return processedTextBuilder.toString()
    }

    /**
     * Wraps each range of the text in beginMarker and endMarker and copies the gaps between ranges
     * unchanged. Ranges must be ascending, non-overlapping offsets into this exact text. For
     * "abcd" with the range 1 to 3, the result is "a", begin marker, "bc", end marker, "d".
     */
    private fun markRanges(
        verseTextInStandardFormUnchangedCaseWithMarkup: String,
        sortedRanges: List<CharacterRange>,
        beginMarker: String,
        endMarker: String,
    ): String {
        // If both markers are empty, nothing would be added, so the text is returned as it is.
        return if (beginMarker.isNotEmpty() || endMarker.isNotEmpty()) {
            val markedVerseTextBuilder = StringBuilder()

            var previousRange: CharacterRange? = null

            for (range in sortedRanges) {
                markedVerseTextBuilder
                    .append(verseTextInStandardFormUnchangedCaseWithMarkup
                        .substring(previousRange?.endCharacterExclusive ?: 0, range.startCharInclusive))
                    .append(beginMarker)
                    .append(verseTextInStandardFormUnchangedCaseWithMarkup
                        .substring(range.startCharInclusive, range.endCharacterExclusive))
                    .append(endMarker)

                previousRange = range
            }

            markedVerseTextBuilder.append(verseTextInStandardFormUnchangedCaseWithMarkup
                .substring(previousRange?.endCharacterExclusive ?: 0))

            markedVerseTextBuilder.toString()
        } else verseTextInStandardFormUnchangedCaseWithMarkup
    }

    /**
     * Works in two passes. The first wraps every word inside each matching place in its own match
     * marker pair, keeping trailing spaces outside the pair so the highlight never covers the gap
     * between words. The second runs when Strong numbers are shown or a matched word was a number.
     * It inserts bracketed info for Strong number words that are matched or come right after
     * highlighting, or for all of them when that setting is on.
     */
    private fun markRangesWordByWordAndProcessStrongNumbers(
        bookNumber: Int,
        verseTextInStandardFormUnchangedCaseWithMarkup: String,
        isSpaceSeparated: Boolean,
        sortedRanges: List<CharacterRange>,
        displayOptions: BibleSearchResultDisplayOptions,
        strongNumbersPrefix: String,
    ): String {
        // When the options carry no provider, the default provider supplies the replacement for a
        // Strong number.
        val strongReplacementProvider: StrongNumberReplacementProvider =
            displayOptions.strongNumberReplacementProvider ?: DefaultStrongNumberReplacementProvider()
        val showStrongNumbers = displayOptions.showStrongNumbers
        val showStrongNumbersInAllWords = displayOptions.strongShowingSettings.showInAllWords
        val showMorphology = displayOptions.strongShowingSettings.showMorphology

        var markedVerseText = verseTextInStandardFormUnchangedCaseWithMarkup
        // Ranges hold offsets into the unmarked text. addedLength counts the marker characters
        // inserted so far, two per marked word, and shifts every later range by that amount; after
        // marking "in the", it has grown by 4.
        var addedLength = 0
        // Set when any matched word is a number. This forces the second pass even if Strong
        // numbers are hidden, so that a hit on a number is turned into shown info.
        var somethingWasFoundIsStrongNumber = false

        for (range in sortedRanges) { // matching places
            val leftPart = markedVerseText.substring(0, addedLength + range.startCharInclusive)
            val rightPart = markedVerseText.substring(addedLength + range.endCharacterExclusive)

            var textToMark = markedVerseText
                .substring(addedLength + range.startCharInclusive, addedLength + range.endCharacterExclusive)

            val markedTextBuilder = StringBuilder() // current increment is built, to be added to the existing part of the verse text

            while (true) {
                // Each returned word is taken as a prefix of textToMark, trailing spaces included;
                // an empty word ends this matching place.
                val word = BibleSearchMatcher.getNextWordKeepingTagExceptStrongNumberAsPartOfWord(textToMark, isSpaceSeparated, null)
                if (BibleSearchTextNormalizer.isEmpty(word)) break

                if (BibleSearchTextNormalizer.isNumber(word)) {
                    somethingWasFoundIsStrongNumber = true
                }

                var trimmedWord = word
                var trailingSpaces = ""

                // Trailing spaces are moved out of the word so they land after the end marker: "in
                // " becomes begin marker, "in", end marker, " ".
                while (trimmedWord.isNotEmpty() && trimmedWord.last() == ' ') {
                    trimmedWord = trimmedWord.substring(0, trimmedWord.length - 1)
                    trailingSpaces += " "
                }

                textToMark = if (word.length < textToMark.length) textToMark.substring(word.length) else ""

                markedTextBuilder
                    .append(MATCH_BEGIN)
                    .append(trimmedWord)
                    .append(MATCH_END)
                    .append(trailingSpaces)

                addedLength += 2 // one begin and one end marker character
            }

            markedVerseText = leftPart + markedTextBuilder.toString() + rightPart
        }

        // The second pass rebuilds the whole text word by word and carries highlight state from
        // one word to the next.
        if (showStrongNumbers || somethingWasFoundIsStrongNumber) {
            var newMarkedVerseText = markedVerseText
            val finalMarkedTextBuilder = StringBuilder() // the text to be rendered, with the Strong number info where it is shown

            // True while a match begin marker has been copied without a closing end marker, so a
            // Strong number word met in between belongs to the highlighted run.
            var inHighlightedText = false
            // True if the word copied just before had a begin marker or a closing end marker; a
            // Strong number word right after it then shows its info.
            var lastWordHasExplicitHighlighting = false

            while (true) {
                val word = BibleSearchMatcher.getNextWordKeepingTagExceptStrongNumberAsPartOfWord(newMarkedVerseText, isSpaceSeparated, null)
                if (BibleSearchTextNormalizer.isEmpty(word)) break

                newMarkedVerseText = if (word.length < newMarkedVerseText.length)
                    newMarkedVerseText.substring(word.length) else ""

                val strongNumberAndMorphologyTagBeginPos = word.indexOf("<S>")

                if (strongNumberAndMorphologyTagBeginPos != 0) { // means it doesn't start with a Strong number - copies as is, keeping markup
                    finalMarkedTextBuilder.append(word)

                    // To tell whether this word leaves a match open, its first begin marker is
                    // compared with the first end marker that really closes the highlighting.
                    val highlightingBeginPos = word.indexOf(MATCH_BEGIN)

                    var highlightingEndPos = -1
                    var highlightingEndPosCandidate = 0

                    do {
                        highlightingEndPosCandidate = word.indexOf(MATCH_END, highlightingEndPosCandidate)
                        if (highlightingEndPosCandidate >= 0) {
                            val wordAfterMatchEndMarker = word.substring(highlightingEndPosCandidate + 1)
                            if (!wordAfterMatchEndMarker.startsWith(MATCH_BEGIN)) { // an end marker directly followed by a begin marker doesn't end the highlighting
                                highlightingEndPos = highlightingEndPosCandidate
                                break
                            }
                        } else break
                        // Skips the end marker and the begin marker right after it; both are one
                        // character, so the search moves two positions on.
                        highlightingEndPosCandidate += 2
                    } while (highlightingEndPosCandidate >= 0)

                    // A begin marker with no closing end marker after it leaves the highlight open
                    // past this word. A closing end marker after the begin marker, or with no
                    // begin marker at all, closes it, and a word with neither keeps the previous
                    // state.
                    if (highlightingBeginPos >= 0 && highlightingEndPos < highlightingBeginPos)
                        inHighlightedText = true
                    else if (highlightingEndPos >= 0 && highlightingBeginPos < highlightingEndPos)
                        inHighlightedText = false

                    lastWordHasExplicitHighlighting = highlightingBeginPos >= 0 || highlightingEndPos > 0
                } else { // starts with a Strong number
                    // Morphology is shown only if <m> comes after the start of the word and </m>
                    // after that; it is added with a leading space inside the brackets.
                    val morphologyTagBeginPos = word.indexOf("<m>")
                    val morphologyTagEndPos = word.indexOf("</m>")

                    val morphology = if (showMorphology && morphologyTagBeginPos > 0 && morphologyTagEndPos > morphologyTagBeginPos)
                        " " + word.substring(morphologyTagBeginPos + "<m>".length, morphologyTagEndPos)
                    else ""

                    // When both settings are on, info is shown for every Strong number word.
                    // Otherwise it is shown only when the word is inside or right after
                    // highlighting, or carries a hit itself.
                    if ((showStrongNumbers && showStrongNumbersInAllWords)
                        || inHighlightedText || lastWordHasExplicitHighlighting
                        || word.contains(MATCH_BEGIN)
                    ) {
                        // The tagged part runs through the first </S>. Without one it is empty, no
                        // info is added, and the whole word is copied below as the ending.
                        val strongNumberAndMorphologyTagEndPos = word.indexOf("</S>")
                        val taggedStrongNumberPossiblyWithHitHighlighting = if (strongNumberAndMorphologyTagEndPos > 0)
                            word.substring(0, strongNumberAndMorphologyTagEndPos + "</S>".length) else ""

                        val strongNumberPossiblyWithHitHighlighting = taggedStrongNumberPossiblyWithHitHighlighting
                            .replace("<S>", "")
                            .replace("</S>", "")
                            .trim()

                        if (BibleSearchTextNormalizer.isNotEmpty(taggedStrongNumberPossiblyWithHitHighlighting)) {
                            val strongNumberWithHitHighlighting: String
                            val strongNumber: String

                            // A hit inside the number keeps its markers for display, while the
                            // provider receives the number with the markers removed and is told
                            // that it was hit.
                            if (strongNumberPossiblyWithHitHighlighting.contains(MATCH_BEGIN)) {
                                strongNumberWithHitHighlighting = strongNumberPossiblyWithHitHighlighting
                                strongNumber = strongNumberWithHitHighlighting
                                    .replace(MATCH_BEGIN, "")
                                    .replace(MATCH_END, "")
                            } else {
                                strongNumberWithHitHighlighting = ""
                                strongNumber = strongNumberPossiblyWithHitHighlighting
                            }

                            // The prefix is prepended before the lookup, so "1234" with a prefix
                            // "P" is looked up as "P1234".
                            val finalStrongNumber = strongReplacementProvider.getReplacement(
                                strongNumbersPrefix + strongNumber, strongNumberWithHitHighlighting.isNotEmpty())

                            val finalMarkedText = finalMarkedTextBuilder.toString()
                            // Dropping this begin marker here, and a leading end marker from the
                            // ending below, keeps the match markers paired. This matters because
                            // toAnnotatedString closes whatever style was opened last.
                            if (finalMarkedText.endsWith(MATCH_BEGIN)) {
                                // a match begin marker right before the Strong number info is dropped
                                finalMarkedTextBuilder.delete(finalMarkedText.length - 1, finalMarkedText.length)
                            }

                            // With no hit, the replacement alone is shown. With a hit and a
                            // replacement equal to the number, the marked number is shown;
                            // otherwise both are shown, for example the marked "1234", a space,
                            // then its replacement.
                            val strongNumberInfo = when {
                                strongNumberWithHitHighlighting.isEmpty() -> finalStrongNumber
                                finalStrongNumber == strongNumber -> strongNumberWithHitHighlighting
                                else -> "$strongNumberWithHitHighlighting $finalStrongNumber"
                            }

                            // The info is set off by spaces and wrapped in the info markers with
                            // the bracket markers inside them, so the end markers come in the
                            // reverse order of the begin markers.
                            finalMarkedTextBuilder
                                .append(' ')
                                .append(STRONG_INFO_BEGIN)
                                .append(STRONG_BRACKET_BEGIN)
                                .append('[')
                                .append(strongNumberInfo)
                                .append(morphology)
                                .append(']')
                                .append(STRONG_BRACKET_END)
                                .append(STRONG_INFO_END)
                                .append(' ')
                        }

                        // Whatever follows </S>, such as the <m> part, is copied on and cut out
                        // later in buildMarkedVerseText.
                        var ending = word.substring(taggedStrongNumberPossiblyWithHitHighlighting.length)

                        if (ending.startsWith(MATCH_END)) {
                            // if the Strong number had a hit which ended just at the end of it,
                            // the ending marker should be removed, because now the Strong number
                            // info comes
                            ending = ending.substring(MATCH_END.length)
                        }

                        finalMarkedTextBuilder.append(ending)
                    } else finalMarkedTextBuilder.append(word) // keeps Strong number and morphology tags as info is hidden
                }
            }

            return finalMarkedTextBuilder.toString()
        } else return markedVerseText
    }

    /**
     * Wraps each user-highlighted word in underline markers, numbering words through
     * currentWordNumber. highlightedWords must be in ascending wordNumber order, because the index
     * advances only when the current word number equals the next entry. The walk stops when all
     * entries are used or the text runs out, and the rest is appended unchanged.
     */
    private fun markHighlightedWordsAsUnderlined(
        verseTextInStandardFormUnchangedCaseWithMarkup: String,
        highlightedWords: List<BibleSearchHighlightedWord>,
        isSpaceSeparated: Boolean,
    ): String {
        if (highlightedWords.isEmpty()) return verseTextInStandardFormUnchangedCaseWithMarkup

        var textWithMarkedWords: String
        var highlightedWordIndex = 0

        var leftPartBuilder = StringBuilder()
        var rightPart = verseTextInStandardFormUnchangedCaseWithMarkup

        val currentWordNumber = MutableInt()

        while (highlightedWordIndex < highlightedWords.size) {
            val currentWord = BibleSearchMatcher.getNextWordKeepingTagExceptStrongNumberAsPartOfWord(
                rightPart, isSpaceSeparated, currentWordNumber)

            if (BibleSearchTextNormalizer.isEmpty(currentWord)) break

            if (currentWordNumber.get() == highlightedWords[highlightedWordIndex].wordNumber) {
                val underlinedWordBuilder = StringBuilder()
                    .append(USER_UNDERLINE_BEGIN)

                var ending = ""

                // If the next entry is the very next word, its spaces stay inside the underline so
                // it runs across the gap. For entries 3 and 4, word 3 keeps its trailing space
                // underlined and word 4 is trimmed.
                if (highlightedWordIndex < highlightedWords.size - 1
                    && highlightedWords[highlightedWordIndex + 1].wordNumber == highlightedWords[highlightedWordIndex].wordNumber + 1
                ) {
                    // case when it is not the last word of a group, so it isn't trimmed out of spaces
                    underlinedWordBuilder.append(currentWord)
                } else {
                    // cases when it is the last word of a group, or just one encountered
                    underlinedWordBuilder.append(currentWord.trim()) // trimmed off spaces

                    // trim() also drops leading spaces, and whatever run of spaces followed the
                    // word is replaced by exactly one, outside the underline.
                    if (isSpaceSeparated)
                        ending = " " // same reason why this was trimmed out - to not show underline from the end of the word to the next one
                }

                underlinedWordBuilder.append(USER_UNDERLINE_END)
                leftPartBuilder.append(underlinedWordBuilder)
                leftPartBuilder.append(ending)

                highlightedWordIndex++
            } else {
                leftPartBuilder.append(currentWord)
            }

            // currentWord is treated as a prefix of rightPart, so exactly that many characters are
            // cut off.
            rightPart = rightPart.substring(currentWord.length)
        }

        textWithMarkedWords = leftPartBuilder.toString() + rightPart
        return textWithMarkedWords
    }

    /**
     * Turns the marker string into styled text. Marker characters are not copied to the output.
     * Each begin marker pushes its style and each end marker pops the top style, whatever its
     * kind, so the pairs must nest properly. The base style sits at the bottom and is never popped
     * by an end marker.
     */
    private fun String.toAnnotatedString(
        displayOptions: BibleSearchResultDisplayOptions,
    ): AnnotatedString {
        val baseStyle = if (displayOptions.contentTextColor == Color.Unspecified) SpanStyle()
        else SpanStyle(color = displayOptions.contentTextColor)
        val matchStyle = SpanStyle(color = displayOptions.foundTextHighlightColor, fontWeight = FontWeight.Bold)
        val jesusStyle = SpanStyle(fontWeight = FontWeight.Bold)
        val insertedStyle = SpanStyle(fontStyle = FontStyle.Italic)
        val userUnderlineStyle = SpanStyle(textDecoration = TextDecoration.Underline)
        val strongInfoStyle = SpanStyle(color = displayOptions.strongNumberInfoColor)
        val strongBracketStyle = SpanStyle(color = displayOptions.strongNumberInfoColor, fontSize = 0.85.em)

        return buildAnnotatedString {
            pushStyle(baseStyle)
            // Counts the pushed styles, base included. This stops unmatched end markers from
            // popping the base and lets every style still open be popped at the end.
            var styleDepth = 1

            fun SpanStyle.openScope() {
                pushStyle(this)
                styleDepth++
            }

            fun closeScope() {
                if (styleDepth > 1) {
                    pop()
                    styleDepth--
                }
            }

            var index = 0

            while (index < this@toAnnotatedString.length) {
                val marker = findNextMarkerAt(this@toAnnotatedString, index)

                if (marker == null) {
                    append(this@toAnnotatedString.substring(index))
                    break
                }

                if (marker.startIndex > index) {
                    append(this@toAnnotatedString.substring(index, marker.startIndex))
                }

                when (marker.kind) {
                    MarkerKind.MATCH_BEGIN -> matchStyle.openScope()
                    MarkerKind.MATCH_END -> closeScope()
                    MarkerKind.JESUS_BEGIN -> jesusStyle.openScope()
                    MarkerKind.JESUS_END -> closeScope()
                    // Inserted markers are always in the text because they feed the copy HTML.
                    // Here they are skipped when the option is off, with begin and end skipped
                    // together so the style stack stays balanced.
                    MarkerKind.INSERTED_BEGIN -> if (displayOptions.showJesusAndInsertedMarkup) insertedStyle.openScope()
                    MarkerKind.INSERTED_END -> if (displayOptions.showJesusAndInsertedMarkup) closeScope()
                    MarkerKind.USER_UNDERLINE_BEGIN -> userUnderlineStyle.openScope()
                    MarkerKind.USER_UNDERLINE_END -> closeScope()
                    MarkerKind.STRONG_INFO_BEGIN -> strongInfoStyle.openScope()
                    MarkerKind.STRONG_INFO_END -> closeScope()
                    MarkerKind.STRONG_BRACKET_BEGIN -> strongBracketStyle.openScope()
                    MarkerKind.STRONG_BRACKET_END -> closeScope()
                }

                // Resuming right after the marker leaves its character out of the output.
                index = marker.endIndex
            }

            // closes the base style and any styles left open
            while (styleDepth > 0) {
                pop()
                styleDepth--
            }
        }
    }

    /**
     * The verse text for the clipboard: inserted words are wrapped in `<i>` tags, all other
     * markers are dropped.
     */
    private fun String.toCopyHtml(): String {
        val result = StringBuilder(this.length + 16)
        var index = 0

        while (index < this.length) {
            val marker = findNextMarkerAt(this, index)

            if (marker == null) {
                result.append(this, index, this.length)
                break
            }

            result.append(this, index, marker.startIndex)

            // Only inserted markers become tags. Strong number info in brackets stays in the
            // copied text as plain words, while matches, words of Jesus and underlines lose their
            // styling.
            when (marker.kind) {
                MarkerKind.INSERTED_BEGIN -> result.append("<i>")
                MarkerKind.INSERTED_END -> result.append("</i>")
                MarkerKind.MATCH_BEGIN, MarkerKind.MATCH_END,
                MarkerKind.JESUS_BEGIN, MarkerKind.JESUS_END,
                MarkerKind.USER_UNDERLINE_BEGIN, MarkerKind.USER_UNDERLINE_END,
                MarkerKind.STRONG_INFO_BEGIN, MarkerKind.STRONG_INFO_END,
                MarkerKind.STRONG_BRACKET_BEGIN, MarkerKind.STRONG_BRACKET_END -> {}
            }

            index = marker.endIndex
        }

        return result.toString()
    }

    /**
     * Returns the nearest marker at or after startIndex, or null if there is none. Each call
     * searches the text once per table entry and keeps the smallest position; the tokens are
     * distinct characters, so two entries never tie.
     */
    private fun findNextMarkerAt(text: String, startIndex: Int): MarkerMatch? {
        var best: MarkerMatch? = null

        for (entry in markers) {
            val position = text.indexOf(entry.token, startIndex)

            if (position >= 0) {
                val candidate = MarkerMatch(
                    startIndex = position,
                    endIndex = position + entry.token.length,
                    kind = entry.kind,
                )

                if (best == null || candidate.startIndex < best.startIndex) {
                    best = candidate
                }
            }
        }

        return best
    }
}
