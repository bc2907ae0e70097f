/*
 * Answers geometry queries over a list of laid-out scroll lines, all in content-space pixels:
 * content height, visible line ranges, and hit tests of a point against words, verses and lines.
 * Vertical lookups go through a BibleScrollLines built once from the same list. Each point hit
 * test takes the line found for the Y offset plus its direct neighbours, and scans words from last
 * to first. Range queries for word and verse selection walk every line in order. Anchor queries
 * find a remark or footnote word and turn its bounds into a BibleRemarkAnchorGeometry whose tip
 * sits at the word's horizontal centre.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import kotlin.comparisons.compareBy
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

/**
 * Data class equality and copy cover only lines, because scrollLines is declared in the body
 * rather than the constructor.
 */
data class BibleScrollLinesSnapshot(
    val lines: List<BibleScrollLine>,
) {
    /**
     * Recomputed by scrollLines on every read, not stored.
     */
    val contentHeightPx: Int
        get() = scrollLines.scrollContentHeightPx()

    fun lastLineHeightPx(): Int = scrollLines.lastLineHeightPx()

    fun visibleLineRange(scrollY: Int, viewportHeightPx: Int): IntRange =
        scrollLines.visibleLineRange(scrollY, viewportHeightPx)

    fun lineIndexAtScrollY(scrollY: Int): Int =
        scrollLines.lineIndexAtScrollY(scrollY)

    fun findWordAtContentOffset(
        contentOffsetX: Float,
        contentOffsetY: Float,
        activationType: BibleContentWordActivationType,
        horizontalPaddingPx: Int = 0,
        verticalPaddingPx: Int = 0,
    ): BibleScrollWordHit? {
        if (lines.isEmpty()) return null
        // The Y offset is truncated toward zero, and a negative index means no line there.
        // Example: with 5 lines, a centre index of 4 gives a search range of 3..4, and a centre of
        // 0 gives 0..1.
        val centerLineIndex = lineIndexAtScrollY(contentOffsetY.toInt())
        if (centerLineIndex < 0) return null
        // The line at the offset and its direct neighbours are checked.
        val searchRange = (centerLineIndex - 1).coerceAtLeast(0)..(centerLineIndex + 1).coerceAtMost(lines.lastIndex)
        for (lineIndex in searchRange) {
            val line = lines[lineIndex]
            // Only these seven line kinds can yield a word hit; a line of any other kind is
            // skipped whole.
            if (line.kind != BibleContentWordKind.VERSE_TEXT &&
                line.kind != BibleContentWordKind.CROSS_REFERENCE &&
                line.kind != BibleContentWordKind.SUBHEADING &&
                line.kind != BibleContentWordKind.BOOK_NAME &&
                line.kind != BibleContentWordKind.CHAPTER_TITLE &&
                line.kind != BibleContentWordKind.ANNOTATION_CATEGORY &&
                line.kind != BibleContentWordKind.ANNOTATION_COMMENT
            ) continue
            // withIndex comes before reversed, so wordIndex stays the word's real position in the
            // line. Scanning last to first means that where padded bounds overlap, the later word
            // on the line wins.
            for ((wordIndex, word) in line.words.withIndex().reversed()) {
                if (activationType !in word.activationKinds) continue
                // The padding values are passed through to the word's activation bounds, so the
                // hit area can differ from the drawn text bounds used by the selection lookups.
                val b = word.activationBoundsInContentSpace(line, horizontalPaddingPx, verticalPaddingPx)
                if (b.contains(contentOffsetX, contentOffsetY)) {
                    return BibleScrollWordHit(word, lineIndex, wordIndex)
                }
            }
        }
        return null
    }

    /**
     * Unlike findWordAtContentOffset, this looks only at VERSE_TEXT lines, ignores activation type
     * and padding, and returns the word without its location.
     */
    fun findSelectableWordAtContentOffset(
        contentOffsetX: Float,
        contentOffsetY: Float,
    ): BibleScrollWord? {
        if (lines.isEmpty()) return null
        val centerLineIndex = lineIndexAtScrollY(contentOffsetY.toInt())
        if (centerLineIndex < 0) return null
        val searchRange = (centerLineIndex - 1).coerceAtLeast(0)..(centerLineIndex + 1).coerceAtMost(lines.lastIndex)
        for (lineIndex in searchRange) {
            val line = lines[lineIndex]
            if (line.kind != BibleContentWordKind.VERSE_TEXT) continue
            // asReversed gives a reversed view, not a copy; the later word on the line wins where
            // text bounds overlap.
            for (word in line.words.asReversed()) {
                if (!word.isIndividualWordSelectionTarget) continue
                if (word.textBoundsInContentSpace(line).contains(contentOffsetX, contentOffsetY)) {
                    return word
                }
            }
        }
        return null
    }

    fun selectableWordsInRange(
        startWordKey: BibleWordKey,
        endWordKey: BibleWordKey,
    ): List<BibleWordKey> {
        // Ordering the two keys by readingOrderValue means a drag that ends before its start still
        // gives the same range.
        val normalizedStart = minOf(startWordKey, endWordKey, compareBy { it.readingOrderValue() })
        val normalizedEnd = maxOf(startWordKey, endWordKey, compareBy { it.readingOrderValue() })
        val startOrder = normalizedStart.readingOrderValue()
        val endOrder = normalizedEnd.readingOrderValue()

        return buildList {
            for (line in lines) {
                if (line.kind != BibleContentWordKind.VERSE_TEXT) continue
                for (word in line.words) {
                    if (!word.isIndividualWordSelectionTarget) continue
                    val order = word.key.readingOrderValue()
                    // The range is inclusive at both ends and compares reading order, so
                    // selectable words on lines between the two ends are included. The result
                    // follows line order, not the order of the arguments.
                    if (order in startOrder..endOrder) {
                        add(word.key)
                    }
                }
            }
        }
    }

    fun selectableVersesInRange(
        startVerseKey: BibleChapterVerse,
        endVerseKey: BibleChapterVerse,
    ): List<BibleChapterVerse> {
        // BibleChapterVerse is compared directly, so swapping the two arguments gives the same
        // bounds.
        val startKey = minOf(startVerseKey, endVerseKey)
        val endKey = maxOf(startVerseKey, endVerseKey)

        return buildList {
            for (line in lines) {
                for (word in line.words) {
                    // Every line kind is scanned here; only words with a positive verse number
                    // count.
                    if (word.verseNumber <= 0) continue
                    val verse = BibleChapterVerse(word.chapterNumber, word.verseNumber)
                    if (verse >= startKey && verse <= endKey) {
                        add(verse)
                    }
                }
            }
        }.distinct()
    }

    fun findVerseAtContentOffset(
        contentOffsetX: Float,
        contentOffsetY: Float,
    ): BibleChapterVerse? = findVerseForSelectionAtContentOffset(contentOffsetX, contentOffsetY)

    fun findVerseForSelectionAtContentOffset(
        contentOffsetX: Float,
        contentOffsetY: Float,
    ): BibleChapterVerse? {
        if (lines.isEmpty()) return null
        val centerLineIndex = lineIndexAtScrollY(contentOffsetY.toInt())
        if (centerLineIndex < 0) return null
        val searchRange = (centerLineIndex - 1).coerceAtLeast(0)..(centerLineIndex + 1).coerceAtMost(lines.lastIndex)
        for (lineIndex in searchRange) {
            val line = lines[lineIndex]
            if (line.kind !in verseSelectionLineKinds) continue
            // The Y must fall between the block top and the bottom, both inclusive. The first line
            // that passes decides the result, even when it resolves to null; later lines in the
            // range are not tried.
            if (contentOffsetY !in line.blockTopPx().toFloat()..line.bottomPx.toFloat()) continue
            return verseForSelectionOnLine(line, contentOffsetX, contentOffsetY)
        }
        return null
    }

    /**
     * The same vertical test as the selection lookup, but limited to VERSE_TEXT lines, and it
     * returns the line instead of a verse.
     */
    fun findVerseTextLineAtContentOffset(contentOffsetY: Float): BibleScrollLine? {
        if (lines.isEmpty()) return null
        val centerLineIndex = lineIndexAtScrollY(contentOffsetY.toInt())
        if (centerLineIndex < 0) return null
        val searchRange = (centerLineIndex - 1).coerceAtLeast(0)..(centerLineIndex + 1).coerceAtMost(lines.lastIndex)
        for (lineIndex in searchRange) {
            val line = lines[lineIndex]
            if (line.kind != BibleContentWordKind.VERSE_TEXT) continue
            if (contentOffsetY in line.blockTopPx().toFloat()..line.bottomPx.toFloat()) return line
        }
        return null
    }

    fun findVerseSelectionLineAtContentOffset(contentOffsetY: Float): BibleScrollLine? {
        if (lines.isEmpty()) return null
        val centerLineIndex = lineIndexAtScrollY(contentOffsetY.toInt())
        if (centerLineIndex < 0) return null
        val searchRange = (centerLineIndex - 1).coerceAtLeast(0)..(centerLineIndex + 1).coerceAtMost(lines.lastIndex)
        for (lineIndex in searchRange) {
            val line = lines[lineIndex]
            if (line.kind !in verseSelectionLineKinds) continue
            if (contentOffsetY in line.blockTopPx().toFloat()..line.bottomPx.toFloat()) return line
        }
        return null
    }

    /**
     * The first pass looks only for a REMARK_MARKER word with the exact key. If none is found, the
     * second pass accepts any word with that key or, for a key whose wordNumber is 0, the
     * verse-number token of that chapter and verse.
     */
    fun findRemarkAnchor(wordKey: BibleWordKey): Pair<BibleScrollLine, BibleScrollWord>? {
        if (lines.isEmpty()) return null
        for (line in lines) {
            if (line.kind != BibleContentWordKind.VERSE_TEXT) continue
            for (word in line.words) {
                if (word.kind == BibleContentWordKind.REMARK_MARKER && word.key == wordKey) {
                    return line to word
                }
            }
        }
        for (line in lines) {
            if (line.kind != BibleContentWordKind.VERSE_TEXT) continue
            for (word in line.words) {
                if (word.key == wordKey) {
                    return line to word
                }
                // Example: key 3:16 with word 0 and no marker matches the VERSE_NUMBER word of
                // 3:16. An exact key match earlier in reading order still wins, because both tests
                // run on each word in turn.
                if (wordKey.wordNumber == 0 &&
                    word.chapterNumber == wordKey.chapterNumber &&
                    word.verseNumber == wordKey.verseNumber &&
                    word.kind == BibleContentWordKind.VERSE_NUMBER
                ) {
                    return line to word
                }
            }
        }
        return null
    }

    fun wordAt(scrollWordLocation: BibleScrollWordLocation): Pair<BibleScrollLine, BibleScrollWord>? {
        // Indices out of range give null instead of throwing, so a stale location from an older
        // snapshot is harmless.
        val line = lines.getOrNull(scrollWordLocation.lineIndex) ?: return null
        val word = line.words.getOrNull(scrollWordLocation.wordIndex) ?: return null
        return line to word
    }

    fun findFootnoteAnchor(
        wordKey: BibleWordKey,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ): Pair<BibleScrollLine, BibleScrollWord>? {
        if (lines.isEmpty()) return null
        // The stored location is a shortcut, used only when the word there is an anchor kind and
        // has the same key; otherwise every line is scanned.
        if (scrollWordLocation != null) {
            wordAt(scrollWordLocation)?.let { (line, word) ->
                if (word.kind in footnoteAnchorWordKinds && word.key == wordKey) {
                    return line to word
                }
            }
        }
        for (line in lines) {
            // Annotation line kinds are left out here, unlike in findWordAtContentOffset.
            if (line.kind != BibleContentWordKind.VERSE_TEXT &&
                line.kind != BibleContentWordKind.CROSS_REFERENCE &&
                line.kind != BibleContentWordKind.SUBHEADING &&
                line.kind != BibleContentWordKind.BOOK_NAME &&
                line.kind != BibleContentWordKind.CHAPTER_TITLE
            ) continue
            for (word in line.words) {
                if (word.kind in footnoteAnchorWordKinds && word.key == wordKey) {
                    return line to word
                }
            }
        }
        return null
    }

    internal fun remarkAnchorGeometry(wordKey: BibleWordKey): BibleRemarkAnchorGeometry? {
        val (line, word) = findRemarkAnchor(wordKey) ?: return null
        return wordAnchorGeometry(line, word)
    }

    fun remarkAnchorTipInContentSpace(wordKey: BibleWordKey): Offset? =
        remarkAnchorGeometry(wordKey)?.tipInContentSpace

    internal fun footnoteAnchorGeometry(
        wordKey: BibleWordKey,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ): BibleRemarkAnchorGeometry? {
        val (line, word) = findFootnoteAnchor(wordKey, scrollWordLocation) ?: return null
        return wordAnchorGeometry(line, word)
    }

    /**
     * A word at the given location is used when the key is null or matches. After that, the key
     * alone is searched over all line kinds. When both are null, the result is null.
     */
    internal fun scrollWordAnchorGeometry(
        wordKey: BibleWordKey?,
        scrollWordLocation: BibleScrollWordLocation? = null,
    ): BibleRemarkAnchorGeometry? {
        scrollWordLocation?.let { location ->
            wordAt(location)?.let { (line, word) ->
                if (wordKey == null || word.key == wordKey) {
                    return wordAnchorGeometry(line, word)
                }
            }
        }
        if (wordKey != null) {
            findWordByKey(wordKey)?.let { (line, word) ->
                return wordAnchorGeometry(line, word)
            }
        }
        return null
    }

    /**
     * Returns the first match in line order, with no filter on line or word kind.
     */
    private fun findWordByKey(wordKey: BibleWordKey): Pair<BibleScrollLine, BibleScrollWord>? {
        for (line in lines) {
            for (word in line.words) {
                if (word.key == wordKey) return line to word
            }
        }
        return null
    }

    /**
     * Example: text bounds from 100 to 140 put the tip at x 120. The Y comes from the line's own
     * anchor for the word, while top and height describe the whole line block.
     */
    private fun wordAnchorGeometry(line: BibleScrollLine, word: BibleScrollWord): BibleRemarkAnchorGeometry {
        val textBounds = word.textBoundsInContentSpace(line)
        val centerX = (textBounds.left + textBounds.right) / 2f
        val anchorY = line.wordAnchorYPx(word)
        val blockHeightPx = line.blockHeightPx()
        return BibleRemarkAnchorGeometry(
            tipInContentSpace = Offset(
                x = centerX,
                y = anchorY.toFloat(),
            ),
            lineTopInContentSpace = line.blockTopPx().toFloat(),
            lineHeightPx = blockHeightPx,
            wordHeightPx = word.heightPx.toFloat(),
        )
    }

    /**
     * Built once per snapshot from the same list, so every vertical query shares its layout math.
     */
    private val scrollLines = BibleScrollLines(lines)

    companion object {
        // A shared snapshot with no lines; every lookup on it gives null or an empty result.
        val EMPTY = BibleScrollLinesSnapshot(emptyList())
    }
}

