/*
 * Checks that the random position generator draws verses only from the module written for the test
 * and from the chosen book set, and that it gives null for an unknown module. One generator is
 * built per test instance over the module, structure and versification repositories of the test
 * graph. Each pick is one seeded draw, so the same seed gives the same verse and a failing case
 * can be replayed.
 */
package ua.fenvovan.mp.domain.bible.randomverse

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.randomverse.RandomVerseModuleAccessImpl
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 30: a random verse of the module, within the chosen book set. */
class RandomVerseTest {
    /**
     * The module file has to exist in the data folder before testGraph() runs, so that the graph
     * can find the module.
     */
    private val generator = run {
        writeBible(appDataFolder(), "RVB")
        val graph = testGraph()
        RandomBiblePositionGenerator(
            RandomVerseModuleAccessImpl(graph.bibleModuleRepository, graph.bibleModuleStructureRepository, graph.versificationCoordinator),
        )
    }
    /**
     * Switches off the chapter, first-verse and sentence-start constraints, so any verse of the
     * whole Bible may be drawn.
     */
    private val anyVerse = RandomVersePreferences.DEFAULT.copy(
        bookSet = BookSetSelection.entireBible,
        inSingleChapter = false,
        firstVerseOfRandomChapter = false,
        fromSentenceBeginning = false,
    )

    /**
     * currentBookNumber is fixed at 500, and no custom book sets are given, so only the presets
     * can narrow the choice.
     */
    private fun pick(preferences: RandomVersePreferences, seed: Int, module: String = "RVB") = runBlocking {
        generator.generate(module, currentBookNumber = 500, preferences, customBookSets = emptyList(), random = Random(seed))
    }

    @Test
    fun versesComeFromTheModuleAndTheBookSet() {
        // Uses forty seeds, 1 to 40. Every pick must be one of the three verses the module holds:
        // book 10 at 1:1, and book 500 at 3:16 and 3:17. The picks must also reach both books.
        val picks = (1..40).map { pick(anyVerse, it)!! }.map { Triple(it.bookNumber, it.chapterNumber, it.verseNumber) }.toSet()
        assertTrue(picks.isNotEmpty() && picks.all { it in setOf(Triple(10, 1, 1), Triple(500, 3, 16), Triple(500, 3, 17)) }, picks.toString())
        assertTrue(picks.any { it.first == 10 } && picks.any { it.first == 500 }, picks.toString())

        // With the New Testament preset, every one of twenty seeds must land in book 500.
        val newTestament = anyVerse.copy(bookSet = BookSetSelection.preset(BookSetPreset.NEW_TESTAMENT))
        assertEquals(setOf(500), (1..20).map { pick(newTestament, it)!!.bookNumber }.toSet())
    }

    @Test
    fun missingModuleGivesNoVerse() {
        // An abbreviation with no installed module makes generate return null instead of throwing.
        assertNull(pick(anyVerse, 1, module = "NOPE"))
    }
}
