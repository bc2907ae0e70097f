/*
 * Checks book sets in two parts: the selection view model, and the resolver that turns a selection
 * into book numbers. The view model handles events in the order sent. It reports results as
 * commands, a profile-prefs change first and then Dismiss. The resolver maps presets, individual
 * lists, custom sets and the current book to sets of book numbers. Selections that cannot resolve
 * are left unfiltered.
 */
package ua.fenvovan.mp.feature.bookset

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/** Job 67: book sets: choosing a preset, individual books or a custom set filters the books. */
class BookSetsTest {
    /**
     * Seven fictional books, using the same numbering the Gospels preset resolves to below.
     */
    private val books = listOf(10, 20, 470, 480, 490, 500, 730).map { BookSetBookInfo(it, "B$it", "Book $it") }

    @Test
    fun savedCustomSetBecomesTheRemarksFilter() = runBlocking<Unit> {
        // The Unconfined dispatcher runs the view model's work inside onEvent, so state can be
        // checked right after each event.
        val viewModel = BookSetSelectionViewModel(Unconfined)
        viewModel.onEvent(
            BookSetSelectionUiEvent.Open(
                start = BookSetSelectionFlowStart.INDIVIDUAL,
                profilePrefs = ProfilePrefs.DEFAULT,
                selection = BookSetSelection.preset(BookSetPreset.GOSPELS),
                currentBookNumber = 470,
                books = books,
            ),
        )
        // Opening in INDIVIDUAL mode from the Gospels preset preselects the four Gospel books
        // 470–500.
        assertEquals(setOf(470, 480, 490, 500), viewModel.state.value.individualInitialSelection)

        val mine = CustomBookSet(id = "c1", name = "Mine", bookNumbers = listOf(10, 730))
        viewModel.onEvent(BookSetSelectionUiEvent.ApplyCustomSetsAndSelection(listOf(mine), BookSetSelection.custom("c1")))
        // Waits for two commands, the prefs change and then Dismiss, under a timeout so that a
        // missing command fails the test rather than hanging it.
        val commands = withTimeout(5_000) { viewModel.commands.take(2).toList() }
        val prefs = (commands[0] as BookSetSelectionUiCommand.ProfilePrefsChanged).content
        assertEquals(listOf(mine), prefs.bookSets.customBookSets)
        // The new custom set is saved to the book sets and becomes the selection of the remarks
        // filter.
        assertEquals("c1", prefs.bible.remarks.bookSet.customSetId)
        assertEquals(BookSetSelectionUiCommand.Dismiss, commands[1])
        assertEquals(setOf(10, 730), BookSetResolver.resolveBookNumbers(prefs.bible.remarks.bookSet, prefs.bookSets.customBookSets))
    }

    @Test
    fun deletedCustomSetStaysDeletedWhenASelectionIsApplied() = runBlocking<Unit> {
        val viewModel = BookSetSelectionViewModel(Unconfined)
        val mine = CustomBookSet(id = "c1", name = "Mine", bookNumbers = listOf(10, 730))
        val prefs = ProfilePrefs.DEFAULT.copy(bookSets = ProfilePrefs.DEFAULT.bookSets.copy(customBookSets = listOf(mine)))
        viewModel.onEvent(BookSetSelectionUiEvent.Open(BookSetSelectionFlowStart.SELECTOR, prefs, BookSetSelection.entireBible, 470, books))

        viewModel.onEvent(BookSetSelectionUiEvent.DeleteCustomSet("c1"))
        viewModel.onEvent(BookSetSelectionUiEvent.ApplySelection(BookSetSelection.preset(BookSetPreset.GOSPELS)))
        // Three commands are awaited, and the second one carries the prefs after the selection was
        // applied.
        val commands = withTimeout(5_000) { viewModel.commands.take(3).toList() }
        val applied = (commands[1] as BookSetSelectionUiCommand.ProfilePrefsChanged).content
        // Applying a selection after a delete still leaves the deleted custom set out of the saved
        // prefs.
        assertEquals(emptyList(), applied.bookSets.customBookSets)
    }

    @Test
    fun selectionsResolveToBooks() {
        val custom = listOf(CustomBookSet("c1", "Mine", listOf(10, 730)))
        // A deleted custom set or an empty individual list does not filter at all.
        assertNull(BookSetResolver.resolveBookNumbersOrUnfiltered(BookSetSelection.custom("gone"), custom))
        // An individual list with only invalid numbers (0, -1) also gives null, meaning no filter.
        assertNull(BookSetResolver.resolveBookNumbersOrUnfiltered(BookSetSelection.individual(listOf(0, -1)), custom))
        // The current-book selection resolves to the current book number passed in.
        assertEquals(setOf(470), BookSetResolver.resolveBookNumbers(BookSetSelection.currentBook(), custom, currentBookNumber = 470))
        assertEquals(BookSetSelection.preset(BookSetPreset.GOSPELS), BookSetResolver.selectionMatchingBooks(listOf(500, 470, 480, 490)))
        // A book list is matched back to a preset or to a custom set in any order. Otherwise
        // duplicates are dropped and the list is sorted: 20,10,10 gives individual [10, 20].
        assertEquals(BookSetSelection.custom("c1"), BookSetResolver.selectionMatchingBooks(listOf(730, 10), customBookSets = custom))
        assertEquals(BookSetSelection.individual(listOf(10, 20)), BookSetResolver.selectionMatchingBooks(listOf(20, 10, 10)))
        // The entire Bible resolves to 66 books.
        assertEquals(66, BookSetResolver.resolveBookNumbers(BookSetSelection.entireBible, custom).size)
    }

    /**
     * Routes every dispatcher the view model uses to Unconfined, so no background thread runs
     * during the tests.
     */
    private object Unconfined : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
        override val sync = Dispatchers.Unconfined
    }
}
