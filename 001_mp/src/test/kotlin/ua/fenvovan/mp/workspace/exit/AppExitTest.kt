/*
 * Checks the exit path with and without the exit confirmation. One test sends a menu-style request
 * through the desktop graph and waits on a latch that the graph's onExit callback counts down. The
 * others use SystemExitConfirmation on its own and record the callbacks it runs. While
 * confirmation is enabled, a request is held as pending until confirm or cancel.
 */
package ua.fenvovan.mp.workspace.exit

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.workspace.ui.requestSystemExit

/** Job 4, exit the application: menu:exit with the optional exit confirmation. */
class AppExitTest {
    @Test
    fun confirmedMenuExitEndsTheApp() {
        val exited = CountDownLatch(1)
        // onExit counts the latch down, so the await below proves the exit path reached the
        // graph's callback.
        val graph = createDesktopAppGraph(onExit = { exited.countDown() }, appRestarter = NoRestart)
        val dependencies = graph.workspaceScreenDependencies
        dependencies.systemExitConfirmation.enabled = true

        // As the menu's exit item does.
        requestSystemExit(dependencies.systemExitConfirmation) { dependencies.exitApp(false) }
        assertTrue(dependencies.systemExitConfirmation.isPending())
        // A count still at 1 shows that nothing exited before confirm.
        assertEquals(1L, exited.count)
        dependencies.systemExitConfirmation.confirm()

        // The exit may finish on another thread, so the test waits up to 10 s instead of checking
        // at once.
        assertTrue(exited.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun withoutConfirmationTheAppExitsAtOnce() {
        var exits = 0
        // With enabled left at its default, the callback runs inside request itself.
        SystemExitConfirmation().request { exits++ }
        assertEquals(1, exits)
    }

    @Test
    fun withConfirmationOnlyConfirmExitsAndCancelKeepsTheAppRunning() {
        val confirmation = SystemExitConfirmation().apply { enabled = true }
        val exits = mutableListOf<String>()

        confirmation.request { exits += "menu" }
        confirmation.request { exits += "window" }
        assertTrue(confirmation.isPending())
        // Cancel drops the pending request without running either callback.
        confirmation.cancel()
        assertFalse(confirmation.isPending())
        assertEquals(emptyList(), exits)

        confirmation.request { exits += "window" }
        confirmation.confirm()
        // The second confirm finds nothing pending, so the window callback runs exactly once.
        confirmation.confirm()
        assertEquals(listOf("window"), exits)
        assertFalse(confirmation.isPending())
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
