/*
 * Breaks a block's measured words into rows and spreads spare row width for justified text. The
 * companion helpers carry the row-filling steps. A caller keeps the current row in a shared
 * reference, tries splitToFitCurrentRow to get a hyphenated head that fits the rest of that row,
 * adds items with placeOnCurrentRow, and closes rows with startNextRow, which stores only rows
 * that have items. Row width comes from the block's start and end padding, with the annotation
 * gutter reserve added to the end side for left-to-right text and to the start side for
 * right-to-left text. Other helpers group annotation category and comment blocks by identity and
 * match them by verse number to the verse-text block before or after them.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection

class BibleScrollLineFactory {
    /**
     * Tries to cut item at a hyphenation point so its head, with a trailing hyphen, fits in
     * available pixels. It returns head and tail as two items, or null when no cut fits. The head
     * keeps the item's leading inset and is marked as continuing on the next row. The tail starts
     * with no inset and keeps the item's trailing padding, so the pair takes over both edges of
     * the original item.
     */
    private fun splitItemToFit(
        item: VerseMeasureItem,
        available: Int,
        justification: BibleTextJustification,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): Pair<VerseMeasureItem, VerseMeasureItem>? {
        // The word stays whole if there is no hyphenator or language, the width is not positive,
        // or its kind is outside hyphenatableWordKinds.
        val hyphenator = justification.hyphenator ?: return null
        val language = justification.hyphenationLanguage ?: return null
        if (available <= 0 || item.word.kind !in hyphenatableWordKinds) return null

        val text = item.word.text
        // When the item is already the tail of an earlier split, its part start limits new cuts to
        // text after that point; a whole word starts at 0.
        val start = item.part?.startInWord ?: 0

        // Hyphenation runs only over the letter span, so leading and trailing punctuation stays
        // out of it; lastLetter is exclusive. Spans shorter than six characters, or spans that
        // contain digits, are left whole.
        val firstLetter = text.indexOfFirst { it.isLetter() }
        val lastLetter = text.indexOfLast { it.isLetter() } + 1
        if (firstLetter < 0 || lastLetter - firstLetter < 6) return null
        val word = text.substring(firstLetter, lastLetter)
        if (word.any { it.isDigit() }) return null

        // Offsets are relative to the letter span and are tried from the last index down; the
        // first one that leaves a fitting head wins. For text "(beginning," the span starts at 1,
        // so an offset of 3 gives splitAt 4, head "(beg-" and tail "inning,".
        val offsets = hyphenator.hyphenationOffsets(word, language)
        for (offset in offsets.indices.reversed()) {
            val splitAt = firstLetter + offsets[offset]
            // A cut must lie after the current part start and strictly inside the letter span, so
            // head and tail each keep some text.
            if (splitAt <= start || splitAt <= firstLetter || splitAt >= lastLetter) continue

            val prefix = text.substring(start, splitAt)
            // A hyphen is added only when the head does not already end with one, so a word split
            // at its own hyphen never shows two.
            val prefixText = if (prefix.endsWith("-")) prefix else "$prefix-"
            // Both halves are measured unbounded; the head without trailing padding, the tail
            // with the item's own trailing padding.
            val left =
                measureVerseWord(
                    item.word,
                    item.style,
                    Int.MAX_VALUE,
                    textPrepareEngine,
                    density,
                    0,
                    prefixText,
                )
            // A head wider than the space left moves on to the next lower index, trying another
            // cut point.
            if (left.widthPx > available) continue

            // The tail runs to the word's end and records splitAt as its start, so a later split
            // of this tail cuts only after that point.
            val remainingText = text.substring(splitAt)
            val right =
                measureVerseWord(
                    item.word,
                    item.style,
                    Int.MAX_VALUE,
                    textPrepareEngine,
                    density,
                    item.trailingPaddingPx,
                    remainingText,
                ).copy(leadingInsetPx = 0, part = WordPart(remainingText, splitAt, continuesOnNextRow = false))
            return left.copy(
                leadingInsetPx = item.leadingInsetPx,
                part = WordPart(prefixText, start, continuesOnNextRow = true),
            ) to right
        }
        return null
    }

    /**
     * Distributes spare row width as per-gap extra advances for justification.
     */
    private fun justifiedExtraGapsPx(items: List<VerseMeasureItem>, rowWidthPx: Int): IntArray? {
        if (items.size < 2) return null
        val contentWidthPx = items.sumOf { it.leadingInsetPx + it.widthPx + it.trailingPaddingPx }
        val lastItem = items.last()
        // The last item's trailing padding is not counted as used width.
        val usedWidthPx = contentWidthPx - lastItem.trailingPaddingPx
        // A gap is the space after an item; the last item has no gap after it, so its entry is
        // always false.
        val gapExpandable =
            items.indices.map { index ->
                index < items.lastIndex && isExpandableGap(items[index], items[index + 1])
            }
        return justifiedExtraGapsPx(gapExpandable, rowWidthPx - usedWidthPx)
    }

    /**
     * Pure gap distribution: spreads [spareWidthPx] across the [gapExpandable] gaps (floor +
     * remainder), never contracting and returning null as a no-op when nothing can grow. Backs
     * the word-based justification through [justifiedExtraGapsPx].
     */
    internal fun justifiedExtraGapsPx(gapExpandable: List<Boolean>, spareWidthPx: Int): IntArray? {
        val spareGapCount = gapExpandable.indices.count { gapExpandable[it] }
        if (spareGapCount == 0 || spareWidthPx <= 0) return null
        // For 10 spare pixels over 3 expandable gaps, base is 3 and remainder is 1.
        val base = spareWidthPx / spareGapCount
        val remainder = spareWidthPx % spareGapCount
        val extra = IntArray(gapExpandable.size)
        var gapOrdinal = 0
        gapExpandable.forEachIndexed { index, isExpandable ->
            if (isExpandable) {
                // The last remainder expandable gaps each get one more pixel. With ordinals 0, 1
                // and 2, count 3 and remainder 1, the gaps get 3, 3 and 4, which sums exactly to
                // the spare width; gaps that cannot grow stay 0.
                extra[index] = base + if (gapOrdinal >= spareGapCount - remainder) 1 else 0
                gapOrdinal += 1
            }
        }
        return extra
    }

    /**
     * A gap may grow only after an item with trailing padding that is not a hyphenated head, a
     * verse number or a cross reference. The next item must not be a cross reference, marker or
     * superscript, so those stay at their measured distance.
     */
    private fun isExpandableGap(
        item: VerseMeasureItem,
        next: VerseMeasureItem,
    ): Boolean =
        item.trailingPaddingPx > 0 &&
            item.part?.continuesOnNextRow != true &&
            item.word.kind != BibleContentWordKind.VERSE_NUMBER &&
            item.word.kind != BibleContentWordKind.CROSS_REFERENCE &&
            next.word.kind != BibleContentWordKind.CROSS_REFERENCE &&
            !isMarkerKind(next.word.kind) &&
            !isSuperscriptKind(next.word.kind)

    /**
     * The first item on a row gets no leading inset, so a row never opens with indentation carried
     * by an item.
     */
    private fun leadingInsetPxOnRow(
        desiredLeadingInsetPx: Int,
        rowItemCount: Int,
    ): Int = if (rowItemCount == 0) 0 else desiredLeadingInsetPx

    private fun withLeadingInsetForRow(
        item: VerseMeasureItem,
        rowItemCount: Int,
    ): VerseMeasureItem {
        val leadingInset = leadingInsetPxOnRow(item.leadingInsetPx, rowItemCount)
        // Returns the same instance when the inset is unchanged and copies only when it drops to
        // 0.
        return if (leadingInset == item.leadingInsetPx) item else item.copy(leadingInsetPx = leadingInset)
    }

    /** Whether [block] is an annotation info block (a category or a comment). */
    private fun isAnnotationInfoBlock(block: BibleContentBlock): Boolean =
        block.kind == BibleContentWordKind.ANNOTATION_CATEGORY ||
            block.kind == BibleContentWordKind.ANNOTATION_COMMENT

    /** Verse number of the block's first word that carries one, if any. */
    private fun firstVerseNumberOf(block: BibleContentBlock): Int? =
        block.words.firstOrNull { it.verseNumber > 0 }?.verseNumber

    /**
     * True when the nearest block before the info group at [groupStart] is a verse paragraph
     * carrying the group's verse number.
     */
    private fun isConcludingAnnotationInfoGroup(
        blocks: List<BibleContentBlock>,
        groupStart: Int,
    ): Boolean {
        // Walks back past every info block before groupStart, then checks that the nearest other
        // block is verse text holding the group's verse number. A group at the list start, or
        // after a block that is not verse text, returns false.
        val verseNumber = firstVerseNumberOf(blocks[groupStart]) ?: return false
        var index = groupStart - 1
        while (index >= 0 && isAnnotationInfoBlock(blocks[index])) {
            index--
        }
        val precedingParagraph = blocks.getOrNull(index) ?: return false
        if (precedingParagraph.kind !== BibleContentWordKind.VERSE_TEXT) return false
        return precedingParagraph.words.any { it.verseNumber == verseNumber }
    }

    private fun followingVerseBlockIndex(
        blocks: List<BibleContentBlock>,
        fromIndex: Int,
    ): Int? {
        var index = fromIndex
        // Skips info blocks; only a verse-text block that follows them counts.
        while (index < blocks.size && isAnnotationInfoBlock(blocks[index])) index++
        val block = blocks.getOrNull(index) ?: return null
        // Returns null when the run of info blocks reaches the list end or ends at a block that is
        // not verse text.
        return index.takeIf { block.kind === BibleContentWordKind.VERSE_TEXT }
    }

    /**
     * True when [followingVerseIndex]'s verse carries the verse number of the group that starts
     * at [groupStartBlock].
     */
    private fun isPrecedingAnnotationInfoGroup(
        blocks: List<BibleContentBlock>,
        followingVerseIndex: Int,
        groupStartBlock: BibleContentBlock,
    ): Boolean {
        // followingVerseIndex must be a valid index, such as one from followingVerseBlockIndex.
        // The match may be any word of that block, not only its first.
        val groupVerse = firstVerseNumberOf(groupStartBlock) ?: return false
        return blocks[followingVerseIndex].words.any { it.verseNumber == groupVerse }
    }

    /** The annotation identity an info block carries. */
    private fun annotationInfoIdOf(block: BibleContentBlock): String? =
        block.words
            .firstOrNull {
                // The identity is the marker content of the first category or comment word; a
                // block without such a word has none.
                it.kind === BibleContentWordKind.ANNOTATION_CATEGORY ||
                    it.kind === BibleContentWordKind.ANNOTATION_COMMENT
            }?.markerContent

    /** True when [block] carries the same annotation identity as the open group [groupId]. */
    private fun sameAnnotationInfoGroup(
        groupId: String?,
        block: BibleContentBlock,
    ): Boolean {
        val id = annotationInfoIdOf(block)
        // A null on either side never matches, so two blocks that both lack an identity are never
        // grouped together.
        return groupId != null && id != null && groupId == id
    }

    private companion object {
        /**
         * Only plain words and reference labels may be hyphenated; splitItemToFit rejects every
         * other kind.
         */
        val hyphenatableWordKinds =
            setOf(
                BibleContentWordKind.WORD,
                BibleContentWordKind.REFERENCE_LABEL,
            )

        /**
         * The gutter reserve widens the end padding only for left-to-right text, while
         * startPaddingFor adds it to the start for right-to-left text, so it counts on exactly one
         * side. With end padding 16 and gutter 24, left-to-right gives 40 here; right-to-left
         * gives 16 here and adds 24 to the start before clamping.
         */
        fun endPaddingFor(
            blockEndPaddingPx: Int,
            direction: TextDirection,
            gutterReservePx: Int,
        ): Int = blockEndPaddingPx + if (direction == TextDirection.LEFT_TO_RIGHT) gutterReservePx else 0

        fun startPaddingFor(
            direction: TextDirection,
            factory: BibleScrollLineFactory,
            contentWidthPx: Int,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            rowIndex: Int,
            gutterReservePx: Int,
        ): Int {
            val startExtra = if (direction == TextDirection.RIGHT_TO_LEFT) gutterReservePx else 0
            // The start padding is clamped using the same end padding that rowWidthFor passes, so
            // both sides of a row agree.
            return factory.clampedStartPaddingPx(
                contentWidthPx = contentWidthPx,
                startPaddingPx = factory.horizontalStartPaddingPx(block, rowIndex, appearance) + startExtra,
                endPaddingPx = endPaddingFor(blockEndPaddingPx, direction, gutterReservePx),
            )
        }

        /**
         * Row width depends on the row index and gutter reserve, so callers recompute it for each
         * row and after the reserve grows.
         */
        fun rowWidthFor(
            factory: BibleScrollLineFactory,
            contentWidthPx: Int,
            direction: TextDirection,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            rowIndex: Int,
            gutterReservePx: Int,
        ): Int = factory.rowWidthPx(
            contentWidthPx = contentWidthPx,
            startPaddingPx = startPaddingFor(direction, factory, contentWidthPx, block, appearance, blockEndPaddingPx, rowIndex, gutterReservePx),
            endPaddingPx = endPaddingFor(blockEndPaddingPx, direction, gutterReservePx),
        )

        /**
         * Adds item to the current row and grows the row's width by the item's inset, width and
         * trailing padding.
         */
        fun placeOnCurrentRow(
            currentRow: Ref.ObjectRef<VerseMeasureRow>,
            annotationGutterReserveForWord: (BibleContentWord) -> Int,
            factory: BibleScrollLineFactory,
            contentWidthPx: Int,
            direction: TextDirection,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            item: VerseMeasureItem,
        ) {
            // The row's gutter reserve is raised to the largest any of its words needs before the
            // width is computed, so a word that needs a wider gutter narrows the space it is
            // clamped to. The reserve never shrinks within a row.
            currentRow.element.gutterReservePx =
                maxOf(currentRow.element.gutterReservePx, annotationGutterReserveForWord(item.word))
            // The inset is dropped first when the row is empty, then the item is clamped to the
            // row width minus the width already used.
            val insetItem =
                factory.withLeadingInsetForRow(item, currentRow.element.items.size).clampedToRemainingRowWidthPx(
                    rowWidthFor(
                        factory,
                        contentWidthPx,
                        direction,
                        block,
                        appearance,
                        blockEndPaddingPx,
                        currentRow.element.rowIndex,
                        currentRow.element.gutterReservePx,
                    ) - currentRow.element.widthPx,
                )
            currentRow.element.items.add(insetItem)
            currentRow.element.widthPx +=
                insetItem.leadingInsetPx + insetItem.widthPx + insetItem.trailingPaddingPx
        }

        /**
         * Returns null when hyphenation is off; otherwise it asks splitItemToFit for a head that
         * fits the rest of the current row.
         */
        fun splitToFitCurrentRow(
            justification: BibleTextJustification,
            currentRow: Ref.ObjectRef<VerseMeasureRow>,
            annotationGutterReserveForWord: (BibleContentWord) -> Int,
            factory: BibleScrollLineFactory,
            textPrepareEngine: BibleTextPrepareEngine,
            density: Density,
            contentWidthPx: Int,
            direction: TextDirection,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            item: VerseMeasureItem,
        ): Pair<VerseMeasureItem, VerseMeasureItem>? {
            if (!justification.hyphenates) return null
            // The raised reserve is worked out as placeOnCurrentRow would set it but is not
            // stored, so the head is sized for the width it will really get.
            val rowGutterReservePx = maxOf(currentRow.element.gutterReservePx, annotationGutterReserveForWord(item.word))
            // Subtracts the inset the item would get on this row, since splitItemToFit keeps that
            // inset on the head but compares only the head's own width.
            val availableForFirst =
                rowWidthFor(
                    factory,
                    contentWidthPx,
                    direction,
                    block,
                    appearance,
                    blockEndPaddingPx,
                    currentRow.element.rowIndex,
                    rowGutterReservePx,
                ) -
                    currentRow.element.widthPx -
                    factory.leadingInsetPxOnRow(item.leadingInsetPx, currentRow.element.items.size)
            return factory.splitItemToFit(item, availableForFirst, justification, textPrepareEngine, density)
        }

        /**
         * Stores the current row only if it has items, then replaces it with a new row indexed by
         * the number of stored rows. With two stored rows, storing a non-empty current row makes
         * the next index 3. An empty current row is replaced by a row with the same index and the
         * given gutter reserve.
         */
        fun startNextRow(
            currentRow: Ref.ObjectRef<VerseMeasureRow>,
            rows: MutableList<VerseMeasureRow>,
            gutterReservePx: Int,
        ) {
            if (currentRow.element.items.isNotEmpty()) rows += currentRow.element
            currentRow.element = VerseMeasureRow(rows.size)
            currentRow.element.gutterReservePx = gutterReservePx
        }
    }
}

// Version of the local rowWidthFor in wordWrappedLinesForBlock that BibleScrollLineFactory.kt held
// before its row width was computed from the shared padding helpers:
//
//        fun rowWidthFor(rowIndex: Int, gutterReservePx: Int): Int {
//            val firstLineIndentPx = when (direction) {
//                TextDirection.LEFT_TO_RIGHT ->
//                    appearance.paragraphFirstLineIndentPxFor(block.words.firstOrNull())
//                TextDirection.RIGHT_TO_LEFT -> 0
//            }
//
//            val rowWidthPx = contentWidthPx - firstLineIndentPx
//
//            return BibleScrollLine.wordWrappedRowWidthPx(rowWidthPx, direction, appearance, blockEndPaddingPx, rowIndex) - gutterReservePx
//        }
