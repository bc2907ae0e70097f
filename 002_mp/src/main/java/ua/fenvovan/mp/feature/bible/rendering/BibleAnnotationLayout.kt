/*
 * Builds the annotation category and comment blocks shown in the Bible text, and the string
 * signatures that tell when annotation layout must be redone. layoutBlocksWithAnnotations walks a
 * chapter's blocks and passes each verse-text block to injectAnnotationsAroundVerseBlock. That
 * function either splits a multi-verse block into fragments or uses blocksForVerse. Both gather
 * info blocks through annotationInfoBlocksFor, annotationInfoBlocks, annotationCommentBlocks and
 * commentWords, and every generated word comes from annotationWord. The signatures hold hash codes
 * of category names and comments rather than the texts, and annotationChapterReflowOrder decides
 * which stale chapters to lay out first.
 */
package ua.fenvovan.mp.feature.bible.rendering

import kotlin.math.abs
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.content.VerseBlockAnchors
import ua.fenvovan.mp.domain.bible.content.defaultActivationKindsFor
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.hyperlink.bibleHyperlinkHref
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.annotation.AnnotationInBibleTextItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook

/**
 * Comment words start at index 1 because the category word always uses index 0. Through
 * annotationWord the category word gets word number 20000 and the first comment word gets 20001.
 */
private const val ANNOTATION_COMMENT_WORD_INDEX_START = 1

/**
 * Book-wide signature: the two flags followed by one entry per annotation, joined by commas. For
 * example, item "a" spanning 3.5 to 4.2 with info lines hidden gives "0|0|a:3.5-4.2". It is empty
 * when annotations are hidden or the book has none.
 */
fun annotationsInBibleTextLayoutSignature(
    book: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
): String =
    if (!shownFeatures.showAnnotations || book.isEmpty) {
        ""
    } else {
        val showInfos = showsAnnotationInfoLines(shownFeatures)
        // Both flags depend on showInfos, so while info lines are hidden, toggling categories or
        // comments leaves the prefix at "0|0".
        val showCategory = showInfos && shownFeatures.showAnnotationCategories
        val showComment = showInfos && shownFeatures.showAnnotationComments
        val items = book.items.joinToString(",") { item ->
            buildString {
                append(item.id)
                append(':')
                append(item.nativeStartChapter).append('.').append(item.nativeStartVerse)
                append('-')
                append(item.nativeEndChapter).append('.').append(item.nativeEndVerse)
                // Placement and content fields are appended only when info lines are visible.
                // Edits to a comment or category therefore change the signature only while they
                // can be seen.
                if (showInfos) {
                    append(':')
                    append(item.commentIsPreceding)
                    append(':')
                    // The name and comment enter the signature as hash codes, so the signature
                    // stays short for long comments.
                    append(item.categoryName.hashCode())
                    append(':')
                    append(item.comment.hashCode())
                    append(':')
                    append(item.commentLinkReferences.size)
                }
            }
        }
        "${if (showCategory) "1" else "0"}|${if (showComment) "1" else "0"}|$items"
    }

/**
 * Layout signature of [chapterNumber]: the first part lists the id and span of every annotation
 * overlapping the chapter; the second part lists the category/comment fingerprints of the annotations
 * whose info lines are anchored in this chapter. Empty when annotations are hidden or none apply.
 */
