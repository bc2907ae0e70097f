/*
 * Inserts cross-reference words into a chapter's verse blocks, and builds string signatures that
 * change whenever that layout would change. layoutBlocksWithCrossReferences is the entry point. In
 * paragraph or continuous-text mode it passes each verse block's words to
 * injectCrossReferencesIntoWords, which adds items after the last word of each verse. Otherwise
 * injectCrossReferencesForPerVerseBlock either appends a marker to the verse's block or adds a
 * separate CROSS_REFERENCE block after it. VerseBlockAnchors decides which block ends a verse, so
 * a verse split across blocks gets its items once.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.content.VerseBlockAnchors
import ua.fenvovan.mp.domain.bible.content.defaultActivationKindsFor
import ua.fenvovan.mp.domain.hyperlink.bibleHyperlinkHref
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.crossreference.CrossReferenceInBibleTextItem
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter
import ua.fenvovan.mp.feature.crossreference.buildCrossReferencesBalloonHtml
import ua.fenvovan.mp.feature.crossreference.formatCrossReferencesBalloonMarkerText

/**
 * Used as the wordNumber of a balloon marker word; it is one less than the inline base.
 */
private const val INLINE_MARKER_ORDINAL_BASE = 9999
/**
 * Inline words are numbered this plus their index within the verse, so a verse's third item gets
 * 10002.
 */
private const val INLINE_CR_ORDINAL_BASE = 10000
/**
 * Used as the inset for balloon markers and for inline words that follow verse text in the same
 * block.
 */
const val CROSS_REFERENCE_LEADING_INSET_SPACES = 1

/**
 * Returns "" when cross references are hidden or the chapter is null or empty. Otherwise it
 * encodes view mode, the module-info flag, layout and each verse's count and labels. For example,
 * popup on, info off, paragraphs on and verse 3 with labels A and B gives
 * "balloon|0|same|3:2:A+B".
 */
fun chapterCrossReferencesSignature(
    chapter: CrossReferencesInBibleTextChapter?,
    shownFeatures: BibleShownFeatures,
): String {
    if (!shownFeatures.showCrossReferences || chapter == null || chapter.isEmpty) return ""
    val viewMode = if (shownFeatures.showCrossReferencesInPopup) "balloon" else "inline"
    val info = if (shownFeatures.showCrossReferencesModuleInfo) "1" else "0"
    // "same" uses the same condition as appendAfterBlock in layoutBlocksWithCrossReferences.
    val layout = if (shownFeatures.showParagraphs || shownFeatures.showContinuousText) "same" else "newline"
    val verses =
        chapter.itemsByNativeVerse.entries.sortedBy { it.key }.joinToString(",") { (verse, items) ->
            "$verse:${items.size}:${items.joinToString("+") { it.label }}"
        }
    return "$viewMode|$info|$layout|$verses"
}

/**
 * Joins per-chapter signatures, each prefixed by its chapter number, sorted by chapter. Empty
 * chapters are skipped, and everything collapses to "" when cross references are hidden.
 */
fun crossReferencesLayoutSignature(
    chapterCrossReferences: Map<Int, CrossReferencesInBibleTextChapter>,
    shownFeatures: BibleShownFeatures,
): String {
    if (!shownFeatures.showCrossReferences) return ""
    return chapterCrossReferences.entries
        .filter { !it.value.isEmpty }
        .sortedBy { it.key }
        .joinToString("|") { (chapter, xrefs) -> "$chapter:" + chapterCrossReferencesSignature(xrefs, shownFeatures) }
}

