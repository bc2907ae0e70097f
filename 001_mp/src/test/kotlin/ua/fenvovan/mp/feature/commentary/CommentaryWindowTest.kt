/*
 * Checks the commentary window in three ways. First, the loader that renders a module's articles
 * for a verse under a show mode. Second, the workspace action that adds a commentary window.
 * Third, the find panel of the window's view model. The graph writes Bible CWB, commentary CWC and
 * a footnotes module AAFN whose name sorts first, so the add test can tell whether the footnotes
 * module was picked. Each loader call returns moduleAvailable, articleCount and documentHtml, and
 * the tests check the HTML by substring.
 */
package ua.fenvovan.mp.feature.commentary

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowBind
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowRequest
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowUiEvent
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowViewModel
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.startedWorkspace
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeCommentary
import ua.fenvovan.mp.testmodules.writeModule
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/** Job 31: the commentary window follows the Bible verse and shows the articles of its show mode. */
class CommentaryWindowTest {
    private val graph = run {
        writeBible(appDataFolder(), "CWB")
        writeCommentary(appDataFolder(), "CWC")
        // A Bible's footnotes come as a commentary module too; its name sorts first.
        writeModule(
            appDataFolder(), "AAFN.commentaries.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'AAFN footnotes'), ('is_footnotes', 'true')",
            "CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, " +
                "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT)",
        )
        testGraph()
    }
    private val loader = graph.workspaceScreenDependencies.commentaryWindow.loader
    /**
     * A single appearance style is shared by every loader call and by the view model bind below.
     */
    private val style = Material1Defaults.appearanceStyle()

    /**
     * Each request targets verse 500 3:16 of CWB; the module defaults to CWC.
     */
    private fun load(mode: CommentaryShowMode, module: String = "CWC") = runBlocking {
        loader.load(
            CommentaryWindowRequest(module, "CWB", BibleReference(500, 3, 16, moduleAbbreviation = "CWB"), mode),
            style,
            useNightMode = false,
        )
    }

    @Test
    fun showModesPickArticlesForTheVerse() {
        val verse = load(CommentaryShowMode.CURRENT_VERSE)
        assertTrue(verse.moduleAvailable)
        assertTrue("Love of God" in verse.documentHtml, verse.documentHtml)
        assertFalse("Creation" in verse.documentHtml)

        // ALL_COVERING_CURRENT_VERSE also takes the articles whose range covers the verse. That
        // gives two articles in CWC, one of which mentions Nicodemus, whereas CURRENT_VERSE above
        // left out the "Creation" article.
        val covering = load(CommentaryShowMode.ALL_COVERING_CURRENT_VERSE)
        assertEquals(2, covering.articleCount)
        assertTrue("Nicodemus" in covering.documentHtml)
    }

    @Test
    fun missingModuleIsReportedUnavailable() {
        // An unknown module is reported through moduleAvailable false and a count of zero articles
        // rather than through an exception.
        val loaded = load(CommentaryShowMode.CURRENT_VERSE, module = "NOPE")
        assertFalse(loaded.moduleAvailable)
        assertEquals(0, loaded.articleCount)
    }

    @Test
    fun newWindowTakesACommentaryNotAFootnotesModule() = runBlocking {
        val workspace = graph.startedWorkspace()
        // The profile may hold commentary windows already; the one shown by the add is the one checked.
        val earlierShownIds = workspace.state.value.windows.filter { it.shown }.map { it.id }
        // The add is asynchronous: the new window, and the module it takes, appear in the
        // workspace state later.
        workspace.commentaryWindows.onAddCommentaryWindow()

        // Polls every 50 ms, for up to ten seconds, for a shown window that was not shown before
        // and holds commentary content. A blank abbreviation means its module is not filled in
        // yet, so the loop keeps going.
        val module = withTimeout(10_000) {
            var found = ""
            while (found.isBlank()) {
                delay(50)
                found = workspace.state.value.windows
                    .filter { it.shown && it.id !in earlierShownIds }
                    .firstNotNullOfOrNull { (it.content as? WorkspaceWindowContent.Commentary)?.moduleAbbreviation }
                    .orEmpty()
            }
            found
        }
        // Reads the picked module's info back. A null info counts as not footnotes, and the final
        // check confirms that the picked module actually loads.
        val info = graph.workspaceScreenDependencies.commentaryWindow.commentaryRepository.readModuleInfo(module)
        assertFalse(info?.footnotes == true, "the footnotes module $module was picked")
        assertTrue(load(CommentaryShowMode.CURRENT_VERSE, module).moduleAvailable)
    }

    @Test
    fun closingFindInTheArticleClearsItsHighlights() = runBlocking {
        // The view model is built directly from the loader rather than taken from the graph, and
        // it is cleared at the end of the test.
        val viewModel = CommentaryWindowViewModel(loader, DefaultDispatcherProvider())
        val reference = BibleReference(500, 3, 16, moduleAbbreviation = "CWB")
        viewModel.onEvent(CommentaryWindowUiEvent.Bind(CommentaryWindowBind("w1", "CWC", "CWB", reference, appearanceStyle = style)))
        // The find events are sent only after the article HTML is present, so they act on a loaded
        // document.
        withTimeout(10_000) { viewModel.state.first { it.documentHtml.isNotBlank() } }
        viewModel.onEvent(CommentaryWindowUiEvent.FindPanelToggled(true))
        viewModel.onEvent(CommentaryWindowUiEvent.FindSearchSubmitted("God"))

        viewModel.onEvent(CommentaryWindowUiEvent.FindPanelToggled(false))
        // The document drops its highlights only on a CLEAR request.
        assertEquals(ModuleHtmlFindAction.CLEAR, viewModel.state.value.findInArticle.findRequest.action)
        viewModel.clear()
    }
}