fun annotationsInBibleTextChapterLayoutSignature(
    book: AnnotationsInBibleTextBook,
    chapterNumber: Int,
    shownFeatures: BibleShownFeatures,
): AnnotationChapterLayoutSignature {
    if (!shownFeatures.showAnnotations || book.isEmpty) {
        return AnnotationChapterLayoutSignature.EMPTY
    }
    val showInfos = showsAnnotationInfoLines(shownFeatures)
    // These flags are not combined with showInfos here, but they are read only after the showInfos
    // check below, so the result matches the book-wide version.
    val showCategory = shownFeatures.showAnnotationCategories
    val showComment = shownFeatures.showAnnotationComments
    val innerItems = ArrayList<String>()
    val infoItems = ArrayList<String>()
    for (item in book.items) {
        // The overlap test includes both ends. An annotation spanning chapters 2 to 4 adds an
        // entry to the signatures of chapters 2, 3 and 4.
        val overlapsChapter =
            item.nativeStartChapter <= chapterNumber &&
                chapterNumber <= item.nativeEndChapter
        if (!overlapsChapter) continue
        // Marker spans of every annotation overlapping the chapter.
        innerItems += buildString {
            append(item.id)
            append(':')
            append(item.nativeStartValue).append('-').append(item.nativeEndValue)
        }
        // Info-block markup: only the chapter that anchors the preceding/following info lines.
        if (!showInfos) continue
        // A preceding comment is anchored at the annotation's start chapter and a following one at
        // its end chapter. For an item spanning 2.10 to 3.4 with commentIsPreceding false, only
        // chapter 3 gets its info entry, while chapter 2 gets only the span entry.
        val anchorChapter =
            if (item.commentIsPreceding) item.nativeStartChapter else item.nativeEndChapter
        if (anchorChapter != chapterNumber) continue
        // Hidden parts are written as zeros, so changing a hidden category or comment does not
        // mark the chapter stale.
        val categoryHash = if (showCategory) item.categoryName.hashCode() else 0
        val commentHashAndRefs =
            if (showComment) {
                "${item.comment.hashCode()}:${item.commentLinkReferences.size}"
            } else {
                "0:0"
            }
        infoItems += "${item.id}:$categoryHash:$commentHashAndRefs:${item.commentIsPreceding}"
    }
    // A chapter with no overlapping annotation returns the shared EMPTY value instead of two empty
    // strings.
    return if (innerItems.isEmpty() && infoItems.isEmpty()) {
        AnnotationChapterLayoutSignature.EMPTY
    } else {
        AnnotationChapterLayoutSignature(
            innerItems.joinToString(","),
            infoItems.joinToString(","),
        )
    }
}

/**
 * Splits [staleChapters] into the visible ones (in their original order) and the off-screen ones
 * ordered by distance from the first visible chapter. When either input is empty, all stale chapters
 * are returned as off-screen.
 */
fun annotationChapterReflowOrder(
    staleChapters: List<Int>,
    visibleChapters: Set<Int>,
): AnnotationChapterReflowOrder {
    // With nothing visible there is no anchor to measure distances from, so nothing gets priority.
    if (staleChapters.isEmpty() || visibleChapters.isEmpty()) {
        return AnnotationChapterReflowOrder(emptyList(), staleChapters)
    }
    // Priority chapters keep the order they had in staleChapters.
    val priority = staleChapters.filter { it in visibleChapters }
    // Off-screen chapters are ordered by their distance from the lowest visible chapter.
    val anchor = visibleChapters.min()
    // sortedBy is stable, so chapters at equal distance keep their stale order. For example, stale
    // [1, 5, 9, 3] with visible {4, 5} gives priority [5] and anchor 4. The distances are 3, 5 and
    // 1, so due is [3, 1, 9].
    val due =
        staleChapters
            .filterNot { it in priority }
            .sortedBy { abs(it - anchor) }
    return AnnotationChapterReflowOrder(priority, due)
}

/** Whether annotation category or comment lines are shown next to the Bible text. */
fun showsAnnotationInfoLines(shownFeatures: BibleShownFeatures): Boolean =
    shownFeatures.showAnnotations &&
        (shownFeatures.showAnnotationCategories || shownFeatures.showAnnotationComments)

/**
 * Inserts annotation category and comment blocks before and after the verse-text blocks they are
 * anchored to. Returns [blocks] unchanged when annotation info lines are hidden or the book has no
 * annotations.
 */
fun layoutBlocksWithAnnotations(
    blocks: List<BibleContentBlock>,
    chapterNumber: Int,
    bookAnnotations: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
): List<BibleContentBlock> {
    // With info lines hidden, markers alone need no extra blocks, so the input list is returned as
    // the same instance.
    if (!showsAnnotationInfoLines(shownFeatures) || bookAnnotations.isEmpty) {
        return blocks
    }
    // The anchors tell whether a block is the first or the last block of a verse. A verse spread
    // over several blocks then gets its preceding info only before its first block and its
    // following info only after its last.
    val verseAnchors = VerseBlockAnchors.from(blocks)
    // The capacity is only a starting size. An annotation can add several blocks, one per comment
    // line.
    val result = ArrayList<BibleContentBlock>(blocks.size + bookAnnotations.items.size)
    blocks.forEachIndexed { index, block ->
        if (block.kind != BibleContentWordKind.VERSE_TEXT) {
            result.add(block)
        } else {
            result.addAll(
                injectAnnotationsAroundVerseBlock(
                    block = block,
                    blockIndex = index,
                    chapterNumber = chapterNumber,
                    bookAnnotations = bookAnnotations,
                    shownFeatures = shownFeatures,
                    appearance = appearance,
                    verseAnchors = verseAnchors,
                ),
            )
        }
    }
    return result
}

