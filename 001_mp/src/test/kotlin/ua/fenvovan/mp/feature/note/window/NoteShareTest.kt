/*
 * Checks sharing a note on the desktop. Shared as text, an HTML note reaches the clipboard as
 * plain text in place of mail. Shared as a file, it is staged under the cache's shares folder with
 * its own file name. A direct attachment share with no opener copies the file's text and removes
 * earlier staged files. The tests run headless so that DesktopTextShare takes its clipboard path,
 * and the fake Clipboard records each plain text copied. Each test builds a full desktop graph but
 * swaps in this share through a copy of the note window dependencies.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.mutableStateOf
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DesktopTextShare
import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.note.NotePath
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent

/** Job 52: share a note (note btn share); on the desktop the text lands on the clipboard. */
class NoteShareTest {
    init {
        // No mail client or file opener in a test: the desktop share takes its clipboard path.
        System.setProperty("java.awt.headless", "true")
    }

    /**
     * Records the plain text of each clipboard copy; the HTML form is ignored.
     */
    private val copied = mutableListOf<String>()
    private val clipboard = object : Clipboard {
        override fun copyText(plainText: String, htmlText: String?) {
            copied += plainText
        }
    }
    /**
     * Each test instance gets its own cache folder, so files staged by one test do not reach
     * another.
     */
    private val cache = Files.createTempDirectory("share-cache")
    private val share = DesktopTextShare(clipboard, cache)

    @Test
    fun sharedHtmlNoteReachesTheClipboardAsPlainText() = runBlocking<Unit> {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val path = NotePath("Sermons/Easter", isHtml = true)
        graph.noteRepository.saveNote(path, "<p>He is <b>risen</b></p>")
        // copy replaces only textShare and keeps the rest of the graph's note window dependencies.
        val dependencies = graph.workspaceScreenDependencies.noteWindow.copy(textShare = share)
        val editor = dependencies.editorViewModelForWindow("notes-1")
        editor.onEvent(NoteEditorUiEvent.Open(path))
        withTimeout(10_000) { editor.state.first { !it.isLoading && it.content.isNotEmpty() } }

        val dialog = mutableStateOf(true)
        // Subscribed before the share starts so that the emitted copy cannot be missed.
        val copies = async { withTimeout(10_000) { share.clipboardCopies.first() } }
        // shareNoteAsText is expected to close the dialog by setting its state to false.
        shareNoteAsText(this, dialog, editor, dependencies, "Easter")

        assertEquals(TextShare.ClipboardCopy.INSTEAD_OF_MAIL, copies.await())
        assertFalse(dialog.value)
        // Tags are removed: "<p>He is <b>risen</b></p>" becomes "He is risen"; trim allows for
        // surrounding whitespace.
        assertEquals(listOf("He is risen"), copied.map { it.trim() })
    }

    @Test
    fun noteSharedAsFileIsStagedUnderItsFileName() = runBlocking<Unit> {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val path = NotePath("Sermons/Pentecost", isHtml = true)
        graph.noteRepository.saveNote(path, "<p>Tongues of <b>fire</b></p>")
        val dependencies = graph.workspaceScreenDependencies.noteWindow.copy(textShare = share)
        val editor = dependencies.editorViewModelForWindow("notes-2")
        editor.onEvent(NoteEditorUiEvent.Open(path))
        withTimeout(10_000) { editor.state.first { !it.isLoading && it.content.isNotEmpty() } }

        val dialog = mutableStateOf(true)
        val copies = async { withTimeout(10_000) { share.clipboardCopies.first() } }
        // The note is HTML, so it is expected to be staged as shares/Pentecost.html with its
        // markup unchanged.
        shareNoteAsFile(this, dialog, editor, path, dependencies, "Pentecost", "Pentecost")
        // The clipboard copy marks the end of the share, after which the staged file is read.
        copies.await()

        assertFalse(dialog.value)
        assertEquals("<p>Tongues of <b>fire</b></p>", Files.readString(cache.resolve("shares/Pentecost.html")))
    }

    @Test
    fun fileShareWithoutAnOpenerFallsBackToTheFileText() {
        Files.createDirectories(cache.resolve("shares"))
        // A file left from an earlier share, which the new share must remove.
        Files.writeString(cache.resolve("shares/old.txt"), "left over")

        // The attachment holds the UTF-8 bytes of "He is risen".
        share.shareWithAttachment("Easter", "", ShareAttachment("Easter.txt", "text/plain", "He is risen".encodeToByteArray()))

        // With no opener, the attachment's text goes to the clipboard.
        assertEquals(listOf("He is risen"), copied)
        assertFalse(Files.exists(cache.resolve("shares/old.txt")))
        assertTrue(Files.exists(cache.resolve("shares/Easter.txt")))
    }

    /**
     * The graph needs an AppRestarter; this one reports that it cannot restart and does nothing
     * when asked.
     */
    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
