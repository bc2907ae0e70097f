/*
 * Tests note storage and draft saving. FileNoteRepository over a temporary root keeps notes under
 * user/notes, plain notes as .txt files. The first five tests cover creating, saving, renaming,
 * listing, format conversion, the HTML-over-plain rule, name clashes and templates. The last two
 * wrap the repository in a delegating NoteRepository whose save or read waits on a
 * CompletableDeferred, so the test controls when that step finishes. One checks that
 * NoteDraftSession saves an edit typed during a save; the other checks that NoteDraftRegistry
 * leaves a note's text alone when it is released before loading.
 */
package ua.fenvovan.mp.data.note

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.Note
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.domain.note.NoteRepository
import ua.fenvovan.mp.domain.sync.NoOpSyncApplyGate
import ua.fenvovan.mp.feature.note.draft.NoteDraftRegistry
import ua.fenvovan.mp.feature.note.draft.NoteDraftSession

/** Notes are plain-text or HTML files under user/notes, kept by the file repository. */
class NotesStorageTest {
    /**
     * Each test instance gets its own temporary root, which the tests do not delete.
     */
    private val root = Files.createTempDirectory("notes")
    private val repository = FileNoteRepository(DesktopAppFileSystem(root))

    @Test
    fun noteIsCreatedSavedListedAndRenamed() = runBlocking<Unit> {
        repository.createFolder("Sermons")
        val created = repository.createNote("Sermons/Easter")
        // createNote without a template gives a plain-text note.
        assertEquals(NotePath("Sermons/Easter", isHtml = false), created)
        repository.saveNote(created, "He is risen")
        // The plain note lands at user/notes/Sermons/Easter.txt.
        assertTrue(Files.exists(root.resolve("user/notes/Sermons/Easter.txt")))

        // The new name is trimmed and the note stays in its folder.
        val renamed = repository.renameNote(created, " Pascha ")
        assertEquals("Sermons/Pascha", renamed.normalizedRelativePath)
        // The old path no longer reads a note.
        assertNull(repository.readNote(created))
        assertEquals("He is risen", repository.readNote(renamed)?.content)

        repository.saveNote(NotePath("Alpha"), "a")
        val entries = repository.listEntries()
        // The folder is listed before Alpha even though Alpha sorts first; the recursive path list
        // below is in alphabetical order.
        assertEquals(listOf("Sermons", "Alpha"), entries.map { it.name })
        assertTrue(entries.first() is FolderOrNoteEntry.Folder)
        assertEquals(listOf("Alpha", "Sermons/Pascha"), repository.listNotePaths(recursive = true).map { it.normalizedRelativePath })
    }

    @Test
    fun convertingToHtmlReplacesThePlainTextFile() = runBlocking<Unit> {
        val plain = repository.createNote("Psalms")
        // Conversion writes the given content into the new HTML note.
        val html = repository.convertNoteFormat(plain, toHtml = true, content = "<p>Psalm 23</p>")

        assertTrue(html.isHtml)
        // The .txt file is gone after conversion.
        assertFalse(Files.exists(root.resolve("user/notes/Psalms.txt")))
        // Resolving the name without an extension now gives the HTML path.
        assertEquals(html, repository.resolveNotePath("Psalms"))
        assertEquals("<p>Psalm 23</p>", repository.readNote(html)?.content)
    }

    @Test
    fun htmlVariantWinsWhenBothFormatsExist() = runBlocking<Unit> {
        repository.saveNote(NotePath("Both", isHtml = false), "plain")
        // Both files exist on disk under the same name.
        repository.saveNote(NotePath("Both", isHtml = true), "<p>rich</p>")

        val entries = repository.listEntries()
        // Listing shows one entry, the HTML one.
        assertEquals(1, entries.size)
        assertTrue((entries.single() as FolderOrNoteEntry.NoteEntry).path.isHtml)
    }

    @Test
    fun existingNamesAreNotOverwritten() = runBlocking<Unit> {
        val first = repository.createNote("Daily")
        repository.saveNote(first, "keep")
        repository.saveNote(NotePath("Other"), "other")

        // A taken name throws IllegalStateException; a slash in a new name throws
        // IllegalArgumentException.
        assertFailsWith<IllegalStateException> { repository.createNote("Daily") }
        assertFailsWith<IllegalStateException> { repository.renameNote(first, "Other") }
        assertFailsWith<IllegalArgumentException> { repository.renameNote(first, "a/b") }
        // None of the failed calls changed the first note.
        assertEquals("keep", repository.readNote(first)?.content)
    }

    @Test
    fun newNoteCopiesItsTemplate() = runBlocking<Unit> {
        repository.saveNote(NotePath("Templates/Study", isHtml = true), "<h1>Study</h1>")

        // The template is HTML, so the new note is HTML and starts with the template's content.
        val note = repository.createNote("Romans", templateRelativePath = "Templates/Study")
        assertTrue(note.isHtml)
        assertEquals("<h1>Study</h1>", repository.readNote(note)?.content)
    }

    @Test
    fun anEditTypedWhileTheDraftSavesIsSavedToo() = runBlocking<Unit> {
        val path = repository.createNote("Psalms")
        val saveStarted = CompletableDeferred<Unit>()
        val finishSave = CompletableDeferred<Unit>()
        // The first save waits, as a slow disk does, until the next edit has been typed.
        val slowSaves = object : NoteRepository by repository {
            override suspend fun saveNote(path: NotePath, content: String): Note {
                // Signals that the save has begun, then blocks until the test releases it.
                saveStarted.complete(Unit)
                finishSave.await()
                return repository.saveNote(path, content)
            }
        }
        // Runs in the runBlocking scope, so the session's coroutines share the test's thread; the
        // autosave debounce is 10 ms.
        val draft = NoteDraftSession(path, slowSaves, NoOpSyncApplyGate, this, autosaveDebounceMs = 10)
        draft.ensureLoaded()
        // The session must finish loading before edits are made.
        draft.state.first { !it.isLoading }

        draft.setContent("The Lord")
        // The flush runs concurrently and stops inside the blocked save of "The Lord".
        val flushing = launch { draft.flush() }
        saveStarted.await()
        // This edit arrives while the first save is still blocked.
        draft.setContent("The Lord is my shepherd")
        finishSave.complete(Unit)
        flushing.join()

        // Waits until the session is neither dirty nor saving, so the second edit has been written
        // before the file is read.
        withTimeout(5_000) { draft.state.first { !it.isDirty && !it.isSaving } }
        assertEquals("The Lord is my shepherd", repository.readNote(path)?.content)
    }

    @Test
    fun aNoteLeftWhileItIsStillLoadingKeepsItsText() = runBlocking<Unit> {
        val path = repository.createNote("Psalms")
        repository.saveNote(path, "The Lord is my shepherd")
        val finishRead = CompletableDeferred<Unit>()
        // Reads block until finishRead completes, so the note is still loading when it is
        // released.
        val slowReads = object : NoteRepository by repository {
            override suspend fun readNote(path: NotePath): Note? {
                finishRead.await()
                return repository.readNote(path)
            }
        }
        // Uses the test's scope, so the registry's coroutines run on the test's thread.
        val drafts = NoteDraftRegistry(slowReads, NoOpSyncApplyGate, DefaultDispatcherProvider(), this)

        // The window opens the note and, before its text has been read, opens it again or another.
        drafts.acquire(path, "notes-1")
        // Same owner id as the acquire, released before the read finishes.
        drafts.release(path, "notes-1")
        finishRead.complete(Unit)

        // The file still holds its text after the late read completes.
        assertEquals("The Lord is my shepherd", repository.readNote(path)?.content)
    }
}