/**
 * Surrounds one verse-text block with the info blocks of the annotations anchored at its verses.
 * A block holding several verses (and not marked per-verse) is split into fragments wherever a verse
 * has preceding or following info blocks.
 */
private fun injectAnnotationsAroundVerseBlock(
    block: BibleContentBlock,
    blockIndex: Int,
    chapterNumber: Int,
    bookAnnotations: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
    verseAnchors: VerseBlockAnchors,
): List<BibleContentBlock> {
    // Verse numbers are taken in order of first appearance. Words numbered zero or below carry no
    // verse and are ignored.
    val verseNumbers =
        block.words
            .map { it.verseNumber }
            .filter { it > 0 }
            .distinct()
    // A verse-text block with no numbered word has nothing to anchor to.
    if (verseNumbers.isEmpty()) {
        return listOf(block)
    }
    // Generated blocks take the text direction of the block's first word, and default to
    // left-to-right for an empty block.
    val direction = block.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
    // Only a block holding several verses and not marked per-verse is split. A single-verse or
    // per-verse block is handled whole by blocksForVerse below.
    if (verseNumbers.size != 1 && !block.perVerse) {
        val precedingBlocks = HashMap<Int, List<BibleContentBlock>>()
        val followingBlocks = HashMap<Int, List<BibleContentBlock>>()
        for (verseNumber in verseNumbers) {
            annotationInfoBlocksFor(
                items = bookAnnotations.precedingAt(chapterNumber, verseNumber),
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                direction = direction,
                shownFeatures = shownFeatures,
                appearance = appearance,
            ).takeIf { it.isNotEmpty() && verseAnchors.isFirstBlockForVerse(blockIndex, verseNumber) }
                ?.let { precedingBlocks[verseNumber] = it }
            annotationInfoBlocksFor(
                items = bookAnnotations.followingAt(chapterNumber, verseNumber),
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                direction = direction,
                shownFeatures = shownFeatures,
                appearance = appearance,
            ).takeIf { it.isNotEmpty() && verseAnchors.isLastBlockForVerse(blockIndex, verseNumber) }
                ?.let { followingBlocks[verseNumber] = it }
        }
        // With no info for any verse in the block, the block is returned unsplit and keeps its
        // paragraph flags.
        if (precedingBlocks.isEmpty() && followingBlocks.isEmpty()) {
            return listOf(block)
        }
        val result = ArrayList<BibleContentBlock>()
        var fragmentWords = mutableListOf<BibleContentWord>()
        var isFirstFragment = true

        // Emits the collected words as a fragment of the verse block; words without a verse number
        // are kept for the next fragment.
        fun flushFragment() {
            // A fragment needs at least one numbered word. Otherwise the pending words carry over
            // into the next fragment and nothing is emitted.
            if (fragmentWords.none { it.verseNumber > 0 }) return
            // Only the first fragment can start a paragraph. Every later fragment is marked as a
            // continuation, so the verse text reads as one paragraph broken by info blocks.
            result.add(
                block.copy(
                    paragraphStart = block.paragraphStart && isFirstFragment,
                    paragraphContinuation = !isFirstFragment,
                    words = fragmentWords.toList(),
                ),
            )
            isFirstFragment = false
            fragmentWords = mutableListOf()
        }

        // -1 never matches a real verse number, so the first numbered word finds no following
        // blocks to emit.
        var currentVerse = -1
        for (word in block.words) {
            // Example with words v1 v1 v2 v2, following info at verse 1 and preceding info at
            // verse 2. At the first v2 word the fragment [v1 v1] is flushed, then F1 is added. The
            // flush before P2 finds no words, then P2 is added. The result is fragment, F1, P2,
            // fragment.
            if (word.verseNumber > 0 && word.verseNumber != currentVerse) {
                // The previous verse's following info must be emitted before the next verse's
                // preceding info, and both only after the previous verse's words are flushed.
                followingBlocks[currentVerse]?.let { blocks ->
                    flushFragment()
                    result.addAll(blocks)
                }
                precedingBlocks[word.verseNumber]?.let { blocks ->
                    flushFragment()
                    result.addAll(blocks)
                }
                currentVerse = word.verseNumber
            }
            fragmentWords.add(word)
        }
        // The last verse's following info goes after the final fragment.
        val trailingBlocks = followingBlocks[currentVerse]
        flushFragment()
        if (trailingBlocks != null) {
            result.addAll(trailingBlocks)
        }
        return result
    }
    // A per-verse block takes its annotation info from its first verse number only.
    val verseNumber = verseNumbers.first()
    return blocksForVerse(
        verseBlock = block,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        bookAnnotations = bookAnnotations,
        shownFeatures = shownFeatures,
        appearance = appearance,
        includePreceding = verseAnchors.isFirstBlockForVerse(blockIndex, verseNumber),
        includeFollowing = verseAnchors.isLastBlockForVerse(blockIndex, verseNumber),
    )
}

