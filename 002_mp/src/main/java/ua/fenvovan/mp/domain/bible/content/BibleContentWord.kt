/*
 * Describes one rendered Bible word: its position, kind, text, style and optional marker,
 * commentary link and Strong data. It derives a position key, a verse for footnote lookup and a
 * flag for whether the word can be picked on its own. The companion function scans a sequence of
 * words for the nearest earlier word of the chosen kinds in the same verse.
 */
package ua.fenvovan.mp.domain.bible.content

import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData

data class BibleContentWord(
    val chapterNumber: Int,
    val verseNumber: Int,
    val wordNumber: Int,
    val kind: BibleContentWordKind,
    val text: String,
    val direction: TextDirection,
    val typography: BibleTextStyle,
    val activationKinds: Set<BibleContentWordActivationType> = emptySet(),
    val markerContent: String? = null,
    val commentaryHyperlink: CommentaryHyperlinkData? = null,
    val leadingInsetEmSpaces: Int = 0,
    val attachedStrongNumbers: String? = null,
    val strongNumberTopic: String? = null,
    val storageVerseNumber: Int? = null,
    val endsWithSpace: Boolean = true,
) {
    /**
     * Built anew on each read from chapter, verse and word number only, so text, kind and style
     * play no part in the key.
     */
    val key: BibleWordKey
        get() = BibleWordKey(
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            wordNumber = wordNumber,
        )

    /** Verse number used to look up footnotes: the storage verse number when present. */
    val footnoteLookupVerseNumber: Int
        get() = storageVerseNumber ?: verseNumber

    /**
     * False for empty text or a word number of zero or below, even when the kind itself qualifies.
     */
    val isIndividualWordSelectionTarget: Boolean
        get() = text.isNotEmpty() && wordNumber > 0 && kind.isIndividualWordSelectionTarget()

    companion object {
        // Keeps non-empty words of the given kinds that sit before from in the same verse and
        // returns the one with the highest word number. For example, from word 5 with candidates
        // at 2 and 4 it returns word 4. It returns null when nothing passes the filter, as happens
        // when from is word 1.
        fun nearestPrecedingInVerse(
            words: Sequence<BibleContentWord>,
            from: BibleWordKey,
            kinds: Set<BibleContentWordKind>,
        ): BibleContentWord? =
            words
                .filter { word ->
                    word.chapterNumber == from.chapterNumber &&
                        word.verseNumber == from.verseNumber &&
                        word.wordNumber < from.wordNumber &&
                        word.kind in kinds &&
                        word.text.isNotEmpty()
                }
                .maxByOrNull { it.wordNumber }
    }
}
