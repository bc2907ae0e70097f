/*
 * Tests the notes search view model over a file repository in a new temporary folder. A query must
 * match every one of its words regardless of case. A search can cover a folder with or without its
 * subfolders. HTML notes are searched as text, and a bare ampersand does not stop the words after
 * it from being found. Clicking an excerpt emits a command to open the note at that occurrence.
 * The Direct dispatchers run main-context work unconfined, so each event starts in the calling
 * thread.
 */
package ua.fenvovan.mp.feature.note.search

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.data.note.FileNoteRepository
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NotesSearchEngine

/** Job 50: search notes (menu notes_search / note btn show_search). */
class NotesSearchTest {
    /**
     * Each test instance gets its own temporary folder, so notes saved by one test are not seen by
     * another.
     */
    private val repository = FileNoteRepository(DesktopAppFileSystem(Files.createTempDirectory("notes-search")))
    private val viewModel = NotesSearchViewModel(NotesSearchEngine(repository), repository, Direct)

    /**
     * Starts a search and waits until searchInProgress is false, failing after five seconds;
     * returns that finished state.
     */
    private fun searchAndWait(): NotesSearchUiState = runBlocking {
        viewModel.onEvent(NotesSearchUiEvent.Search)
        withTimeout(5_000) { viewModel.state.first { !it.searchInProgress } }
    }

    @Test
    fun findsNotesWithAllWordsAndOpensTheClickedOccurrence() = runBlocking<Unit> {
        repository.saveNote(NotePath("Psalms/23"), "The Lord is my shepherd. I shall not want.\nHe leads me, the good shepherd.")
        // An HTML note in a nested folder; its tags must not get in the way of matching words.
        repository.saveNote(NotePath("Psalms/Deep/100", isHtml = true), "<p>Make a <b>joyful</b> noise; the Lord is the shepherd</p>")
        // "John" lies outside Psalms and lacks "lord"; "Psalms/1" lies inside but contains neither
        // word, so neither is a hit.
        repository.saveNote(NotePath("John"), "I am the good shepherd")
        repository.saveNote(NotePath("Psalms/1"), "Blessed is the man")

        viewModel.onEvent(NotesSearchUiEvent.Open(folderRelativePath = "Psalms"))
        // The padded, mixed-case query matches "Lord" and "shepherd", and the history records it
        // trimmed, as "Shepherd lord".
        viewModel.onEvent(NotesSearchUiEvent.QueryChanged(" Shepherd lord "))
        val state = searchAndWait()

        // Psalms/23 gives two excerpts, numbered 1 and 2.
        assertEquals(listOf("Psalms/23", "Psalms/Deep/100"), state.hits.map { it.displayPath })
        assertEquals(listOf(1, 2), state.hits[0].excerpts.map { it.occurrence })
        // Excerpts are plain text, so "<b>joyful</b> noise" reads as "joyful noise".
        assertTrue(state.hits[1].excerpts.single().sentence.contains("joyful noise"))
        assertEquals(listOf("Shepherd lord"), state.searchHistory)

        // With copying on click turned off, a click is expected to emit OpenNote.
        viewModel.onEvent(NotesSearchUiEvent.CopyingOnClickChanged(false))
        // Clicks excerpt occurrence 1 of hit 0; the command carries that note's path, the trimmed
        // query and the occurrence number.
        viewModel.onEvent(NotesSearchUiEvent.ExcerptClicked(0, 1))
        val open = withTimeout(5_000) { viewModel.commands.first { it is NotesSearchUiCommand.OpenNote } }
        assertEquals(NotesSearchUiCommand.OpenNote(NotePath("Psalms/23"), "Shepherd lord", 1), open)
    }

    @Test
    fun withoutNestedOnlyTheFolderItselfIsSearched() = runBlocking<Unit> {
        repository.saveNote(NotePath("Psalms/23"), "shepherd")
        repository.saveNote(NotePath("Psalms/Deep/100"), "shepherd")

        viewModel.onEvent(NotesSearchUiEvent.Open(folderRelativePath = "Psalms"))
        // Turning off nested folders limits the search to notes directly inside Psalms.
        viewModel.onEvent(NotesSearchUiEvent.ShowNestedChanged(false))
        viewModel.onEvent(NotesSearchUiEvent.QueryChanged("shepherd"))

        assertEquals(listOf("Psalms/23"), searchAndWait().hits.map { it.displayPath })
    }

    @Test
    fun wordsAfterABareAmpersandAreFound() = runBlocking<Unit> {
        // A bare "&" inside HTML; the word "wine" after it must still be found.
        repository.saveNote(NotePath("Supper", isHtml = true), "<p>Bread & wine; the cup</p>")

        viewModel.onEvent(NotesSearchUiEvent.Open())
        viewModel.onEvent(NotesSearchUiEvent.QueryChanged("wine"))

        assertEquals(listOf("Supper"), searchAndWait().hits.map { it.displayPath })
    }

    /**
     * main is Unconfined so that view-model work starts at once in the caller, while the
     * background work runs on the standard pools.
     */
    private object Direct : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val default = Dispatchers.Default
        override val io = Dispatchers.IO
        override val sync = Dispatchers.IO
    }
}
