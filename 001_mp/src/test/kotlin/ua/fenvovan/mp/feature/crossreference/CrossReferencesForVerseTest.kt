package ua.fenvovan.mp.feature.crossreference

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible
import ua.fenvovan.mp.testmodules.writeCrossReferences

/** Job 34: the cross references of a verse, most relevant first, with the target verse text. */
class CrossReferencesForVerseTest {
    private val graph = run {
        writeBible(appDataFolder(), "XRB")
        writeCrossReferences(appDataFolder(), "XRM")
        testGraph()
    }

    private fun load(books: Set<Int>? = null) = runBlocking {
        val prefs = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profile.prefs
        val request = CrossReferencesForVerseRequest("w1", "XRB", "John", "John", BibleReference(500, 3, 16, moduleAbbreviation = "XRB"))
        graph.workspaceScreenDependencies.crossReferencesForVerse.loader.load(request, prefs, allowedBookNumbers = books)
    }.items.filter { it.crossReference.sourceModuleAbbreviation == "XRM" }

    @Test
    fun referencesAreSortedByVotesWithTheirText() {
        val items = load()
        assertEquals(listOf(500 to 17, 10 to 1), items.map { it.targetReference.bookNumber to it.targetReference.verseNumber })
        assertTrue("condemn the world" in items[0].verseText, items[0].verseText)
        assertTrue("In the beginning" in items[1].verseText, items[1].verseText)
    }

    @Test
    fun bookSetFiltersTheTargets() {
        assertEquals(listOf(10), load(books = setOf(10)).map { it.targetReference.bookNumber })
    }
}
