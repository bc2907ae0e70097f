/*
 * Inserts commentary hyperlink words into a chapter's content blocks and returns new blocks,
 * leaving the input lists as they were. The entry function dispatches on block kind: book name and
 * chapter title blocks get their heading items wrapped around all their words, and verse text
 * blocks go through the verse walker. The verse walker splits words into per-verse runs and places
 * links after the leading markers or at the run's end. Every link word comes from
 * commentaryHyperlinkWord. Items with hyperlink.preceding set form the preceding group, and all
 * others form the concluding group.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.content.VerseBlockAnchors
import ua.fenvovan.mp.domain.bible.content.defaultActivationKindsFor
import ua.fenvovan.mp.domain.commentary.CommentariesInBibleTextChapter
import ua.fenvovan.mp.domain.commentary.CommentaryInBibleTextItem
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Only concluding link words get this leading inset. Preceding link words get 0, so a concluding
 * link sits slightly apart from the verse text before it.
 */
internal const val COMMENTARY_HYPERLINK_CONCLUDING_LEADING_INSET_SPACES = 1

/**
 * Keeps word numbers of the two groups apart. For example, the second preceding link gets 20_000 +
 * 1 = 20001, while the second concluding link gets 20_000 + 1000 + 1 = 21001. The two ranges stay
 * distinct only while a verse has fewer than 1000 preceding items.
 */
private const val COMMENTARY_HYPERLINK_CONCLUDING_WORD_NUMBER_OFFSET = 1000

internal fun injectCommentaryHyperlinksIntoBlocks(
    blocks: List<BibleContentBlock>,
    chapterNumber: Int,
    chapterCommentaries: CommentariesInBibleTextChapter,
    shownFeatures: BibleShownFeatures,
    commentaryStyle: BibleTextStyle,
): List<BibleContentBlock> {
    // Hands back the same list instance, with no copying, when links are hidden or the chapter has
    // no commentary.
    if (!shownFeatures.showCommentaryHyperlinks || chapterCommentaries.isEmpty) return blocks
    // Anchors are computed once from the unmodified blocks, so the blockIndex passed by mapIndexed
    // refers to the same positions the anchors were built from.
    val verseAnchors = VerseBlockAnchors.from(blocks)
    return blocks.mapIndexed { blockIndex, block ->
        when (block.kind) {
            BibleContentWordKind.BOOK_NAME -> injectHeadingCommentaryHyperlinks(
                block = block,
                chapterNumber = chapterNumber,
                items = chapterCommentaries.bookTitle,
                commentaryStyle = commentaryStyle,
            )
            BibleContentWordKind.CHAPTER_TITLE -> injectHeadingCommentaryHyperlinks(
                block = block,
                chapterNumber = chapterNumber,
                items = chapterCommentaries.chapterHeading,
                commentaryStyle = commentaryStyle,
            )
            // A verse split over several blocks gets its preceding links only in its first block
            // and its concluding links only in its last block.
            BibleContentWordKind.VERSE_TEXT -> block.copy(
                words = injectVerseCommentaryHyperlinks(
                    words = block.words,
                    chapterNumber = chapterNumber,
                    chapterCommentaries = chapterCommentaries,
                    commentaryStyle = commentaryStyle,
                    includePrecedingForVerse = { verseNumber -> verseAnchors.isFirstBlockForVerse(blockIndex, verseNumber) },
                    includeFollowingForVerse = { verseNumber -> verseAnchors.isLastBlockForVerse(blockIndex, verseNumber) },
                ),
            )
            else -> block
        }
    }
}

private fun injectHeadingCommentaryHyperlinks(
    block: BibleContentBlock,
    chapterNumber: Int,
    items: List<CommentaryInBibleTextItem>,
    commentaryStyle: BibleTextStyle,
): BibleContentBlock {
    if (items.isEmpty()) return block
    // An empty heading block falls back to left-to-right for its link words.
    val direction = block.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
    // Existing hyperlink words are skipped, so the links take their chapter and verse from the
    // heading's own text. A block holding only links, or no words, falls back to the chapter
    // parameter and verse 1.
    val hyperlinkChapterNumber = block.words.firstOrNull { it.kind != BibleContentWordKind.COMMENTARY_HYPERLINK }?.chapterNumber
        ?: chapterNumber
    val hyperlinkVerseNumber = block.words.firstOrNull { it.kind != BibleContentWordKind.COMMENTARY_HYPERLINK }?.verseNumber
        ?: 1
    // Each group numbers its items from 0 independently, which is why the concluding offset is
    // needed to tell the groups apart.
    val preceding = items
        .filter { it.hyperlink.preceding }
        .mapIndexed { index, item ->
            commentaryHyperlinkWord(hyperlinkChapterNumber, hyperlinkVerseNumber, index, item, direction, commentaryStyle, concluding = false)
        }
    val concluding = items
        .filter { !it.hyperlink.preceding }
        .mapIndexed { index, item ->
            commentaryHyperlinkWord(hyperlinkChapterNumber, hyperlinkVerseNumber, index, item, direction, commentaryStyle, concluding = true)
        }
    // Headings have no verse-number prefix, so preceding links go before every existing word.
    return block.copy(words = preceding + block.words + concluding)
}

