/*
 * Holds one loaded chapter's blocks, footnotes, quote flags and language, and its companion
 * helpers treat a list of chapters as a lookup by chapter number. Each lookup takes the first
 * chapter with a matching number and returns null, false or an empty sequence when there is none.
 * mergeChapterContents combines two loaded lists, with incoming chapters replacing existing ones
 * that have the same number.
 */
package ua.fenvovan.mp.domain.bible.loading

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey

data class BibleChapterContent(
    val chapterNumber: Int,
    val blocks: List<BibleContentBlock>,
    val footnotesByMarkerKey: Map<BibleWordKey, String> = emptyMap(),
    val leftDoubleQuoteIsClosing: Boolean = false,
    val leftGuillemetOnTheRight: Boolean = false,
    val language: String? = null,
) {
    companion object {
        /**
         * LinkedHashSet keeps the first-seen order of chapter numbers and collapses duplicates.
         */
        fun loadedChapterNumbers(chapterContents: List<BibleChapterContent>): Set<Int> =
            chapterContents.mapTo(LinkedHashSet()) { it.chapterNumber }

        fun containsChapter(chapterContents: List<BibleChapterContent>, chapterNumber: Int): Boolean =
            chapterContents.any { it.chapterNumber == chapterNumber }

        fun leftDoubleQuoteIsClosing(chapterContents: List<BibleChapterContent>, chapterNumber: Int): Boolean =
            chapterContents.firstOrNull { it.chapterNumber == chapterNumber }?.leftDoubleQuoteIsClosing == true

        fun languageOf(chapterContents: List<BibleChapterContent>, chapterNumber: Int): String? =
            chapterContents.firstOrNull { it.chapterNumber == chapterNumber }?.language

        fun blocksFor(chapterContents: List<BibleChapterContent>, chapterNumber: Int): List<BibleContentBlock>? =
            chapterContents.firstOrNull { it.chapterNumber == chapterNumber }?.blocks

        fun wordsInChapter(chapterContents: List<BibleChapterContent>, chapterNumber: Int): Sequence<BibleContentWord> =
            blocksFor(chapterContents, chapterNumber)
                ?.asSequence()
                ?.flatMap { it.words.asSequence() }
                ?: emptySequence()

        fun markerContentFor(
            chapterContents: List<BibleChapterContent>,
            wordKey: BibleWordKey,
            wordKind: BibleContentWordKind,
        ): String? = chapterContents.firstOrNull { it.chapterNumber == wordKey.chapterNumber }
            ?.let { markerContentFor(it, wordKey, wordKind) }

        /**
         * Returns the marker content of the first word that matches both key and kind, and treats
         * an empty string as null.
         */
        fun markerContentFor(
            chapterContent: BibleChapterContent,
            wordKey: BibleWordKey,
            wordKind: BibleContentWordKind,
        ): String? = chapterContent.blocks.asSequence()
            .flatMap { it.words.asSequence() }
            .firstOrNull { it.key == wordKey && it.kind == wordKind }
            ?.markerContent
            ?.takeIf { it.isNotEmpty() }

        fun mergeChapterContents(
            existing: List<BibleChapterContent>,
            incoming: List<BibleChapterContent>,
        ): List<BibleChapterContent> {
            // If either list is empty, the other one is returned unchanged and unsorted.
            if (incoming.isEmpty()) return existing
            if (existing.isEmpty()) return incoming
            val merged = existing.associateBy { it.chapterNumber }.toMutableMap()
            // Incoming chapters overwrite existing ones with the same number; for example,
            // existing [1, 3] merged with incoming [3', 2] gives [1, 2, 3'].
            incoming.forEach { merged[it.chapterNumber] = it }
            return merged.entries.sortedBy { it.key }.map { it.value }
        }
    }
}