/** Places the preceding info blocks of [verseNumber] before [verseBlock] and the following ones after it. */
private fun blocksForVerse(
    verseBlock: BibleContentBlock,
    chapterNumber: Int,
    verseNumber: Int,
    bookAnnotations: AnnotationsInBibleTextBook,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
    includePreceding: Boolean = true,
    includeFollowing: Boolean = true,
): List<BibleContentBlock> {
    // The direction is taken from the first word, as in the split path, so info blocks match the
    // verse text they surround.
    val direction = verseBlock.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
    val preceding =
        if (includePreceding) {
            annotationInfoBlocksFor(
                items = bookAnnotations.precedingAt(chapterNumber, verseNumber),
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                direction = direction,
                shownFeatures = shownFeatures,
                appearance = appearance,
            )
        } else {
            emptyList()
        }
    val following =
        if (includeFollowing) {
            annotationInfoBlocksFor(
                items = bookAnnotations.followingAt(chapterNumber, verseNumber),
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                direction = direction,
                shownFeatures = shownFeatures,
                appearance = appearance,
            )
        } else {
            emptyList()
        }
    // The unchanged block is returned alone when no annotation applies, which avoids building a
    // new list.
    if (preceding.isEmpty() && following.isEmpty()) {
        return listOf(verseBlock)
    }
    // The order is preceding info, then the verse text, then following info.
    val result = ArrayList<BibleContentBlock>(1 + preceding.size + following.size)
    result.addAll(preceding)
    result.add(verseBlock)
    result.addAll(following)
    return result
}

/**
 * Concatenates the info blocks of several annotations, keeping the order of items.
 */
private fun annotationInfoBlocksFor(
    items: List<AnnotationInBibleTextItem>,
    chapterNumber: Int,
    verseNumber: Int,
    direction: TextDirection,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
): List<BibleContentBlock> =
    items.flatMap { item ->
        annotationInfoBlocks(item, chapterNumber, verseNumber, direction, shownFeatures, appearance)
    }

/** Builds the category line and the comment paragraph blocks of one annotation. */
private fun annotationInfoBlocks(
    item: AnnotationInBibleTextItem,
    chapterNumber: Int,
    verseNumber: Int,
    direction: TextDirection,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
): List<BibleContentBlock> = buildList {
    // Blank category names produce no line. The single category word always has index 0 and
    // carries the annotation id as its marker content.
    if (shownFeatures.showAnnotationCategories && item.categoryName.isNotBlank()) {
        add(
            BibleContentBlock(
                kind = BibleContentWordKind.ANNOTATION_CATEGORY,
                paragraphStart = true,
                words =
                    listOf(
                        annotationWord(
                            chapterNumber = chapterNumber,
                            verseNumber = verseNumber,
                            index = 0,
                            kind = BibleContentWordKind.ANNOTATION_CATEGORY,
                            text = item.categoryName,
                            direction = direction,
                            appearance = appearance,
                            markerContent = item.id,
                        ),
                    ),
            ),
        )
    }
    // The first comment paragraph starts a paragraph only when no category line precedes it.
    val showComment = shownFeatures.showAnnotationComments && item.hasComment
    // isEmpty() reads the list being built, so it is true only when no category block was added
    // above.
    if (showComment) {
        addAll(
            annotationCommentBlocks(
                comment = item.comment,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                direction = direction,
                appearance = appearance,
                annotationId = item.id,
                recognizedLinks = item.commentLinkReferences,
                firstParagraphStart = isEmpty(),
            ),
        )
    }
}

