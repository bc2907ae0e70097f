/*
 * Checks that text appended to an open note lands after an empty line, has its trailing whitespace
 * removed, is not added again when the same text is appended twice, and is written to disk by
 * SaveNow. The test drives the editor view model of window "notes-1" and reads the note back
 * through the repository.
 */
package ua.fenvovan.mp.feature.note

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.feature.note.editor.NoteEditorUiEvent
import ua.fenvovan.mp.testmodules.testGraph

/** Job 47: selected Bible text appended to the open note of a notes window, as NoteWindowHost does. */
class AddSelectionToNoteTest {
    private val graph = testGraph()

    @Test
    fun selectionIsAppendedAfterAnEmptyLineOnceAndSaved() = runBlocking<Unit> {
        val path = graph.noteRepository.createNote("study.txt")
        graph.noteRepository.saveNote(path, "God so loved")
        val editor = graph.noteEditorViewModelFor("notes-1")
        editor.onEvent(NoteEditorUiEvent.Open(path, enterEditMode = true))
        // Waiting for the loaded content ensures that the appends act on the saved text and not on
        // an empty editor.
        withTimeout(5_000) { editor.state.first { !it.isLoading && it.content == "God so loved" } }

        // The trailing spaces and newline of the selection are not expected in the note.
        val request = AddSelectionToNoteRequest("John 3:16 the world  \n", targetWindowId = "notes-1", insertAtCaret = false, addAfterEmptyLine = true)
        editor.onEvent(NoteEditorUiEvent.AppendText(request.plainText, request.addAfterEmptyLine))
        // Appending the same text a second time must leave the note unchanged, since the expected
        // content holds it only once.
        editor.onEvent(NoteEditorUiEvent.AppendText(request.plainText, request.addAfterEmptyLine))
        editor.onEvent(NoteEditorUiEvent.SaveNow)

        val expected = "God so loved\n\nJohn 3:16 the world"
        // isDirty false means the save has finished, so the file can be read back.
        withTimeout(5_000) { editor.state.first { it.content == expected && !it.isDirty } }
        assertEquals(expected, graph.noteRepository.readNote(path)!!.content)
    }
}