internal fun injectVerseCommentaryHyperlinks(
    words: List<BibleContentWord>,
    chapterNumber: Int,
    chapterCommentaries: CommentariesInBibleTextChapter,
    commentaryStyle: BibleTextStyle,
    includePrecedingForVerse: (Int) -> Boolean = { true },
    includeFollowingForVerse: (Int) -> Boolean = { true },
): List<BibleContentWord> {
    // With no per-verse items at all, the original list is returned unchanged.
    if (words.isEmpty() || chapterCommentaries.itemsByNativeVerse.isEmpty()) return words
    val result = mutableListOf<BibleContentWord>()
    var index = 0
    while (index < words.size) {
        val verseNumber = words[index].verseNumber
        val verseEndExclusive = verseEndExclusive(words, index)
        val verseWords = words.subList(index, verseEndExclusive)
        // A run whose first word has no positive verse number is passed through as is. This is
        // typically an unnumbered prefix before the first numbered verse.
        if (verseNumber <= 0) {
            result += verseWords
            index = verseEndExclusive
            continue
        }
        val items = chapterCommentaries.itemsByNativeVerse[verseNumber].orEmpty()
        if (items.isEmpty()) {
            result += verseWords
            index = verseEndExclusive
            continue
        }
        // For a verse spread over three blocks, the middle block gets false from both callbacks
        // and is copied without links.
        val includePreceding = includePrecedingForVerse(verseNumber)
        val includeFollowing = includeFollowingForVerse(verseNumber)
        if (!includePreceding && !includeFollowing) {
            result += verseWords
            index = verseEndExclusive
            continue
        }
        // Link direction follows the verse's first word, and defaults to left-to-right if that
        // word is absent.
        val direction = verseWords.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
        // For words [VERSE_NUMBER, REMARK_MARKER, text], this is 2, so preceding links are
        // inserted at position 2.
        val leadingCount = leadingVerseNumberAndRemarkCount(verseWords)
        val preceding = if (includePreceding) items
            .filter { it.hyperlink.preceding }
            .mapIndexed { itemIndex, item ->
                commentaryHyperlinkWord(chapterNumber, verseNumber, itemIndex, item, direction, commentaryStyle, concluding = false)
            } else {
                emptyList()
            }
        val concluding = if (includeFollowing) items
            .filter { !it.hyperlink.preceding }
            .mapIndexed { itemIndex, item ->
                commentaryHyperlinkWord(chapterNumber, verseNumber, itemIndex, item, direction, commentaryStyle, concluding = true)
            } else {
                emptyList()
            }
        // Preceding links go after the verse number and remark markers, concluding links at the verse end.
        result += verseWords.subList(0, leadingCount)
        result += preceding
        result += verseWords.subList(leadingCount, verseWords.size)
        result += concluding
        index = verseEndExclusive
    }
    return result
}

// Words without a verse number stay with the verse that precedes them.
private fun verseEndExclusive(words: List<BibleContentWord>, startIndex: Int): Int {
    // Tracing verse numbers [3, 3, 0, 4] from index 0: the 0 is neither positive nor new, so the
    // scan stops at index 3 and returns 3.
    val verseNumber = words[startIndex].verseNumber
    for (nextIndex in startIndex + 1 until words.size) {
        val nextVerseNumber = words[nextIndex].verseNumber
        if (nextVerseNumber > 0 && nextVerseNumber != verseNumber) return nextIndex
    }
    // The last verse in the list runs to the end, including any trailing unnumbered words.
    return words.size
}

private fun leadingVerseNumberAndRemarkCount(verseWords: List<BibleContentWord>): Int {
    var count = 0
    // Only the unbroken run at the start is counted. A remark marker placed after the first text
    // word does not add to the count.
    while (count < verseWords.size) {
        val kind = verseWords[count].kind
        if (kind != BibleContentWordKind.VERSE_NUMBER && kind != BibleContentWordKind.REMARK_MARKER) break
        count += 1
    }
    return count
}

/**
 * Builds one link word with word number 20_000, plus 1000 for concluding links, plus its index
 * within the group. The label becomes the text, and the activation kinds are the defaults for
 * COMMENTARY_HYPERLINK.
 */
private fun commentaryHyperlinkWord(
    chapterNumber: Int,
    verseNumber: Int,
    index: Int,
    item: CommentaryInBibleTextItem,
    direction: TextDirection,
    commentaryStyle: BibleTextStyle,
    concluding: Boolean,
): BibleContentWord =
    BibleContentWord(
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        wordNumber = 20_000 + (if (concluding) COMMENTARY_HYPERLINK_CONCLUDING_WORD_NUMBER_OFFSET else 0) + index,
        kind = BibleContentWordKind.COMMENTARY_HYPERLINK,
        text = item.label,
        direction = direction,
        typography = commentaryStyle,
        activationKinds = defaultActivationKindsFor(BibleContentWordKind.COMMENTARY_HYPERLINK),
        commentaryHyperlink = item.hyperlink,
        leadingInsetEmSpaces = if (concluding) COMMENTARY_HYPERLINK_CONCLUDING_LEADING_INSET_SPACES else 0,
    )