/**
 * Splits a comment into one block per line, moving each recognized Bible link into the line that
 * contains it. Every line after the first starts a paragraph; the first one does so when
 * [firstParagraphStart] is set.
 */
private fun annotationCommentBlocks(
    comment: String,
    chapterNumber: Int,
    verseNumber: Int,
    direction: TextDirection,
    appearance: BibleTextAppearance,
    annotationId: String,
    recognizedLinks: List<RecognizedReference>,
    firstParagraphStart: Boolean,
): List<BibleContentBlock> {
    // Windows line breaks are turned into one newline first, then any lone carriage return. Each
    // line break therefore counts as exactly one character in the offsets below.
    val normalized = comment.replace("\r\n", "\n").replace('\r', '\n')
    // A blank comment produces no blocks, so the category line, if shown, stands alone.
    if (normalized.isBlank()) return emptyList()
    // Splitting keeps empty strings, so blank lines in the comment survive as empty paragraphs.
    val paragraphs = normalized.split('\n')
    val result = ArrayList<BibleContentBlock>(paragraphs.size)
    // The word index runs on across all lines, so word numbers stay unique within one annotation's
    // comment.
    var wordIndex = ANNOTATION_COMMENT_WORD_INDEX_START
    var offset = 0
    paragraphs.forEachIndexed { index, paragraph ->
        val start = offset
        val end = start + paragraph.length
        // The offset skips the newline after each line except the last. For "ab\ncd" the first
        // line covers 0 to 2 and the second covers 3 to 5.
        offset = end + (if (index < paragraphs.lastIndex) 1 else 0)
        // An empty result means this is the first block emitted for the comment.
        val done = result.isEmpty()
        val startsGroup = if (done) firstParagraphStart else true
        // An empty line still becomes a block, holding one empty word, so the blank line keeps its
        // place.
        if (paragraph.isEmpty()) {
            result.add(
                BibleContentBlock(
                    kind = BibleContentWordKind.ANNOTATION_COMMENT,
                    paragraphStart = startsGroup,
                    words =
                        listOf(
                            annotationWord(
                                chapterNumber = chapterNumber,
                                verseNumber = verseNumber,
                                index = wordIndex++,
                                kind = BibleContentWordKind.ANNOTATION_COMMENT,
                                text = "",
                                direction = direction,
                                appearance = appearance,
                                markerContent = annotationId,
                            ),
                        ),
                ),
            )
            return@forEachIndexed
        }
        // Only links lying wholly inside this line are kept, and they are moved to line-relative
        // positions. A link spanning a line break is dropped. For example, a link at 4 to 7 on a
        // line starting at 3 becomes 1 to 4.
        val paragraphLinks =
            recognizedLinks
                .filter {
                    it.bibleReferenceStart != null &&
                        it.startCharacterIndexInclusive >= start &&
                        it.endCharacterIndexExclusive <= end
                }.map {
                    it.copy(
                        startCharacterIndexInclusive = it.startCharacterIndexInclusive - start,
                        endCharacterIndexExclusive = it.endCharacterIndexExclusive - start,
                    )
                }
        val words =
            commentWords(
                comment = paragraph,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                direction = direction,
                appearance = appearance,
                annotationId = annotationId,
                recognizedLinks = paragraphLinks,
                startWordIndex = wordIndex,
            )
        if (words.isEmpty()) {
            // Whitespace-only line: emit an empty placeholder word.
            result.add(
                BibleContentBlock(
                    kind = BibleContentWordKind.ANNOTATION_COMMENT,
                    paragraphStart = startsGroup,
                    words =
                        listOf(
                            annotationWord(
                                chapterNumber = chapterNumber,
                                verseNumber = verseNumber,
                                index = wordIndex++,
                                kind = BibleContentWordKind.ANNOTATION_COMMENT,
                                text = "",
                                direction = direction,
                                appearance = appearance,
                                markerContent = annotationId,
                            ),
                        ),
                ),
            )
            return@forEachIndexed
        }
        // The words returned by commentWords used indices from wordIndex onward, so the counter
        // advances past them.
        wordIndex += words.size
        result.add(
            BibleContentBlock(
                kind = BibleContentWordKind.ANNOTATION_COMMENT,
                paragraphStart = startsGroup,
                words = words,
            ),
        )
    }
    return result
}