fun layoutBlocksWithCrossReferences(
    blocks: List<BibleContentBlock>,
    chapterNumber: Int,
    chapterCrossReferences: CrossReferencesInBibleTextChapter,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
): List<BibleContentBlock> {
    // Returns the input list itself, not a copy.
    if (!shownFeatures.showCrossReferences || chapterCrossReferences.isEmpty) return blocks

    val appendAfterBlock =
        shownFeatures.showParagraphs ||
            shownFeatures.showContinuousText
    // Anchors come from the input blocks, so blockIndex below indexes the input list, not result.
    val anchors = VerseBlockAnchors.from(blocks)

    // Sized for every input block plus at most one extra CROSS_REFERENCE block per verse that has
    // items.
    val result = ArrayList<BibleContentBlock>(blocks.size + chapterCrossReferences.itemsByNativeVerse.size)
    blocks.forEachIndexed { blockIndex, block ->
        if (block.kind != BibleContentWordKind.VERSE_TEXT) {
            result.add(block)
        } else {
            // In this mode a block may hold several verses, and a verse may span blocks, so items
            // are spliced into the words. The callback limits them to the block that ends each
            // verse.
            if (appendAfterBlock) {
                result.add(
                    block.copy(
                        words =
                            injectCrossReferencesIntoWords(
                                block.words,
                                chapterNumber,
                                chapterCrossReferences,
                                shownFeatures,
                                appearance,
                                includeFollowingForVerse = { verse -> anchors.isLastBlockForVerse(blockIndex, verse) },
                            ),
                    ),
                )
            } else {
                // Uses the first word with a positive verse number, then the first word's verse,
                // then 0 for an empty block. This is the same derivation
                // injectCrossReferencesForPerVerseBlock uses, so the anchor check and the lookup
                // agree.
                val firstWord = block.words.firstOrNull { it.verseNumber > 0 }
                val verseNumber = firstWord?.verseNumber ?: block.words.firstOrNull()?.verseNumber ?: 0
                result.addAll(
                    injectCrossReferencesForPerVerseBlock(
                        block,
                        chapterNumber,
                        chapterCrossReferences,
                        shownFeatures,
                        appearance,
                        includeFollowing = anchors.isLastBlockForVerse(blockIndex, verseNumber),
                    ),
                )
            }
        }
    }
    return result
}

/**
 * Copies words in order and, after a word that ends its verse, appends one balloon marker or one
 * word per item. The default callback treats every verse as ending in this list.
 */
fun injectCrossReferencesIntoWords(
    words: List<BibleContentWord>,
    chapterNumber: Int,
    chapterCrossReferences: CrossReferencesInBibleTextChapter,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
    includeFollowingForVerse: (Int) -> Boolean = { true },
): List<BibleContentWord> {
    if (words.isEmpty()) return words
    val viewAsBalloon = shownFeatures.showCrossReferencesInPopup
    val result = ArrayList<BibleContentWord>()

    words.forEachIndexed { index, word ->
        result += word
        val verseNumber = word.verseNumber
        val crossReferences =
            if (verseNumber > 0 && includeFollowingForVerse(verseNumber) && isLastWordOfVerse(words, index)) {
                chapterCrossReferences.itemsByNativeVerse[verseNumber].orEmpty()
            } else {
                null
            }
        // Nothing is added for words that do not end a verse, or for verses without items.
        if (crossReferences.isNullOrEmpty()) return@forEachIndexed

        // New words take the direction of the verse's last word.
        val direction = word.direction
        if (viewAsBalloon) {
            result +=
                balloonMarkerWord(
                    chapterNumber,
                    verseNumber,
                    direction,
                    appearance,
                    crossReferences.size,
                    crossReferences.count { it.crossReference.userDefined },
                    buildCrossReferencesBalloonHtml(crossReferences, shownFeatures.showCrossReferencesModuleInfo),
                )
        } else {
            // The leading space separates inline items from the preceding verse text in the same
            // run.
            result +=
                crossReferences.mapIndexed { index, item ->
                    inlineCrossReferenceWord(
                        chapterNumber,
                        verseNumber,
                        index,
                        item,
                        direction,
                        appearance,
                        leadingSpace = true,
                    )
                }
        }
    }
    return result
}

// Words without a verse number are skipped when looking for the next verse.
private fun isLastWordOfVerse(words: List<BibleContentWord>, index: Int): Boolean {
    // Finds the next word with a positive verse number and compares it with this word's verse. For
    // verses [3, 0, 3, 4], index 0 gives false because the next numbered word is verse 3, while
    // index 2 gives true because it is followed by verse 4.
    val verse = words[index].verseNumber
    for (nextIndex in index + 1 until words.size) {
        val nextVerse = words[nextIndex].verseNumber
        if (nextVerse > 0) {
            return nextVerse != verse
        }
    }
    // Reaching the end of the list counts as the end of the verse. Whether the verse continues in
    // a later block is left to the caller's anchor check.
    return true
}

