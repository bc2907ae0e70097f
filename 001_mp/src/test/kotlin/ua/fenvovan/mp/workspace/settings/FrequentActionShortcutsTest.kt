/*
 * Assigns CTRL-SHIFT-Y to the open-settings action on the settings page and follows it the way the
 * app does. The settings view model emits a persist command. The test hands that map to the
 * workspace as a new device state and waits for the flush. It then loads the device state through
 * a second graph on the same data folder. Finally the dispatcher gets the stored map and a handler
 * that records the action it receives.
 */
package ua.fenvovan.mp.workspace.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.feature.shortcut.FrequentActionDispatcher
import ua.fenvovan.mp.feature.shortcut.FrequentActionHandler
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.workspace.ui.WorkspaceUiEvent
import ua.fenvovan.mp.workspace.ui.dispatchWorkspaceUiEvent

/** Job 65: a shortcut assigned on the keyboard settings page is kept for the device and runs its action. */
class FrequentActionShortcutsTest {
    private val now = "2026-12-16T10:00:00Z"

    @Test
    fun assignedShortcutIsStoredAndRunsItsAction() = runBlocking<Unit> {
        val graph = testGraph()
        // Applies the active profile directly instead of waiting for startup, so the workspace
        // holds device state to copy.
        graph.workspaceViewModel.profiles.applyActiveProfile(graph.activeProfileRepository.loadActiveProfile(now))
        // The device starts from the default shortcuts, whatever an earlier run left.
        val device = graph.workspaceViewModel.state.value.deviceAppState!!.copy(actionShortcuts = FrequentActionDefaults.map)
        graph.workspaceViewModel.dispatchWorkspaceUiEvent(WorkspaceUiEvent.DeviceAppStateChanged(device), "")
        val settings = graph.createWorkspaceSettingsViewModel()
        // The page starts from the device's current shortcuts, which here are the defaults.
        settings.onEvent(WorkspaceSettingsUiEvent.Open(ProfilePrefs.DEFAULT, actionShortcuts = device.actionShortcuts))
        settings.onEvent(WorkspaceSettingsUiEvent.FrequentActionShortcutAdded(FrequentAction.OPEN_SETTINGS, "CTRL-SHIFT-Y"))
        val saved = withTimeout(5_000) {
            // Skips any earlier command and waits for the first persist command whose map lists
            // the new key under OPEN_SETTINGS. The cast lets the test read actionShortcuts.
            settings.commands.first { it is WorkspaceSettingsUiCommand.PersistActionShortcuts && "CTRL-SHIFT-Y" in it.actionShortcuts[FrequentAction.OPEN_SETTINGS].orEmpty() }
        } as WorkspaceSettingsUiCommand.PersistActionShortcuts
        // As the settings overlay hands it on: the device state keeps the new shortcuts.
        graph.workspaceViewModel.dispatchWorkspaceUiEvent(WorkspaceUiEvent.DeviceAppStateChanged(device.copy(actionShortcuts = saved.actionShortcuts)), "")
        graph.workspaceViewModel.persistence.awaitPendingSettingsFlush()

        // A fresh graph reads what was saved, so the check does not rest on the first graph's
        // memory.
        val stored = testGraph().activeProfileRepository.loadActiveProfile(now).deviceAppState.actionShortcuts
        var ran: FrequentAction? = null
        val handler = object : FrequentActionHandler {
            override fun handle(action: FrequentAction): Boolean { ran = action; return true }
        }
        // dispatch must return true and pass OPEN_SETTINGS to the handler, which keeps it in ran.
        assertTrue(FrequentActionDispatcher.dispatch("CTRL-SHIFT-Y", stored, ttsSpeaking = false, handler = handler))
        assertEquals(FrequentAction.OPEN_SETTINGS, ran)
    }
}
