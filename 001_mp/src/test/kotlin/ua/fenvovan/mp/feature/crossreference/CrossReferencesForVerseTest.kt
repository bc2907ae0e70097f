/*
 * Tests two things: the cross-references-for-verse loader, and how the Bible window shows cross
 * references inside the chapter text. The graph writes XRB, a Bible with Strong's numbers, a
 * cross-reference module XRM, and a module XRV flagged for reverse processing. The load helper
 * asks for the references of John 3:16 and keeps only those from one module. The tests check
 * ordering by votes, target verse text, filtering by an allowed set of books, and reversed rows.
 * They also check that the window's text shows only the profile's chosen modules, with balloon
 * text free of Strong's numbers.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReferenceInBibleTextFilter
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeStrongBible
import ua.fenvovan.mp.testmodules.writeCrossReferences
import ua.fenvovan.mp.testmodules.writeModule

/** Job 34: the cross references of a verse, most relevant first, with the target verse text, and those shown in the text. */
class CrossReferencesForVerseTest {
    private val graph = run {
        writeStrongBible(appDataFolder(), "XRB")
        writeCrossReferences(appDataFolder(), "XRM")
        // Read both ways: Gen 1:3 -> John 3:16 also lists Gen 1:3 at John 3:16, after the rows of John 3.
        writeModule(
            appDataFolder(), "XRV.crossreferences.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('requires_reverse_processing', 'true')",
            "CREATE TABLE cross_references (book NUMERIC, chapter NUMERIC, verse NUMERIC, verse_end NUMERIC, book_to NUMERIC, " +
                "chapter_to NUMERIC, verse_to_start NUMERIC, verse_to_end NUMERIC, votes NUMERIC)",
            "INSERT INTO cross_references VALUES (500, 3, 15, 17, 10, 1, 1, 0, 5), (500, 3, 18, 0, 10, 1, 2, 0, 5), " +
                "(10, 1, 3, 0, 500, 3, 16, 0, 5)",
        )
        // XRV holds three rows. The range 3:15-17 covers verse 16 and points to 10 1:1. The row at
        // 3:18 does not cover verse 16. The row 10 1:3 to 500 3:16 is listed at 3:16 only once
        // reverse processing turns it around.
        testGraph()
    }

    /**
     * books is passed on as allowedBookNumbers; the default null lets both target books through in
     * the test below. Results are filtered by source module because the shared folder may hold
     * other cross-reference modules.
     */
    private fun load(books: Set<Int>? = null, module: String = "XRM") = runBlocking {
        val prefs = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profile.prefs
        val request = CrossReferencesForVerseRequest("w1", "XRB", "John", "John", BibleReference(500, 3, 16, moduleAbbreviation = "XRB"))
        graph.workspaceScreenDependencies.crossReferencesForVerse.loader.load(request, prefs, allowedBookNumbers = books)
    }.items.filter { it.crossReference.sourceModuleAbbreviation == module }

    @Test
    fun referencesAreSortedByVotesWithTheirText() {
        val items = load()
        // Targets come sorted by votes, most first, so 500:17 precedes 10:1. Each carries its
        // verse text read from XRB.
        assertEquals(listOf(500 to 17, 10 to 1), items.map { it.targetReference.bookNumber to it.targetReference.verseNumber })
        assertTrue("condemn the world" in items[0].verseText, items[0].verseText)
        assertTrue("In the beginning" in items[1].verseText, items[1].verseText)
    }

    @Test
    fun textShowsTheCrossReferencesOfTheModulesChosenInTheProfile() = runBlocking<Unit> {
        val prefs = graph.activeProfileRepository.loadActiveProfile("2026-12-16T10:00:00Z").profile.prefs
        // Only abbreviationsShownInBibleText changes, to XRM; the rest of the profile prefs are
        // kept as loaded.
        val chosen = prefs.copy(crossReference = prefs.crossReference.copy(abbreviationsShownInBibleText = listOf("XRM")))
        val window = graph.workspaceScreenDependencies.bibleWindow.viewModelForWindow("xrefs-in-text")
        // Cross references are switched on in the window's shown features before the chapter is
        // loaded.
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT.copy(showCrossReferences = true)))
        window.onEvent(BibleWindowUiEvent.Load("XRB", BibleReference(500, 3, 16, moduleAbbreviation = "XRB")))
        // Waits for chapter 3 to be loaded before the filter is changed.
        withTimeout(10_000) { window.state.first { state -> state.chapterContents.any { it.chapterNumber == 3 } } }

        // Only the profile's modules (and one named as the Bible) are shown in the text.
        window.onEvent(BibleWindowUiEvent.CrossReferencesInBibleTextFilterChanged(CrossReferenceInBibleTextFilter.from(chosen)))
        // Waits for chapter 3's cross references to become non-empty after the filter change.
        // Because the wait required key 3, getValue then finds it.
        val john3 = withTimeout(10_000) { window.state.first { it.chapterCrossReferences[3]?.isEmpty == false } }.chapterCrossReferences.getValue(3)
        // Only verse 16 carries markers in the text, and the markers are keyed by native verse
        // number.
        assertEquals(listOf(16), john3.itemsByNativeVerse.keys.toList())
        // The marker's balloon shows the target verses as plain text, without Strong's numbers.
        val balloon = CrossReferencesBalloonVerseTextLoader(graph.bibleModuleRepository, graph.versificationCoordinator)
            .loadReferencedVerseHtmlByItemIndex("XRB", john3.itemsByNativeVerse.getValue(16))
        assertTrue("God sent not his Son to condemn the world" in balloon.values, balloon.toString())
        // Restoring the filter from the original prefs removes the chapter's references again. The
        // wait accepts either a missing entry or an empty one.
        window.onEvent(BibleWindowUiEvent.CrossReferencesInBibleTextFilterChanged(CrossReferenceInBibleTextFilter.from(prefs)))
        withTimeout(10_000) { window.state.first { it.chapterCrossReferences[3]?.isEmpty != false } }
    }

    @Test
    fun bookSetFiltersTheTargets() {
        // With only book 10 allowed, the 500:17 target is dropped and the 10:1 target remains.
        assertEquals(listOf(10), load(books = setOf(10)).map { it.targetReference.bookNumber })
    }

    @Test
    fun aVerseListsTheRangesCoveringItAndTheReverseReferences() {
        // XRV gives verse 1, from the 3:15-17 range that covers verse 16, and verse 3, from the
        // reversed 10 1:3 row. The 3:18 row adds nothing.
        assertEquals(setOf(1, 3), load(module = "XRV").map { it.targetReference.verseNumber }.toSet())
    }
}
