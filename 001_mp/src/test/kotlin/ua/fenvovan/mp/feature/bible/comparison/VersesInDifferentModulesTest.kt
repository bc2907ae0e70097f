/*
 * Writes two Bible modules, VCA and VCB, into the app data folder, builds the graph, then loads
 * John 3:16 through the verses-in-different-modules loader using the active profile's prefs.
 * Results are keyed by module abbreviation, so each assertion reads one translation's sections.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 29: one verse side by side in every installed translation. */
class VersesInDifferentModulesTest {
    /**
     * The modules are written inside the initializer ahead of testGraph(), so the graph is built
     * over a folder that already holds them.
     */
    private val graph = run {
        writeBible(appDataFolder(), "VCA")
        // Only VCB gets its own John 3:16 text. VCA keeps the text writeBible writes without that
        // argument, which is expected to contain "For God so loved the world".
        writeBible(appDataFolder(), "VCB", john316 = "God loved the world so much")
        testGraph()
    }

    @Test
    fun verseTextOfEachTranslationIsShown() = runBlocking {
        val prefs = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profile.prefs
        val request = VersesInDifferentModulesRequest(
            windowId = "w1",
            moduleAbbreviation = "VCA",
            bookNumber = 500,
            bookAbbreviation = "John",
            bookTitle = "John",
            verseSelection = BibleVerseSelection.EMPTY,
            selectingIndividualWords = false,
            versePositions = listOf(BibleReference(500, 3, 16, moduleAbbreviation = "VCA")),
        )
        // getValue below throws if either abbreviation is missing from the results, which fails
        // the test.
        val items = graph.workspaceScreenDependencies.versesInDifferentModules.loader.load(request, prefs)
            .associateBy { it.abbreviation }

        val textA = items.getValue("VCA").screenSections.joinToString { it.text }
        val textB = items.getValue("VCB").screenSections.joinToString { it.text }
        assertTrue("For God so loved the world" in textA, textA)
        assertTrue("God loved the world so much" in textB, textB)
        // VCB loaded only book 500, the book of the requested verse.
        assertEquals(listOf(500), items.getValue("VCB").loadedBooks.map { it.bookNumber })
    }
}