private fun injectCrossReferencesForPerVerseBlock(
    block: BibleContentBlock,
    chapterNumber: Int,
    chapterCrossReferences: CrossReferencesInBibleTextChapter,
    shownFeatures: BibleShownFeatures,
    appearance: BibleTextAppearance,
    includeFollowing: Boolean,
): List<BibleContentBlock> {
    // Blocks that do not end their verse are returned unchanged.
    if (!includeFollowing) return listOf(block)

    val firstWord = block.words.firstOrNull { it.verseNumber > 0 }
    val verseNumber = firstWord?.verseNumber ?: block.words.firstOrNull()?.verseNumber ?: 0
    val crossReferences = chapterCrossReferences.itemsByNativeVerse[verseNumber].orEmpty()
    // A block whose verse has no items, including verse 0 from an empty block, stays as it is.
    if (crossReferences.isEmpty()) return listOf(block)
    // Direction comes from the block's first word, with left-to-right when the block is empty.
    val direction = block.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
    val viewAsBalloon = shownFeatures.showCrossReferencesInPopup
    // A balloon marker joins the verse's own block. Inline items instead form a new
    // non-paragraph-start block after it, with no leading inset because they start that block.
    return if (viewAsBalloon) {
        listOf(
            block.copy(
                words =
                    block.words +
                        balloonMarkerWord(
                            chapterNumber,
                            verseNumber,
                            direction,
                            appearance,
                            crossReferences.size,
                            crossReferences.count { it.crossReference.userDefined },
                            buildCrossReferencesBalloonHtml(crossReferences, shownFeatures.showCrossReferencesModuleInfo),
                        ),
            ),
        )
    } else {
        listOf(
            block,
            BibleContentBlock(
                kind = BibleContentWordKind.CROSS_REFERENCE,
                paragraphStart = false,
                words =
                    crossReferences.mapIndexed { index, item ->
                        inlineCrossReferenceWord(
                            chapterNumber,
                            verseNumber,
                            index,
                            item,
                            direction,
                            appearance,
                            leadingSpace = false,
                        )
                    },
            ),
        )
    }
}

/**
 * The marker text comes from the total and user-defined counts. The user-defined style is used if
 * any item is user-defined, and markerContent carries the balloon HTML.
 */
private fun balloonMarkerWord(
    chapterNumber: Int,
    verseNumber: Int,
    direction: TextDirection?,
    appearance: BibleTextAppearance,
    itemCount: Int,
    userDefinedCount: Int,
    balloonHtml: String?,
): BibleContentWord =
    BibleContentWord(
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        wordNumber = INLINE_MARKER_ORDINAL_BASE,
        kind = BibleContentWordKind.CROSS_REFERENCE,
        text = formatCrossReferencesBalloonMarkerText(itemCount, userDefinedCount),
        direction = direction ?: TextDirection.LEFT_TO_RIGHT,
        typography = appearance.crossReferenceTextStyle(userDefinedCount > 0),
        activationKinds = defaultActivationKindsFor(BibleContentWordKind.CROSS_REFERENCE),
        markerContent = balloonHtml,
        leadingInsetEmSpaces = CROSS_REFERENCE_LEADING_INSET_SPACES,
    )

/**
 * Shows the item's label and stores a hyperlink href to the target reference in markerContent.
 * Styling follows this item's user-defined flag.
 */
private fun inlineCrossReferenceWord(
    chapterNumber: Int,
    verseNumber: Int,
    index: Int,
    item: CrossReferenceInBibleTextItem,
    direction: TextDirection?,
    appearance: BibleTextAppearance,
    leadingSpace: Boolean,
): BibleContentWord =
    BibleContentWord(
        chapterNumber = chapterNumber,
        verseNumber = verseNumber,
        wordNumber = INLINE_CR_ORDINAL_BASE + index,
        kind = BibleContentWordKind.CROSS_REFERENCE,
        text = item.label,
        direction = direction ?: TextDirection.LEFT_TO_RIGHT,
        typography = appearance.crossReferenceTextStyle(item.crossReference.userDefined),
        activationKinds = defaultActivationKindsFor(BibleContentWordKind.CROSS_REFERENCE),
        markerContent = bibleHyperlinkHref(item.targetReference),
        leadingInsetEmSpaces = if (leadingSpace) CROSS_REFERENCE_LEADING_INSET_SPACES else 0,
    )
