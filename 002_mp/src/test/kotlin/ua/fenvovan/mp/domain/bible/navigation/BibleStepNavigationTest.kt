/*
 * Checks two parts of Bible navigation. The first steps by chapter and book over an ordered list
 * of a module's book numbers, taking last-chapter numbers from a lookup function. The second
 * formats a set of selected verses as a compact reference string. The navigation calls are
 * stateless: each takes the current reference, the book list and the lookup, and returns a new
 * reference or null.
 */
package ua.fenvovan.mp.domain.bible.navigation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.selection.BibleSelectedVersesReferenceFormatter
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

/** Stepping by chapter and book through the books a module has, and naming a verse selection. */
class BibleStepNavigationTest {
    private val books = listOf(10, 20, 470)
    /**
     * The map's get method serves as the chapter-count lookup.
     */
    private val lastChapter = mapOf(10 to 50, 20 to 40, 470 to 28)

    @Test
    fun chapterStepsCrossIntoNeighbourBooks() {
        val genesisEnd = BibleReference(10, 50, 7, scrollPercentage = 0.4, moduleAbbreviation = "KJV")
        // From the last chapter of book 10, the next chapter is book 20 chapter 1 verse 1. The
        // module abbreviation carries over, but the scroll percentage is not kept.
        assertEquals(BibleReference(20, 1, 1, moduleAbbreviation = "KJV"), BibleHorizontalSwipeNavigation.nextChapter(genesisEnd, books, lastChapter::get))
        assertEquals(BibleReference(10, 50, 1, moduleAbbreviation = "KJV"), BibleHorizontalSwipeNavigation.previousChapter(genesisEnd, books, lastChapter::get))
        // Book 470 follows 20 in the list, so the chapter before 470:1 is the last chapter of book
        // 20, which is 40.
        assertEquals(BibleReference(20, 40, 1), BibleHorizontalSwipeNavigation.previousChapter(BibleReference(470, 1, 1), books, lastChapter::get))
        // Stepping past the last chapter of the last book gives null, as does stepping to a book
        // before the first.
        assertNull(BibleHorizontalSwipeNavigation.nextChapter(BibleReference(470, 28, 1), books, lastChapter::get))
        assertNull(BibleHorizontalSwipeNavigation.previousBook(BibleReference(10, 3, 1), books))
        // Book 30 is not in the list, so there is no next book from it.
        assertNull(BibleHorizontalSwipeNavigation.nextBook(BibleReference(30, 1, 1), books))
    }

    @Test
    fun selectedVersesAreNamedAsRanges() {
        val verses = listOf(4 to 2, 3 to 18, 3 to 16, 3 to 17, 3 to 20).map { (c, v) -> BibleChapterVerse(c, v) }
        // The verses are sorted, runs of consecutive verses become ranges (16-18), and chapters
        // are joined with ";". The chapter-only BibleChapterVerse(5) does not appear in the
        // output.
        assertEquals("Jn 3:16-18,20;4:2", BibleSelectedVersesReferenceFormatter.format("Jn", verses + BibleChapterVerse(5)))
        // A blank abbreviation leaves no prefix at all.
        assertEquals("3:16-18,20;4:2", BibleSelectedVersesReferenceFormatter.format(" ", verses))
    }
}
