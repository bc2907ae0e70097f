/*
 * Reads the sample SSH subheadings directly through SubheadingsRepositorySqlite, then drives a
 * Bible window view model of a full test graph to check the current-subheading balloon. The graph
 * tests install the sample modules into appDataFolder() before building the graph, load John 1:1
 * from SMPL and ask for the balloon. One test then jumps the window to another place and the other
 * dismisses the balloon.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.data.subheading.SubheadingsRepositorySqlite
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.startedWorkspace
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/** Job 20: subheadings of a .subheadings module are listed per book and per chapter. */
class SubheadingsTest {
    /**
     * Built as a field, so each test instance installs the sample modules into its own new temp
     * folder.
     */
    private val repository = SubheadingsRepositorySqlite(DesktopSqliteDatabaseProvider(SampleBibleModules.install()))

    @Test
    fun bookListGivesEverySubheadingWithItsPlaceInOrder() = runBlocking {
        val list = repository.loadSubheadingsForBook("SSH", 500)

        assertEquals(listOf("Prologue", "The light", "A wedding"), list.map { it.text })
        // The order is chapter, then verse: 1:1, 1:3, 2:1, each paired with its heading above.
        assertEquals(listOf(1 to 1, 1 to 3, 2 to 1), list.map { it.reference.chapterNumber to it.reference.verseNumber })
    }

    @Test
    fun otherBookAndMissingModuleGiveNone() = runBlocking {
        // Book 10 has no rows in SSH, and no module file is called "NONE". Both cases return empty
        // lists rather than throwing.
        assertTrue(repository.loadSubheadingsForChapter("SSH", 10, 1).isEmpty())
        assertTrue(repository.loadSubheadingsForBook("NONE", 500).isEmpty())
    }

    @Test
    fun currentSubheadingBalloonClosesWhenTheWindowJumpsElsewhere() = runBlocking<Unit> {
        // Installed before testGraph(), so the graph is built over a folder that already holds
        // SMPL and SSH.
        SampleBibleModules.install(appDataFolder())
        val graph = testGraph()
        val workspace = graph.startedWorkspace()
        // first throws NoSuchElementException when the started workspace has no Bible window,
        // which fails the test.
        val id = workspace.state.value.windows.first { it.content is WorkspaceWindowContent.Bible }.id
        val window = graph.workspaceScreenDependencies.bibleWindow.viewModelForWindow(id)
        // Queued before Load, so the feature change is already pending when the chapter loads.
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT))
        window.onEvent(BibleWindowUiEvent.Load("SMPL", BibleReference(500, 1, 1, moduleAbbreviation = "SMPL")))
        window.onEvent(BibleWindowUiEvent.ShowCurrentSubheading)
        // Waits up to 10 seconds for the balloon; withTimeout throws and fails the test if it
        // never appears.
        withTimeout(10_000) { window.state.first { it.currentSubheadingBalloon != null } }

        // A jump (as from the subheadings list) leaves no balloon naming the headings of the old place.
        workspace.bibleWindows.onBiblePositionSelected(id, BibleReference(10, 1, 1, moduleAbbreviation = "SMPL"))
        // Read at once with no waiting, so the balloon must already be cleared when
        // onBiblePositionSelected returns.
        assertNull(window.state.value.currentSubheadingBalloon)
    }

    @Test
    fun dismissedCurrentSubheadingBalloonStaysClosed() = runBlocking<Unit> {
        SampleBibleModules.install(appDataFolder())
        val graph = testGraph()
        val workspace = graph.startedWorkspace()
        val id = workspace.state.value.windows.first { it.content is WorkspaceWindowContent.Bible }.id
        val window = graph.workspaceScreenDependencies.bibleWindow.viewModelForWindow(id)
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT))
        window.onEvent(BibleWindowUiEvent.Load("SMPL", BibleReference(500, 1, 1, moduleAbbreviation = "SMPL")))
        window.onEvent(BibleWindowUiEvent.ShowCurrentSubheading)
        // Dismissed while the balloon's subheadings are still loading.
        window.onEvent(BibleWindowUiEvent.DismissCurrentSubheading)

        // A load that still finishes after the dismissal has 3 seconds to bring the balloon back.
        // withTimeoutOrNull returns null when it never shows, which is the passing case.
        assertNull(withTimeoutOrNull(3_000) { window.state.first { it.currentSubheadingBalloon != null }.currentSubheadingBalloon })
    }
}