/**
 * Turns one comment line into words. Plain text is split on spaces and tabs, while each recognized
 * Bible link becomes a single word that carries its hyperlink.
 */
private fun commentWords(
    comment: String,
    chapterNumber: Int,
    verseNumber: Int,
    direction: TextDirection,
    appearance: BibleTextAppearance,
    annotationId: String,
    recognizedLinks: List<RecognizedReference>,
    startWordIndex: Int = ANNOTATION_COMMENT_WORD_INDEX_START,
): List<BibleContentWord> {
    // Lines holding only whitespace give no words, and the caller adds a placeholder.
    if (comment.isBlank()) return emptyList()
    // Links are sorted by start so the text between them can be read with one cursor moving
    // forward.
    val sortedLinks =
        recognizedLinks
            .filter { it.bibleReferenceStart != null }
            .sortedBy { it.startCharacterIndexInclusive }
    val words = ArrayList<BibleContentWord>()
    var wordIndex = startWordIndex
    // Runs of spaces or tabs make empty or blank tokens, which are skipped so they use no word
    // index.
    fun addPlainRun(text: String) {
        text
            .split(' ', '\t')
            .filter(String::isNotBlank)
            .forEach { token ->
                words +=
                    annotationWord(
                        chapterNumber = chapterNumber,
                        verseNumber = verseNumber,
                        index = wordIndex++,
                        kind = BibleContentWordKind.ANNOTATION_COMMENT,
                        text = token,
                        direction = direction,
                        appearance = appearance,
                        markerContent = annotationId,
                    )
            }
    }
    var cursor = 0
    sortedLinks.forEach { link ->
        val start = link.startCharacterIndexInclusive.coerceIn(0, comment.length)
        val end = link.endCharacterIndexExclusive.coerceIn(start, comment.length)
        val reference = link.bibleReferenceStart ?: return@forEach
        // The text before the link becomes plain words. For "see Jn 3:16 now" with a link at 4 to
        // 11, this yields "see", then the link "Jn 3:16", then "now".
        if (start > cursor) {
            addPlainRun(comment.substring(cursor, start))
        }
        // Surrounding whitespace is trimmed from the link text. A link whose text is blank emits
        // no word, though its range is still skipped.
        val linkText = comment.substring(start, end).trim()
        if (linkText.isNotEmpty()) {
            words +=
                annotationWord(
                    chapterNumber = chapterNumber,
                    verseNumber = verseNumber,
                    index = wordIndex++,
                    kind = BibleContentWordKind.ANNOTATION_COMMENT_LINK,
                    text = linkText,
                    direction = direction,
                    appearance = appearance,
                    markerContent = bibleHyperlinkHref(reference),
                )
        }
        // The cursor moves past the link, so the link text is not also emitted as plain words.
        cursor = end
    }
    // Whatever follows the last link, or the whole line when there are no links, becomes plain
    // words.
    if (cursor < comment.length) {
        addPlainRun(comment.substring(cursor))
    }
    return words
}

/**
 * Every generated word gets its word number by adding the index to 20000. Its typography comes
 * from the appearance for its kind, and its activation kinds are the defaults for that kind.
 */
private fun annotationWord(
    chapterNumber: Int,
    verseNumber: Int,
    index: Int,
    kind: BibleContentWordKind,
    text: String,
    direction: TextDirection,
    appearance: BibleTextAppearance,
    markerContent: String,
): BibleContentWord =
    BibleContentWord(
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        wordNumber = 20_000 + index,
        kind = kind,
        text = text,
        direction = direction,
        typography = appearance.styleForKind(kind),
        activationKinds = defaultActivationKindsFor(kind),
        markerContent = markerContent,
    )
