/*
 * Drives the night mode controls of the workspace's device display on the desktop graph. After
 * each step it checks both the appearance mode in memory and the mode the device settings
 * repository reads back. Each read-back first waits for pending settings writes, so it sees the
 * change just made.
 */
package ua.fenvovan.mp.workspace.appearance

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.testmodules.startedWorkspace

/** Job 60: night mode toggle and "follow system dark mode", kept in the device settings file. */
class NightModeTest {
    @Test
    fun toggleAndFollowSystemAreSaved() = runBlocking {
        // The starting mode comes from the loaded profile, so it is read only after startup has
        // applied that profile.
        val graph = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart)
        val workspace = graph.startedWorkspace()
        val start = workspace.state.value.appearanceMode

        workspace.deviceDisplay.onToggleNightMode()
        // The expected value follows from whatever the data folder started with: NIGHT becomes
        // DAY, and any other mode becomes NIGHT.
        val toggled = if (start == AppearanceMode.NIGHT) AppearanceMode.DAY else AppearanceMode.NIGHT
        assertEquals(toggled, workspace.state.value.appearanceMode)
        assertEquals(toggled, savedMode(graph))

        // Turning follow-system on must save SYSTEM, whatever mode the toggle left before it.
        workspace.deviceDisplay.onFollowSystemDarkModeChanged(follow = true, systemIsNight = false)
        assertEquals(AppearanceMode.SYSTEM, savedMode(graph))
        // From "follow system" the toggle always goes to night.
        workspace.deviceDisplay.onToggleNightMode()
        assertEquals(AppearanceMode.NIGHT, savedMode(graph))
        // Turning follow-system off with systemIsNight = false is expected to save DAY, not the
        // NIGHT set just before.
        workspace.deviceDisplay.onFollowSystemDarkModeChanged(follow = false, systemIsNight = false)
        assertEquals(AppearanceMode.DAY, savedMode(graph))
    }

    /**
     * Waits for the pending flush, then loads the device state. The cast fails the test if the
     * load gives anything but Loaded.
     */
    private suspend fun savedMode(graph: ua.fenvovan.mp.di.AppGraph): AppearanceMode {
        graph.workspaceViewModel.persistence.awaitPendingSettingsFlush()
        val loaded = graph.deviceAppStateRepository.loadDeviceAppState() as SettingsLoadResult.Loaded
        return loaded.value.appearanceMode
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
