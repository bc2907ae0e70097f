/*
 * Loads John chapters 1 and 2 from the sample module once per test instance and runs
 * FindInBibleBookEngine over them. Each match is reduced to a chapter and verse pair, so the
 * assertions compare plain lists in match order.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookEngine
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOptions

/** Job 17: find text inside the loaded chapters of the current Bible book. */
class FindInBibleBookTest {
    private val texts = BibleModuleTextRepositoryImpl(BibleModuleRepositorySqlite(DesktopSqliteDatabaseProvider(SampleBibleModules.install())))
    /**
     * runBlocking in the initializer lets the suspend loader fill a plain field before any test
     * runs.
     */
    private val john = runBlocking { texts.loadChapterContents("SMPL", 500, listOf(1, 2)) }

    private fun find(query: String, options: FindInBibleBookOptions = FindInBibleBookOptions(), chapters: Set<Int> = setOf(1, 2)) =
        FindInBibleBookEngine.findMatches(query, options, john, chapters).map { it.chapterNumber to it.verseNumber }

    @Test
    fun matchesComeInBookOrderFromInsertedChaptersOnly() {
        // The padded query still finds "light" in 1:3 and 2:2, so it is expected to behave like
        // the trimmed word.
        assertEquals(listOf(1 to 3, 2 to 2), find(" light "))
        assertEquals(listOf(2 to 2), find("light", chapters = setOf(2)))
    }

    @Test
    fun caseWholeWordAndRegexOptionsNarrowTheMatches() {
        assertTrue(find("LIGHT", FindInBibleBookOptions(caseSensitive = true)).isEmpty())
        // "ligh" is only a prefix of "light", so whole-word mode drops both verses.
        assertTrue(find("ligh", FindInBibleBookOptions(wholeWords = true)).isEmpty())
        // Without caseSensitive the pattern matches "Word" in 1:1 and "with" in 1:2. No verse of
        // chapter 2 contains either word.
        assertEquals(listOf(1 to 1, 1 to 2), find("w(or|it)[dh]", FindInBibleBookOptions(regexEnabled = true)))
    }
}
