/*
 * Drives the settings view model through a search, a group, a switch and links to other dialogs.
 * It reads the view model's state directly and its one-off commands from the commands flow. Each
 * link is expected as an OpenOverlay command. A link that needs a Bible window gives no command
 * until settings are reopened with one.
 */
package ua.fenvovan.mp.workspace.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.di.createDesktopAppGraph
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/** Job 62: workspace settings pages: groups, search, a switch saved to the profile, links to other dialogs. */
class WorkspaceSettingsPagesTest {
    @Test
    fun groupsSwitchesAndPointers() = runBlocking<Unit> {
        val settings = createDesktopAppGraph(onExit = {}, appRestarter = NoRestart).createWorkspaceSettingsViewModel()
        // Opened without an active Bible window, so the Bible window links below have no window to
        // point at.
        settings.onEvent(WorkspaceSettingsUiEvent.Open(ProfilePrefs.DEFAULT, activeBibleWindowId = null))
        settings.onEvent(WorkspaceSettingsUiEvent.SearchQueryChanged("scale"))
        assertEquals("scale", settings.state.value!!.searchQuery)
        settings.onEvent(WorkspaceSettingsUiEvent.GroupOpened(SettingsGroupId.WORKSPACE))
        assertEquals(SettingsPage.Group(SettingsGroupId.WORKSPACE), settings.state.value!!.page)
        // Opening a group clears the search query that was typed before it.
        assertEquals("", settings.state.value!!.searchQuery)

        // Negating the default makes the new value differ from the one the page opened with.
        val exit = !ProfilePrefs.DEFAULT.workspace.confirmAppExit
        settings.onEvent(WorkspaceSettingsUiEvent.ConfirmAppExitChanged(exit))
        // The switch is expected to be persisted straight away as a PersistProfilePrefs command.
        val saved = withTimeout(5_000) { settings.commands.first() } as WorkspaceSettingsUiCommand.PersistProfilePrefs
        assertEquals(exit, saved.content.workspace.confirmAppExit)

        // The appearance pointer maps to an AppearanceStyle overlay with its default arguments.
        settings.onEvent(WorkspaceSettingsUiEvent.PointerActivated("appearance"))
        assertEquals(
            WorkspaceSettingsUiCommand.OpenOverlay(WorkspaceOverlay.AppearanceStyle()),
            withTimeout(5_000) { settings.commands.first() },
        )
        // Links to a Bible window's dialogs need an active Bible window.
        settings.onEvent(WorkspaceSettingsUiEvent.PointerActivated("style_selection"))
        // Silence for 200 ms is taken to mean no command.
        assertNull(withTimeoutOrNull(200) { settings.commands.first() })
        // Reopening with w1 supplies the window id that the StyleSelection overlay is opened for.
        settings.onEvent(WorkspaceSettingsUiEvent.Open(ProfilePrefs.DEFAULT, activeBibleWindowId = "w1"))
        settings.onEvent(WorkspaceSettingsUiEvent.PointerActivated("style_selection"))
        assertEquals(
            WorkspaceSettingsUiCommand.OpenOverlay(WorkspaceOverlay.StyleSelection(windowId = "w1", canAutoApplyLast = true)),
            withTimeout(5_000) { settings.commands.first() },
        )
        settings.onEvent(WorkspaceSettingsUiEvent.Close)
        // Close clears the whole state to null.
        assertNull(settings.state.value)
    }

    private object NoRestart : AppRestarter {
        override val canRestart = false
        override fun restart() = Unit
    }
}
