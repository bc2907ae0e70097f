/*
 * Checks the back and forward history of one Bible window. navigateFurther records a jump from one
 * position to another. navigateBack and navigateForward take the window's current position and
 * return where to go next. updateCurrentPosition follows reading within the current item. The
 * history state persists across these calls, so each test follows one sequence of calls on a fresh
 * object.
 */
package ua.fenvovan.mp.feature.bible.navigation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition

/** Job 11: navigation history of a Bible window (back, forward, history list). */
class BibleNavigationHistoryTest {
    /**
     * Builds a position in module "SMPL" unless another module is named.
     */
    private fun at(book: Int, chapter: Int, verse: Int, module: String = "SMPL") =
        SavedBiblePosition(moduleAbbreviation = module, bookNumber = book, chapterNumber = chapter, verseNumber = verse)

    @Test
    fun backAndForwardRetraceJumpsAndANewJumpCutsTheForwardItems() {
        val history = BibleNavigationHistory()
        // The first jump records both the start (10:1:1) and the target.
        history.navigateFurther(at(10, 1, 1), at(500, 1, 1))
        history.navigateFurther(at(500, 1, 1), at(500, 2, 1))

        // Each back step returns the previous item, and a forward step returns the item moved back
        // from.
        assertEquals(at(500, 1, 1), history.navigateBack(at(500, 2, 1)))
        assertEquals(at(10, 1, 1), history.navigateBack(at(500, 1, 1)))
        assertEquals(at(500, 1, 1), history.navigateForward(at(10, 1, 1)))

        // A new jump from the middle drops the forward item 500:2:1 and appends 230:23:1.
        history.navigateFurther(at(500, 1, 1), at(230, 23, 1))
        assertEquals(listOf(at(10, 1, 1), at(500, 1, 1), at(230, 23, 1)), history.items)
        assertFalse(history.isNavigationForwardPossible())
    }

    @Test
    fun forwardAfterReadingOnFromAVisitedItemReachesTheNextItem() {
        val history = BibleNavigationHistory()
        history.navigateFurther(at(10, 1, 1), at(500, 1, 1))
        history.navigateFurther(at(500, 1, 1), at(500, 2, 1))
        history.navigateBack(at(500, 2, 1))

        // Forward still reaches 500:2:1 after the reader has moved from 500:1:1 to 500:1:5 in the
        // meantime.
        assertEquals(at(500, 2, 1), history.navigateForward(at(500, 1, 5)))
    }

    @Test
    fun readingOnAfterAJumpAddsAnItemAndThenRewritesIt() {
        val history = BibleNavigationHistory()
        history.navigateFurther(at(10, 1, 1), at(500, 1, 1))

        // The first update after a jump adds a new item, and the next update rewrites that item
        // instead of adding another.
        history.updateCurrentPosition(at(500, 1, 5))
        history.updateCurrentPosition(at(500, 1, 9))

        assertEquals(listOf(at(10, 1, 1), at(500, 1, 1), at(500, 1, 9)), history.snapshot().items)
    }

    @Test
    fun incompleteOrSamePlaceIsNotRecordedAndModuleCountsOnlyWhenAsked() {
        // Module is not taken into account here, so a jump to the same verse in module "OTHER"
        // counts as the same place. A target without a verse number is incomplete.
        val history = BibleNavigationHistory(takingIntoAccountModule = { false })
        history.navigateFurther(at(10, 1, 1), at(10, 1, 1, module = "OTHER"))
        history.navigateFurther(at(10, 1, 1), SavedBiblePosition(bookNumber = 500, chapterNumber = 1))

        // Neither jump records anything, so the list stays empty.
        assertEquals(emptyList(), history.items)
    }
}
