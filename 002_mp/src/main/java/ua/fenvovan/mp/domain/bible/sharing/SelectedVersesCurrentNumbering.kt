/*
 * Moves selected verses from their stored numbering to the current one through a mapping function
 * the caller supplies. Blocks are remapped fragment by fragment and keep their book and type.
 * Selections are rebuilt into an insertion-ordered map, so several source verses that land on one
 * current verse become a single entry. When the mapping gives no verse number, the source verse
 * number is kept. The object holds no state.
 */
package ua.fenvovan.mp.domain.bible.sharing

import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

object SelectedVersesCurrentNumbering {

    fun remapBlocks(
        blocks: List<SelectedVersesBlock>,
        toCurrentChapterVerse: (bookNumber: Int, chapterNumber: Int, verseNumber: Int) -> BibleChapterVerse,
    ): List<SelectedVersesBlock> = blocks.map { block ->
        SelectedVersesBlock(
            bookNumber = block.bookNumber,
            type = block.type,
            fragments = block.fragments.map { fragment ->
                val current = toCurrentChapterVerse(
                    block.bookNumber,
                    fragment.chapterNumber,
                    fragment.verseNumber,
                )
                fragment.copy(
                    chapterNumber = current.chapterNumber,
                    verseNumber = current.verseNumber ?: fragment.verseNumber,
                )
            },
        )
    }

    fun remapSelection(
        bookNumber: Int,
        selection: BibleVerseSelection,
        toCurrentChapterVerse: (bookNumber: Int, chapterNumber: Int, verseNumber: Int) -> BibleChapterVerse,
    ): BibleVerseSelection {
        // An empty selection is returned unchanged, and the mapping is not called.
        if (!selection.hasSelection()) return selection
        val merged = linkedMapOf<BibleChapterVerse, Set<Int>>()
        selection.versesAndWords.forEach { (verse, words) ->
            val verseNumber = verse.verseNumber ?: return@forEach
            val current = toCurrentChapterVerse(bookNumber, verse.chapterNumber, verseNumber)
            // The key is built fresh so that a null verse from the mapping falls back to the
            // source verse number.
            val key = BibleChapterVerse(current.chapterNumber, current.verseNumber ?: verseNumber)
            val prev = merged[key]
            // Verses mapped onto the same current verse get their word sets merged; an empty set on either side wins.
            merged[key] = when {
                prev == null -> words
                // Word sets {2} and {5} give {2, 5}, while {} and {5} go to the else branch and
                // give {}.
                prev.isNotEmpty() && words.isNotEmpty() -> prev + words
                else -> emptySet()
            }
        }
        return BibleVerseSelection(merged)
    }

    /**
     * Returns the highest verse number among this book's fragments in the given chapter, or 0 when
     * nothing matches, such as for empty blocks.
     */
    fun maxVerseNumberInChapter(
        blocks: List<SelectedVersesBlock>,
        bookNumber: Int,
        chapterNumber: Int,
    ): Int = blocks.asSequence()
        .filter { it.bookNumber == bookNumber }
        .flatMap { it.fragments.asSequence() }
        .filter { it.chapterNumber == chapterNumber }
        .maxOfOrNull { it.verseNumber }
        ?: 0
}
