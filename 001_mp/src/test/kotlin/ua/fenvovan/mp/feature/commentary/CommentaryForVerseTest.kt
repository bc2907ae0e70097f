/*
 * Exercises two parts of the commentary feature against modules written into the shared test data
 * folder: the commentary-for-verse loader and the commentary-module picker. The graph field writes
 * Bible CFB and commentary CFC before it builds the test graph. Each load reads the active
 * profile's prefs and asks the loader for the articles on verse 500 3:16, optionally restricted to
 * an override list of module abbreviations. The last test adds a footnotes module CFN. It checks
 * that confirming the picker with footnote modules hidden keeps CFN in the persisted exclusion
 * list.
 */
package ua.fenvovan.mp.feature.commentary

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.commentary.CommentaryForVersePreferences
import ua.fenvovan.mp.domain.profile.commentary.withCommentaryForVersePreferences
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeCommentary
import ua.fenvovan.mp.testmodules.writeModule

/** Job 32: the commentaries of every installed commentary module for one verse. */
class CommentaryForVerseTest {
    /**
     * The modules are written before testGraph() so that this graph sees them. The data folder is
     * shared, so modules written by other tests may also be installed, which is why results are
     * filtered by abbreviation.
     */
    private val graph = run {
        writeBible(appDataFolder(), "CFB")
        writeCommentary(appDataFolder(), "CFC")
        testGraph()
    }
    private val loader = graph.workspaceScreenDependencies.commentaryForVerse.loader

    private fun load(override: List<String>? = null) = runBlocking {
        val prefs = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profile.prefs
        loader.load(
            CommentaryForVerseRequest("w1", "CFB", BibleReference(500, 3, 16, moduleAbbreviation = "CFB"), override),
            prefs,
            Material1Defaults.appearanceStyle(),
            useNightMode = false,
        )
    }

    @Test
    fun installedCommentariesGiveTheArticlesOnTheVerse() {
        val loaded = load()
        assertTrue("God so loved" in loaded.sourceVerseText, loaded.sourceVerseText)
        // Items are narrowed to CFC because the loader returns articles from every installed
        // commentary module, including modules written by other tests.
        val items = loaded.items.filter { it.moduleAbbreviation == "CFC" }
        assertTrue(items.any { "Love of God" in it.fullPlainText }, items.toString())
        // The verse's own article must appear while "Creation" must not, which shows that articles
        // on other verses are left out.
        assertTrue(items.none { "Creation" in it.fullPlainText }, items.toString())
    }

    @Test
    fun overrideKeepsOnlyInstalledModules() {
        // An override naming only a module that is not installed yields no items. Entries are
        // trimmed, so " CFC " still matches CFC, while NOPE is dropped.
        assertEquals(emptyList(), load(override = listOf("NOPE")).items)
        assertEquals(setOf("CFC"), load(override = listOf(" CFC ", "NOPE")).items.map { it.moduleAbbreviation }.toSet())
    }

    @Test
    fun confirmingWithFootnotesHiddenKeepsTheirExclusion() = runBlocking {
        // CFN is marked as footnotes through 'is_footnotes' set to true, and its commentaries
        // table is empty.
        writeModule(
            appDataFolder(), "CFN.commentaries.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('is_footnotes', 'true')",
            "CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, " +
                "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT)",
        )
        val prefs = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profile.prefs
        // The prefs start with CFN excluded, so the exclusion has to survive a confirm made from a
        // picker that never showed CFN.
        val excludingFootnotes = prefs.withCommentaryForVersePreferences(
            CommentaryForVersePreferences.from(prefs).copy(excludedModuleAbbreviations = listOf("CFN")),
        )
        val viewModel = graph.commentaryModulesForVerse.viewModel()
        viewModel.onEvent(CommentaryModulesForVerseUiEvent.Open(excludingFootnotes))
        // Waits until loading has ended with exactly two modules listed. The longer 30-second
        // bound gives the module scan more time.
        withTimeout(30_000) { viewModel.state.first { !it.loading && it.modules.size == 2 } }

        // The picker, with footnote modules hidden, lists and returns only CFC.
        viewModel.onEvent(CommentaryModulesForVerseUiEvent.Confirm(listOf("CFC"), includeFootnoteModules = false))
        // The confirm is expected to emit PersistProfilePrefs as its first command; the cast fails
        // the test if a different command comes first.
        val persisted = viewModel.commands.first() as CommentaryModulesForVerseUiCommand.PersistProfilePrefs
        val excluded = CommentaryForVersePreferences.from(persisted.content).excludedModuleAbbreviations
        // The persisted exclusion list is the confirmed list, CFC, plus CFN. CFN was hidden from
        // the picker and so could not appear in the confirmed list.
        assertEquals(setOf("CFC", "CFN"), excluded.toSet())
    }
}
