/*
 * Turns a verse's flat word list into interlinear columns and measures them for the scroll layout.
 * interlinearColumnsForWords groups words into columns of phrase words, explanation words and
 * stacked row sub-columns. measuredInterlinearColumns measures one such column and splits it into
 * narrower columns when it is wider than the line. itemsToCarryToNextRow and isInseparablePair
 * decide which trailing items of a row must move with the next word so bound pairs stay together.
 * interlinearScrollWord places a measured item as a BibleScrollWord, and the left-double-quote
 * flag is passed through to every punctuation check.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation

internal class BibleScrollLineFactory {
    /**
     * Walks the words once, filling the open column and closing it whenever a word cannot join.
     * Example: plain "In", plain "the" (no attached Strong numbers), a lexeme, a transliteration,
     * then plain "beginning" gives one column with phrase "In the" and a sub-column with slots
     * {0,1}. "beginning" then opens a second column because sub-columns exist.
     */
    internal fun interlinearColumnsForWords(
        words: List<BibleContentWord>,
        leftDoubleQuoteIsClosing: Boolean = false,
    ): List<InterlinearWordColumn> {
        val columns = mutableListOf<InterlinearWordColumn>()
        var phrase = mutableListOf<BibleContentWord>()
        var explanation = mutableListOf<BibleContentWord>()
        // Each map is one stacked word below the phrase, keyed by the row slot from
        // interlinearRowSlot.
        var subColumns = mutableListOf<MutableMap<Int, BibleContentWord>>()

        // Emits the collected phrase, explanation and sub-columns as one column and starts a new one.
        fun closeColumn() {
            // Returning early here stops back-to-back closes, such as the pair around a verse
            // number, from emitting empty columns.
            if (phrase.isEmpty() && explanation.isEmpty() && subColumns.isEmpty()) return
            columns += InterlinearWordColumn(phrase, explanation, subColumns)
            phrase = mutableListOf()
            explanation = mutableListOf()
            subColumns = mutableListOf()
        }

        words.forEach { word ->
            val slot = interlinearRowSlot(word.kind)
            when {
                // A verse number always gets a column of its own: whatever was open is closed
                // first, and the column holding only the number is closed at once.
                word.kind == BibleContentWordKind.VERSE_NUMBER -> {
                    closeColumn()
                    phrase.add(word)
                    closeColumn()
                }
                // Explanation words never close a column, so they attach to whichever column is
                // open when they arrive.
                word.kind == BibleContentWordKind.INTERLINEAR_EXPLANATION -> explanation.add(word)
                word.kind == BibleContentWordKind.CROSS_REFERENCE -> {
                    // Consecutive cross references share one phrase; any other content already
                    // gathered is closed first.
                    if (
                        subColumns.isNotEmpty() ||
                        explanation.isNotEmpty() ||
                        phrase.any { it.kind != BibleContentWordKind.CROSS_REFERENCE }
                    ) {
                        closeColumn()
                    }
                    phrase.add(word)
                }
                slot != null -> {
                    // Example: slots 0 then 1 fill one map, and a following slot 0 or 1 opens a
                    // new map.
                    val current = subColumns.lastOrNull()
                    // A row slot that is already taken (or a lower one) starts a new sub-column.
                    if (current != null && current.keys.none { it >= slot }) {
                        current[slot] = word
                    } else {
                        subColumns.add(mutableMapOf(slot to word))
                    }
                }
                // Marker kinds join the phrase without closing the column.
                isMarkerKind(word.kind) -> phrase.add(word)
                // Trailing punctuation joins an open phrase; with an empty phrase it falls to the
                // plain-word branch and starts the phrase itself.
                phrase.isNotEmpty() &&
                    BibleTextPunctuation.isPunctuationAfterWord(word.text.trim(), leftDoubleQuoteIsClosing) ->
                    phrase.add(word)
                else -> {
                    // A plain word opens a new column if the current one has rows, explanations, a
                    // cross reference or a word with Strong numbers, so each tagged word heads its
                    // own column while untagged words keep collecting.
                    if (
                        subColumns.isNotEmpty() ||
                        explanation.isNotEmpty() ||
                        phrase.any {
                            it.kind == BibleContentWordKind.CROSS_REFERENCE || !it.attachedStrongNumbers.isNullOrBlank()
                        }
                    ) {
                        closeColumn()
                    }
                    phrase.add(word)
                }
            }
        }
        // Flushes the last open column.
        closeColumn()
        return columns
    }

    // Row index of an interlinear line below the word, or null for words that are not interlinear rows.
    private fun interlinearRowSlot(kind: BibleContentWordKind): Int? =
        when (kind) {
            // MORPHOLOGY and INTERLINEAR_MORPHOLOGY share row 5, so either one ends a sub-column
            // the same way.
            BibleContentWordKind.INTERLINEAR_LEXEME -> 0
            BibleContentWordKind.INTERLINEAR_TRANSLITERATION -> 1
            BibleContentWordKind.INTERLINEAR_PRONUNCIATION -> 2
            BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION -> 3
            BibleContentWordKind.INTERLINEAR_STRONG_NUMBER -> 4
            BibleContentWordKind.MORPHOLOGY,
            BibleContentWordKind.INTERLINEAR_MORPHOLOGY,
            -> 5
            else -> null
        }

    /**
     * Returns one column when it fits maxLinePx or its phrase has at most one item, otherwise one
     * column per phrase word group. Either way, explanation chunks after the first from
     * InterlinearColumn.runChunks follow as explanation-only columns with a zero inner gap.
     */
    private fun measuredInterlinearColumns(
        column: InterlinearWordColumn,
        maxLinePx: Int,
        innerGapPx: Int,
        appearance: BibleTextAppearance,
        prepareEngine: BibleTextPrepareEngine,
        density: Density,
        treatLeftDoubleQuoteAsClosing: Boolean,
    ): List<InterlinearColumn> {
        // Measures a run of words; a word followed by attached punctuation keeps no trailing gap.
        fun measuredRun(words: List<BibleContentWord>): List<VerseMeasureItem> =
            words.mapIndexed { index, word ->
                val item =
                    measureVerseWord(word, appearance.styleForKind(word.kind), maxLinePx, prepareEngine, density, 0)
                // Only the item just before punctuation loses its trailing padding, so the
                // punctuation sits against its word.
                val nextWord = words.getOrNull(index + 1)
                if (
                    nextWord != null &&
                    BibleTextPunctuation.isPunctuationAfterWord(nextWord.text.trim(), treatLeftDoubleQuoteAsClosing)
                ) {
                    item.copy(trailingPaddingPx = 0)
                } else {
                    item
                }
            }

        val phraseItems = measuredRun(column.phrase)
        val explanationItems = measuredRun(column.explanation)
        val explanationChunks = InterlinearColumn.runChunks(explanationItems, maxLinePx)
        val firstExplanationChunk = explanationChunks.firstOrNull().orEmpty()
        val explanationOnlyColumns =
            explanationChunks
                .drop(1)
                .map { chunk -> InterlinearColumn(emptyList(), chunk, emptyList(), 0) }
        val subColumns =
            column.subColumns.map { rowWords ->
                InterlinearSubColumn(
                    rowWords.mapValues { (_, word) ->
                        val style = appearance.styleForKind(word.kind)
                        measureVerseWord(word, style, maxLinePx, prepareEngine, density, 0)
                    },
                )
            }
        val fitted =
            InterlinearColumn(
                phraseItems,
                firstExplanationChunk,
                subColumns,
                innerGapPx,
            )
        if (fitted.widthPx <= maxLinePx || phraseItems.size <= 1) {
            return listOf(fitted) + explanationOnlyColumns
        }
        // Punctuation items attach to the preceding group, so the phrase items "a", "b", "," give
        // the groups [a] and [b, ,].
        val wordGroups = mutableListOf<MutableList<VerseMeasureItem>>()
        phraseItems.forEach { item ->
            val previousGroup = wordGroups.lastOrNull()
            if (
                previousGroup != null &&
                BibleTextPunctuation.isPunctuationAfterWord(item.word.text.trim(), treatLeftDoubleQuoteAsClosing)
            ) {
                previousGroup += item
            } else {
                wordGroups += mutableListOf(item)
            }
        }
        // Each group's last item drops its trailing padding, and only the last group keeps the
        // first explanation chunk and the sub-columns.
        val wordColumns =
            wordGroups.mapIndexed { index, group ->
                val isLastWordGroup = index == wordGroups.lastIndex
                val groupItems =
                    group.mapIndexed { itemIndex, item ->
                        if (itemIndex == group.lastIndex) {
                            item.copy(trailingPaddingPx = 0)
                        } else {
                            item
                        }
                    }
                InterlinearColumn(
                    groupItems,
                    if (isLastWordGroup) firstExplanationChunk else emptyList(),
                    if (isLastWordGroup) subColumns else emptyList(),
                    innerGapPx,
                )
            }
        return wordColumns + explanationOnlyColumns
    }

    /**
     * Identity and content fields come from the source word and the size from the measured item;
     * the position comes from the caller.
     */
    private fun interlinearScrollWord(
        item: VerseMeasureItem,
        xPx: Int,
        yPx: Int,
    ): BibleScrollWord =
        BibleScrollWord(
            item.word.chapterNumber,
            item.word.verseNumber,
            item.word.wordNumber,
            item.word.kind,
            item.text,
            item.word.direction,
            item.style,
            item.word.activationKinds,
            xPx,
            item.widthPx,
            yPx,
            item.heightPx,
            item.word.markerContent,
            item.word.attachedStrongNumbers,
            item.word.strongNumberTopic,
            item.activationHighlightLeadingSkipPx,
            item.word.commentaryHyperlink,
        )

    /**
     * Returns the trailing items of a row that must move to the next row with nextWord. The list
     * is empty when nothing binds to nextWord or when the whole row is bound to it.
     */
    private fun itemsToCarryToNextRow(
        rowItems: List<VerseMeasureItem>,
        nextWord: BibleContentWord,
        treatLeftDoubleQuoteAsClosing: Boolean,
    ): List<VerseMeasureItem> {
        val last = rowItems.lastOrNull() ?: return emptyList()
        // A verse number that ends a row is always carried, so it is not left apart from its
        // verse.
        if (last.word.kind == BibleContentWordKind.VERSE_NUMBER) return listOf(last)
        var firstCarriedIndex = rowItems.size
        var following = nextWord
        // Walks backwards while each item binds to the word after it. If nextWord is a
        // STRONG_NUMBER, the last item always binds, and the walk then tests that item against the
        // one before it.
        while (firstCarriedIndex > 0) {
            val candidate = rowItems[firstCarriedIndex - 1]
            if (!isInseparablePair(candidate, following, treatLeftDoubleQuoteAsClosing)) break
            firstCarriedIndex -= 1
            following = candidate.word
        }
        // When every item binds, carrying them all would empty the row, so none are carried.
        return if (firstCarriedIndex == 0) {
            emptyList()
        } else {
            rowItems.subList(firstCarriedIndex, rowItems.size).toList()
        }
    }

    private fun isInseparablePair(
        previous: VerseMeasureItem,
        following: BibleContentWord,
        treatLeftDoubleQuoteAsClosing: Boolean,
    ): Boolean =
        when {
            // A verse number never binds here; itemsToCarryToNextRow handles a verse number that
            // ends a row on its own.
            previous.word.kind == BibleContentWordKind.VERSE_NUMBER -> false
            // Strong numbers, morphology and footnote markers stay with the preceding item even
            // across a gap.
            following.kind == BibleContentWordKind.STRONG_NUMBER ||
                following.kind == BibleContentWordKind.MORPHOLOGY ||
                following.kind == BibleContentWordKind.FOOTNOTE_MARKER -> true
            // Past that, a gap after previous or a following marker allows a break.
            previous.trailingPaddingPx != 0 || isMarkerKind(following.kind) -> false
            else -> {
                // With no gap, the pair binds when following is trailing punctuation or previous
                // is leading punctuation.
                BibleTextPunctuation.isPunctuationAfterWord(following.text, treatLeftDoubleQuoteAsClosing) ||
                    BibleTextPunctuation.isPunctuationBeforeWord(
                        previous.word.text,
                        treatLeftDoubleQuoteAsClosing,
                    )
            }
        }
}
