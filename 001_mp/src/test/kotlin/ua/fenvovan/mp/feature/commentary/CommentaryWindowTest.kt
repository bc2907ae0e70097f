package ua.fenvovan.mp.feature.commentary

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowRequest
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeCommentary

/** Job 31: the commentary window follows the Bible verse and shows the articles of its show mode. */
class CommentaryWindowTest {
    private val graph = run {
        writeBible(appDataFolder(), "CWB")
        writeCommentary(appDataFolder(), "CWC")
        testGraph()
    }
    private val loader = graph.workspaceScreenDependencies.commentaryWindow.loader
    private val style = Material1Defaults.appearanceStyle()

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

        val covering = load(CommentaryShowMode.ALL_COVERING_CURRENT_VERSE)
        assertEquals(2, covering.articleCount)
        assertTrue("Nicodemus" in covering.documentHtml)
    }

    @Test
    fun missingModuleIsReportedUnavailable() {
        val loaded = load(CommentaryShowMode.CURRENT_VERSE, module = "NOPE")
        assertFalse(loaded.moduleAvailable)
        assertEquals(0, loaded.articleCount)
    }
}
