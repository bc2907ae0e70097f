/*
 * Installs a small Bible module before the graph is built. It then moves one Bible window from
 * Genesis 1 to John 3 and checks that history back and forward return it to each place. After
 * every move, a local helper reads the window's place from the workspace and asks the window's
 * view model to load it. It then waits until that book is ready and returns the chapter numbers
 * shown.
 */
package ua.fenvovan.mp.workspace.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.startedWorkspace
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/** Job 11: navigation history of a Bible window: back and forward bring the window and its text back. */
class NavigationHistoryTest {
    /**
     * The module is written first so it is already in the data folder's modules directory when the
     * graph is created.
     */
    private val graph = run {
        writeBible(appDataFolder(), "NHB")
        testGraph()
    }

    @Test
    fun backReturnsToTheLastPlaceWithItsText() = runBlocking<Unit> {
        val workspace = graph.startedWorkspace()
        val id = workspace.state.value.windows.first { it.content is WorkspaceWindowContent.Bible }.id
        val window = graph.workspaceScreenDependencies.bibleWindow.viewModelForWindow(id)
        // Puts the window on the default shown features before any load is asked for.
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT))
        // The Bible pane loads the window's place whenever the workspace asks it to navigate.
        suspend fun shown(book: Int): List<Int> {
            // Fails early if the workspace holds a different book than expected, before any load
            // starts.
            val content = workspace.state.value.windows.first { it.id == id }.content as WorkspaceWindowContent.Bible
            assertEquals(book, content.currentReference.bookNumber)
            window.onEvent(BibleWindowUiEvent.Load(content.moduleAbbreviation, content.currentReference))
            return withTimeout(10_000) {
                // Waits for a state showing the asked book, with the foreground ready and no load
                // running. The 10 s timeout fails the test instead of hanging.
                window.state.first { it.currentReference.bookNumber == book && it.foregroundReady && !it.loading }
            }.chapterContents.map { it.chapterNumber }
        }

        // Selecting the module first means both positions below resolve against NHB.
        workspace.bibleWindows.onBibleModuleSelected(id, "NHB")
        workspace.bibleWindows.onBiblePositionSelected(id, BibleReference(10, 1, 1, moduleAbbreviation = "NHB"))
        assertEquals(listOf(1), shown(10))
        workspace.bibleWindows.onBiblePositionSelected(id, BibleReference(500, 3, 16, moduleAbbreviation = "NHB"))
        assertEquals(listOf(3), shown(500))

        // Back from John 3:16 should give Genesis, book 10, showing chapter 1. Forward should then
        // give John 3 again.
        workspace.bibleNavigationHistory.navigateHistoryBack(id)
        assertEquals(listOf(1), shown(10))
        workspace.bibleNavigationHistory.navigateHistoryForward(id)
        assertEquals(listOf(3), shown(500))
        // No load along the way may leave an error on the window.
        assertTrue(window.state.value.error == null)
    }
}
