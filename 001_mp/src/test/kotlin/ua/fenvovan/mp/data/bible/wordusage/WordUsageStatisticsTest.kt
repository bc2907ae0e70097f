/*
 * Tests WordUsageStatisticsCalculator on module WUB, through WordUsageStatisticsRepositorySqlite
 * built from a desktop SQLite provider and the test graph's catalog and dictionary repositories.
 * Before the graph is built, a word-forms dictionary is written whose words table maps variations
 * to standard forms for normalisation. The checks cover word and Strong's number counts, the
 * book-set limit and cancellation.
 */
package ua.fenvovan.mp.data.bible.wordusage

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageStatisticsCalculator
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeModule
import ua.fenvovan.mp.testmodules.writeStrongBible

/** Job 27: word and Strong's number counts of a Bible module, with word forms normalised. */
class WordUsageStatisticsTest {
    private val graph = run {
        writeStrongBible(appDataFolder(), "WUB")
        // The words table maps "loved" to "love" and "sent" to "send"; the dictionary table is
        // left empty.
        writeModule(
            appDataFolder(), "en.dictionary.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('description', 'word forms')",
            "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
            "CREATE TABLE words (variation TEXT, standard_form TEXT)",
            "INSERT INTO words VALUES ('loved', 'love'), ('sent', 'send')",
        )
        testGraph()
    }
    private val calculator = WordUsageStatisticsCalculator(
        WordUsageStatisticsRepositorySqlite(
            DesktopSqliteDatabaseProvider(appDataFolder()),
            graph.moduleCatalogRepository,
            graph.workspaceScreenDependencies.dictionaryWindow.dictionaryRepository,
        ),
    )

    /**
     * The cancellation flag holds for the whole run and progress is ignored; module info is loaded
     * first because the calculator takes it.
     */
    private fun calculate(books: Set<Int>?, normalize: Boolean, cancelled: Boolean = false) = runBlocking {
        val info = graph.bibleModuleRepository.loadInfo("WUB")
        calculator.calculate("WUB", info, spaceSeparated = true, books, normalize, isCancelled = { cancelled }, onProgress = {})
    }

    @Test
    fun wordsAndStrongNumbersAreCountedAndNormalised() {
        // Limited to John (500): G2889 and "world" occur in 3:16 and 3:17, so 2 each; "loved"
        // once, and normalisation counts it as "love", giving 1.
        val statistics = calculate(books = setOf(500), normalize = true)!!
        assertEquals(2, statistics.strongNumbers.counts["G2889"], statistics.strongNumbers.counts.toString())
        assertEquals(2, statistics.words.counts["world"], statistics.words.counts.toString())
        assertEquals(1, statistics.words.counts["loved"])
        assertEquals("en", statistics.wordFormsDictionaryAbbreviation)
        assertEquals(1, statistics.normalizedWords!!.counts["love"], statistics.normalizedWords.toString())
    }

    @Test
    fun bookSetAndCancellationLimitTheCount() {
        // In Genesis alone "world" gets no entry at all, so the count is null rather than 0.
        assertEquals(null, calculate(books = setOf(10), normalize = false)!!.words.counts["world"])
        // When isCancelled returns true, the calculator gives null instead of statistics.
        assertNull(calculate(books = null, normalize = false, cancelled = true))
    }
}
