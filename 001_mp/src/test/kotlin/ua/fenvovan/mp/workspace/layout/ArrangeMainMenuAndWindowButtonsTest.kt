/*
 * Rearranges the main menu and the commentary window's control buttons through the workspace, and
 * checks how the menu list is cleaned. It then compares both arrangements with what the active
 * profile repository reads back after the pending settings flush.
 */
package ua.fenvovan.mp.workspace.layout

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds
import ua.fenvovan.mp.testmodules.startedWorkspace
import ua.fenvovan.mp.testmodules.testGraph

/** Job 61: arrange the main menu (its items become window buttons) and the window control buttons. */
class ArrangeMainMenuAndWindowButtonsTest {
    /**
     * Passed to loadActiveProfile as its time argument; only a fixed value is needed.
     */
    private val now = "2026-12-16T10:00:00Z"

    @Test
    fun menuItemsBecomeButtonsAndBothArrangementsAreSaved() = runBlocking {
        val graph = testGraph()
        val workspace = graph.startedWorkspace()
        val menu = workspace.state.value.mainMenuArrangement

        // An unknown id is dropped and a repeated one kept once; the first item leads the menu.
        workspace.chromeArrangements.onMainMenuArrangementChanged(
            menu.copy(mainItemIds = listOf("help", "bogus", "help") + menu.mainItemIds.filter { it != "help" }),
        )
        // From here on the test reads the cleaned arrangement from state, not the raw list it
        // passed in.
        val arranged = workspace.state.value.mainMenuArrangement
        assertEquals("help", arranged.mainItemIds.first())
        assertFalse("bogus" in arranged.mainItemIds)
        assertEquals(1, arranged.mainItemIds.count { it == "help" })
        // A main menu item also appears among the Bible window's control buttons, under the id
        // that MainMenuIds.controlButtonId gives for it.
        assertTrue(MainMenuIds.controlButtonId("help") in workspace.state.value.bibleWindowControlButtonArrangement.itemIds)

        val buttons = workspace.state.value.commentaryWindowControlButtonArrangement
        // Dropping the first selected button makes a second arrangement change that goes through
        // the same save.
        workspace.chromeArrangements.onCommentaryWindowControlButtonArrangementChanged(
            buttons.copy(selectedItemIds = buttons.selectedItemIds.drop(1)),
        )
        workspace.persistence.awaitPendingSettingsFlush()

        // Both saved values must equal the workspace state after cleaning.
        val saved = graph.activeProfileRepository.loadActiveProfile(now).profile.prefs.workspace
        assertEquals(arranged, saved.mainMenuArrangement)
        assertEquals(workspace.state.value.commentaryWindowControlButtonArrangement, saved.commentaryWindowControlButtons)
    }
}
