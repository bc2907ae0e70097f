/*
 * Flips the device's tip-on-long-touch switch through the workspace. It checks that the new value
 * is in memory at once and is read back from the active profile repository after the pending
 * flush.
 */
package ua.fenvovan.mp.workspace.appearance

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.testmodules.startedWorkspace

/** Job 68: the "tip on long touch" switch is kept in the device settings file. */
class TipOnLongTouchTest {
    /**
     * Passed to loadActiveProfile as its time argument; the test needs only a fixed value.
     */
    private val now = "2026-12-16T10:00:00Z"

    @Test
    fun switchIsSavedForTheDevice() = runBlocking {
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        graph.startedWorkspace()
        // The test negates the stored value, so it works whatever an earlier run left. The !!
        // expects startup to have set the device state.
        val before = graph.workspaceViewModel.state.value.deviceAppState!!.tipOnLongTouch

        graph.workspaceViewModel.deviceDisplay.onTipOnLongTouchChanged(!before)
        assertEquals(!before, graph.workspaceViewModel.state.value.deviceAppState!!.tipOnLongTouch)
        graph.workspaceViewModel.persistence.awaitPendingSettingsFlush()

        assertEquals(!before, graph.activeProfileRepository.loadActiveProfile(now).deviceAppState.tipOnLongTouch)
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
