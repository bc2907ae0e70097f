/*
 * Drives WorkspaceContentScaleViewModel with UI events and checks the commands it emits in order.
 * Opening and each accepted edit emit PreviewChanged with the current values. Commit emits
 * Committed with the window id and the final values, then clears the state to null.
 */
package ua.fenvovan.mp.workspace.contentscale

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleUiCommand as Command
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleUiEvent as Event

/** Job 15: the content-scale dialog previews and commits the Bible, study, notes and interface scales. */
class ContentScaleTest {
    private val viewModel = WorkspaceContentScaleViewModel()

    /**
     * Opens the dialog for window "w1" focused on the Bible scale, with four initial percentages.
     */
    private fun open(hasBibleWindow: Boolean) =
        viewModel.onEvent(Event.Open("w1", hasBibleWindow, WorkspaceContentScaleFocus.BIBLE, 120, 0, 100, 100))

    @Test
    fun editsArePreviewedClampedAndCommitted() = runBlocking {
        open(hasBibleWindow = true)
        viewModel.onEvent(Event.SetBiblePercentage(900))
        viewModel.onEvent(Event.SetInterfacePercentage(5))
        viewModel.onEvent(Event.Commit)

        // The first preview comes from Open with the initial 120. The Bible value of 900 is
        // clamped to 500, and the interface value of 5 appears only in Committed, raised to 10.
        val commands = viewModel.commands.take(3).toList()
        assertEquals(Command.PreviewChanged(120, 100, 100), commands[0])
        assertEquals(Command.PreviewChanged(500, 100, 100), commands[1])
        assertEquals(Command.Committed("w1", 500, 100, 100, 10), commands[2])
        // A null state means the dialog is closed after the commit.
        assertEquals(null, viewModel.state.value)
    }

    @Test
    fun withoutABibleWindowTheBibleScaleIsLeftAlone() = runBlocking {
        // Without a Bible window, the Bible value is null in both preview and commit, and
        // SetBiblePercentage(200) changes nothing.
        open(hasBibleWindow = false)
        viewModel.onEvent(Event.SetBiblePercentage(200))
        viewModel.onEvent(Event.Commit)

        assertEquals(Command.PreviewChanged(null, 100, 100), viewModel.commands.first())
        // The second first() gets the next command, not the same one, because each command is
        // taken only once.
        assertEquals(Command.Committed("w1", null, 100, 100, 100), viewModel.commands.first())
    }
}
