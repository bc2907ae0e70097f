/*
 * Inserts clickable remark markers into verse text and builds strings that identify where remarks
 * sit. layoutBlocksWithRemarkMarkers passes each verse-text block to injectRemarkMarkersIntoWords.
 * That function places a REMARK_MARKER word after the word a remark belongs to, and
 * remarkMarkerWord labels it with formatBibleRemarkMarkerText. The two signature functions build
 * strings from the sorted remark positions, so they change whenever a remark is added, removed or
 * moved.
 */
package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.content.defaultActivationKindsFor
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark

/**
 * remarkOrderIndex counts from zero and the label counts from one, so chapter 3 with index 0 gives
 * "(3.1)".
 */
fun formatBibleRemarkMarkerText(chapterNumber: Int, remarkOrderIndex: Int): String {
    return "($chapterNumber.${remarkOrderIndex + 1})"
}

fun chapterRemarkSignature(
    chapterMarkup: BibleChapterMarkup?,
    showRemarks: Boolean,
): String {
    // When remarks are hidden, absent or empty, the result is an empty string.
    if (!showRemarks || chapterMarkup == null || chapterMarkup.remarks.isEmpty()) return ""
    // Sorting by verse and then word makes the result independent of map order: keys 2.5 and 1.0
    // both give "1.0,2.5". The chapter number is not part of each entry.
    return chapterMarkup.remarks.keys
        .sortedWith(
            compareBy<BibleWordKey> { it.verseNumber }
                .thenBy { it.wordNumber },
        )
        .joinToString(",") { key -> "${key.verseNumber}.${key.wordNumber}" }
}

fun remarkLayoutSignature(
    chapterMarkup: Map<Int, BibleChapterMarkup>,
): String {
    // Chapters with no remarks are skipped, so an empty chapter and a missing chapter give the
    // same signature, for example "3:1.0,2.5|7:4.2".
    return chapterMarkup.entries
        .filter { it.value.remarks.isNotEmpty() }
        .sortedBy { it.key }
        .joinToString(separator = "|") { (chapterNumber, remarkMarkup) ->
            "$chapterNumber:${chapterRemarkSignature(remarkMarkup, showRemarks = true)}"
        }
}

fun layoutBlocksWithRemarkMarkers(
    blocks: List<BibleContentBlock>,
    chapterNumber: Int,
    chapterMarkup: BibleChapterMarkup,
    showRemarks: Boolean,
    appearance: BibleTextAppearance,
): List<BibleContentBlock> {
    // With nothing to show, the input list is returned as it is.
    if (!showRemarks || chapterMarkup.remarks.isEmpty()) return blocks
    return blocks.map { block ->
        if (block.kind != BibleContentWordKind.VERSE_TEXT) return@map block
        block.copy(
            words = injectRemarkMarkersIntoWords(
                words = block.words,
                chapterNumber = chapterNumber,
                remarks = chapterMarkup.remarks,
                appearance = appearance,
            ),
        )
    }
}

fun injectRemarkMarkersIntoWords(
    words: List<BibleContentWord>,
    chapterNumber: Int,
    remarks: Map<BibleWordKey, BibleVerseRemark>,
    appearance: BibleTextAppearance,
): List<BibleContentWord> {
    if (remarks.isEmpty()) return words
    // Remarks from other chapters are dropped here, so they never affect this chapter's numbering.
    val sortedRemarkKeys = remarks.keys
        .filter { it.chapterNumber == chapterNumber }
        .sortedWith(
            compareBy<BibleWordKey> { it.verseNumber }
                .thenBy { it.wordNumber },
        )
    if (sortedRemarkKeys.isEmpty()) return words

    // Numbering covers the whole chapter rather than one block. For keys 1.0, 1.4 and 2.3 the
    // numbers are 1, 2 and 3, so the remark on verse 1, word 4 reads "(c.2)" in every block.
    val displayIndexByKey = sortedRemarkKeys
        .withIndex()
        .associate { (index, key) -> key to index + 1 }

    val styledWords = mutableListOf<BibleContentWord>()
    val markerStyle = appearance.remarkMarkerTextStyle()

    // Each original word is kept, and any marker is appended directly after it.
    words.forEach { word ->
        styledWords += word
        val wholeVerseRemarkKey = BibleWordKey(
            chapterNumber = chapterNumber,
            verseNumber = word.verseNumber,
            wordNumber = 0,
        )
        // A remark with word number 0 applies to the whole verse and is placed right after the
        // verse-number word. Such keys always belong to this chapter, so the getValue lookup finds
        // them.
        if (word.kind == BibleContentWordKind.VERSE_NUMBER && remarks.containsKey(wholeVerseRemarkKey)) {
            styledWords += remarkMarkerWord(
                remarkKey = wholeVerseRemarkKey,
                displayIndex = displayIndexByKey.getValue(wholeVerseRemarkKey),
                direction = word.direction,
                markerStyle = markerStyle,
                markerContent = remarks.getValue(wholeVerseRemarkKey).text,
            )
        }
        // Words numbered 0 or below never get a per-word marker.
        if (word.wordNumber > 0) {
            val wordRemarkKey = BibleWordKey(
                chapterNumber = chapterNumber,
                verseNumber = word.verseNumber,
                wordNumber = word.wordNumber,
            )
            if (remarks.containsKey(wordRemarkKey)) {
                styledWords += remarkMarkerWord(
                    remarkKey = wordRemarkKey,
                    displayIndex = displayIndexByKey.getValue(wordRemarkKey),
                    direction = word.direction,
                    markerStyle = markerStyle,
                    markerContent = remarks.getValue(wordRemarkKey).text,
                )
            }
        }
    }
    return styledWords
}

/**
 * The marker copies the remark key's coordinates. Subtracting one turns the display index back
 * into the zero-based order index.
 */
private fun remarkMarkerWord(
    remarkKey: BibleWordKey,
    displayIndex: Int,
    direction: TextDirection,
    markerStyle: BibleTextStyle,
    markerContent: String,
): BibleContentWord {
    return BibleContentWord(
        chapterNumber = remarkKey.chapterNumber,
        verseNumber = remarkKey.verseNumber,
        wordNumber = remarkKey.wordNumber,
        kind = BibleContentWordKind.REMARK_MARKER,
        text = formatBibleRemarkMarkerText(
            chapterNumber = remarkKey.chapterNumber,
            remarkOrderIndex = displayIndex - 1,
        ),
        direction = direction,
        typography = markerStyle,
        activationKinds = defaultActivationKindsFor(BibleContentWordKind.REMARK_MARKER),
        markerContent = markerContent,
    )
}
