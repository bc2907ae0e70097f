/*
 * Drives the Go-to picker view model from the desktop app graph. It opens the picker on the sample
 * module SMPL, waits for the book list, taps book 500, waits for that book's chapter list and then
 * taps chapter 2. Screen state is read from the view model's state flow. The final choice arrives
 * as a one-off ReferenceSelected command on its commands flow, so the two kinds of wait listen to
 * different flows.
 */
package ua.fenvovan.mp.feature.bible.position

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.desktopAppDataDirectory
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.SampleBibleModules
import ua.fenvovan.mp.feature.bible.position.BiblePositionSelectionUiEvent as Event

/** Job 9: in the "Go to" grid a tapped book opens its chapters and a tapped chapter is gone to. */
class BiblePositionSelectionTest {
    @Test
    fun tappedBookShowsItsChaptersAndATappedChapterIsSelected() = runBlocking {
        // The sample modules are installed before the graph is created, so their files are on disk
        // when the Open event below names SMPL.
        SampleBibleModules.install(desktopAppDataDirectory())
        val viewModel = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).biblePositionSelectionViewModel()
        // With requireVerseSelection false, the test expects a chapter tap alone to produce a
        // reference, and that reference lands on verse 1.
        viewModel.onEvent(Event.Open("SMPL", BibleReference(10, 1, 1), ProfilePrefs.DEFAULT, requireVerseSelection = false))
        // Books load asynchronously, so the test waits for a state that lists book 500. The
        // ten-second bound makes a missing book fail the test instead of hanging it.
        val books = withTimeout(10_000) { viewModel.state.first { state -> state.books.any { it.bookNumber == 500 } } }.books

        viewModel.onEvent(Event.SelectBook(books.single { it.bookNumber == 500 }))
        val chapters = withTimeout(10_000) { viewModel.state.first { !it.chaptersLoading && it.chapterNumbers.isNotEmpty() } }
        assertEquals(BrowseStep.CHAPTERS, chapters.browseStep)
        assertFalse(chapters.isBookSelection)
        assertEquals(listOf(1, 2), chapters.chapterNumbers)

        viewModel.onEvent(Event.SelectChapter(2))
        val selected = withTimeout(10_000) {
            viewModel.commands.filterIsInstance<BiblePositionSelectionUiCommand.ReferenceSelected>().first()
        }.reference
        assertEquals(Triple(500, 2, 1), Triple(selected.bookNumber, selected.chapterNumber, selected.verseNumber))
    }

    /**
     * Reports that restarting is unavailable, and its restart does nothing, so the graph built for
     * the test cannot restart the process.
     */
    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
