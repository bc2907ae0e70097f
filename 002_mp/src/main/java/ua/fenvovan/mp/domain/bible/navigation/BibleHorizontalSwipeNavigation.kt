/*
 * Finds the reference one horizontal swipe away. Chapter moves fall back to book moves at the
 * edges of a book. Book moves go through shiftedPresentBookNumber, which steps through the
 * caller's sorted list of present books. The caller also supplies a lookup for each book's last
 * chapter. With the default arguments, every book move returns null and chapter limits are
 * unknown.
 */
package ua.fenvovan.mp.domain.bible.navigation

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * Computes horizontal swipe targets: chapter-/book-granular navigation, not arbitrary verse-steps.
 */
object BibleHorizontalSwipeNavigation {

    fun nextChapter(
        reference: BibleReference,
        presentBookNumbersSorted: List<Int> = emptyList(),
        maxChapterNumberForBook: (bookNumber: Int) -> Int? = { _ -> null }
    ): BibleReference? {
        // A null last chapter means the limit is unknown, so the move is always allowed: chapter 5
        // gives 6. With a known last chapter of 5, chapter 5 goes to the next book, or null if
        // none.
        val lastChapter = maxChapterNumberForBook(reference.bookNumber)
        val nextChapterNumber = reference.chapterNumber + 1
        return if (lastChapter == null || nextChapterNumber <= lastChapter) {
            // Raises the target to at least 1, so a chapter number of -3 gives -2, which becomes
            // 1.
            reference.atChapterStart(chapterNumber = nextChapterNumber.coerceAtLeast(1))
        } else {
            nextBook(reference, presentBookNumbersSorted)
        }
    }

    fun previousChapter(
        reference: BibleReference,
        presentBookNumbersSorted: List<Int> = emptyList(),
        maxChapterNumberForBook: (bookNumber: Int) -> Int? = { _ -> null }
    ): BibleReference? {
        // A reference without a verse counts as being at the start of its chapter.
        val verseNumber = reference.verseNumber ?: 1

        // A swipe back from mid-chapter first returns to that chapter's start: 3:7 goes to 3, and
        // the next swipe goes to 2.
        if (verseNumber > 1) {
            return reference.atChapterStart()
        }

        if (reference.chapterNumber > 1) {
            return reference.atChapterStart(chapterNumber = reference.chapterNumber - 1)
        }

        val previousBookNumber = shiftedPresentBookNumber(
            currentBookNumber = reference.bookNumber,
            presentBookNumbersSorted = presentBookNumbersSorted,
            delta = -1
        ) ?: return null
        // Lands on the previous book's last chapter, or on chapter 1 when that is unknown.
        val targetChapterNumber = maxChapterNumberForBook(previousBookNumber)
            ?.coerceAtLeast(1)
            ?: 1
        return reference.atChapterStart(
            bookNumber = previousBookNumber,
            chapterNumber = targetChapterNumber
        )
    }

    fun nextBook(
        reference: BibleReference,
        presentBookNumbersSorted: List<Int> = emptyList()
    ): BibleReference? = shiftedBook(
        reference = reference,
        presentBookNumbersSorted = presentBookNumbersSorted,
        delta = 1
    )

    fun previousBook(
        reference: BibleReference,
        presentBookNumbersSorted: List<Int> = emptyList()
    ): BibleReference? = shiftedBook(
        reference = reference,
        presentBookNumbersSorted = presentBookNumbersSorted,
        delta = -1
    )

    private fun shiftedBook(
        reference: BibleReference,
        presentBookNumbersSorted: List<Int>,
        delta: Int
    ): BibleReference? {
        val targetBookNumber = shiftedPresentBookNumber(
            currentBookNumber = reference.bookNumber,
            presentBookNumbersSorted = presentBookNumbersSorted,
            delta = delta
        ) ?: return null
        // A book move always opens chapter 1 of the target book.
        return reference.atChapterStart(bookNumber = targetBookNumber, chapterNumber = 1)
    }

    /**
     * Moves by list position, so gaps in book numbers are skipped: in [1, 2, 5], book 2 with delta
     * 1 gives 5. An unlisted book or a step past either end gives null.
     */
    private fun shiftedPresentBookNumber(
        currentBookNumber: Int,
        presentBookNumbersSorted: List<Int>,
        delta: Int
    ): Int? {
        if (presentBookNumbersSorted.isEmpty()) return null
        val currentIndex = presentBookNumbersSorted.indexOf(currentBookNumber)
        if (currentIndex < 0) return null
        return presentBookNumbersSorted.getOrNull(currentIndex + delta)
    }
}
