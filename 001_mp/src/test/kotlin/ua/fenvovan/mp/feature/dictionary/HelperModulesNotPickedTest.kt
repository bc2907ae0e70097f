/*
 * Checks that automatic module choice passes over helper modules. The graph writes dictionary
 * AAHD, a word-forms module "aa" with a words table, commentary AAHC and a footnotes commentary
 * AACF; "aa" and AACF sort before the ordinary modules. One test creates a dictionary window with
 * no module and polls until a module is filled in. The other opens the dictionary search, topic
 * lookup and commentary search view models with blank current modules and waits for each of them
 * to choose one.
 */
package ua.fenvovan.mp.feature.dictionary

import kotlin.test.Test
import kotlin.test.assertNotEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.feature.commentary.search.CommentarySearchUiEvent
import ua.fenvovan.mp.feature.dictionary.search.DictionarySearchUiEvent
import ua.fenvovan.mp.feature.dictionary.topiclookup.DictionaryTopicLookupUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeCommentary
import ua.fenvovan.mp.testmodules.writeDictionary
import ua.fenvovan.mp.testmodules.writeModule

/**
 * Jobs 22, 23, 24, 33: a language's word-forms module and a Bible's footnotes module only serve
 * other modules, so a new dictionary window and the search dialogs opened without a module of
 * their kind do not pick them, even when their names sort first.
 */
class HelperModulesNotPickedTest {
    private val graph = run {
        writeDictionary(appDataFolder(), "AAHD")
        // "aa" has an empty dictionary table and a words table that maps variations to standard
        // forms.
        writeModule(
            appDataFolder(), "aa.dictionary.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'aa'), ('description', 'word forms')",
            "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
            "CREATE TABLE words (variation TEXT, standard_form TEXT)",
            "INSERT INTO words VALUES ('loved', 'love'), ('worlds', 'world')",
        )
        writeCommentary(appDataFolder(), "AAHC")
        writeModule(
            appDataFolder(), "AACF.commentaries.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'AACF footnotes'), ('is_footnotes', 'true')",
            "CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, " +
                "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT)",
        )
        testGraph()
    }

    @Test
    fun newDictionaryWindowSkipsTheWordFormsModule() = runBlocking {
        val workspace = graph.workspaceViewModel
        // The active profile is applied to the workspace before the window is created.
        workspace.profiles.applyActiveProfile(graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z"))
        // A new window with no preferred or earlier module of its kind fills in its module itself.
        val windowId = workspace.dictionaryWindows.createDictionaryWindow(DictionaryWindowKind.DICTIONARY, moduleAbbreviation = "", topic = "")

        // Polls every 50 ms, for up to ten seconds, until the window's content names a module. A
        // null content counts as blank, so the loop keeps going.
        val module = withTimeout(10_000) {
            var found = ""
            while (found.isBlank()) {
                delay(50)
                found = workspace.dictionaryWindows.dictionaryWindowContent(windowId)?.moduleAbbreviation.orEmpty()
            }
            found
        }
        // Because the window is closed before the assertion, it is closed whether or not the check
        // passes.
        workspace.layout.onWindowClose(windowId)
        assertNotEquals("aa", module)
    }

    @Test
    fun searchDialogsSkipWordFormsAndFootnotesModules() = runBlocking {
        // With blank current modules, each of the three view models has to choose a module by
        // itself.
        val prefs = ProfilePrefsDefaults.common
        val search = graph.dictionarySearchViewModel()
        search.onEvent(DictionarySearchUiEvent.Open(prefs, currentModuleAbbreviation = ""))
        val lookup = graph.dictionaryTopicLookupViewModel()
        lookup.onEvent(DictionaryTopicLookupUiEvent.Open(prefs, currentModuleAbbreviation = ""))
        val commentaries = graph.commentarySearchViewModel()
        commentaries.onEvent(CommentarySearchUiEvent.Open(prefs, currentModuleAbbreviation = "", bibleModuleAbbreviation = ""))

        // A single ten-second limit covers all three waits. Each wait takes the first non-blank
        // current module and checks that it is not the helper module.
        withTimeout(10_000) {
            assertNotEquals("aa", search.state.first { it.currentModuleAbbreviation.isNotBlank() }.currentModuleAbbreviation)
            assertNotEquals("aa", lookup.state.first { it.currentModuleAbbreviation.isNotBlank() }.currentModuleAbbreviation)
            assertNotEquals("AACF", commentaries.state.first { it.currentModuleAbbreviation.isNotBlank() }.currentModuleAbbreviation)
        }
    }
}