/**
 * Line kinds in which a point can resolve to a verse. BOOK_NAME is not among them, though it is
 * accepted by the word hit test.
 */
val verseSelectionLineKinds = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.SUBHEADING,
    BibleContentWordKind.CHAPTER_TITLE,
    BibleContentWordKind.ANNOTATION_CATEGORY,
    BibleContentWordKind.ANNOTATION_COMMENT,
)

/**
 * Word kinds that can serve as a footnote anchor in findFootnoteAnchor.
 */
val footnoteAnchorWordKinds = setOf(
    BibleContentWordKind.FOOTNOTE_MARKER,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.COMMENTARY_HYPERLINK,
)

/**
 * Resolves verse for text selection at a tap in content-local pixels.
 *
 * Prefer hit bounds on [BibleScrollLine.words].
 * Fall back to line block offset mapping, then to the last verse token on the line.
 */
internal fun verseForSelectionOnLine(
    line: BibleScrollLine,
    contentOffsetX: Float,
    contentOffsetY: Float,
): BibleChapterVerse? {
    // Words are tested last to first, and only those carrying a positive verse number.
    for (word in line.words.asReversed()) {
        if (word.verseNumber <= 0) continue
        if (word.textBoundsInContentSpace(line).contains(contentOffsetX, contentOffsetY)) {
            return BibleChapterVerse(word.chapterNumber, word.verseNumber)
        }
    }
    // Y is made relative to the block top before the lookup. Example: a tap at 530 on a block
    // whose top is 500 gives 30.
    val localY = contentOffsetY.toInt() - line.blockTopPx()
    line.referenceAtOffsetInLine(localY)?.let { (chapterNumber, verseNumber) ->
        if (verseNumber > 0) {
            return BibleChapterVerse(chapterNumber, verseNumber)
        }
    }
    // The final fallback ignores X and Y and takes the last verse-bearing word on the line.
    line.words.lastOrNull { it.verseNumber > 0 }?.let { word ->
        return BibleChapterVerse(word.chapterNumber, word.verseNumber)
    }
    return null
}
