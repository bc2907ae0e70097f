/*
 * Loads chapters of the installed sample modules through BibleModuleTextRepositoryImpl over SQLite
 * sources and checks the word blocks it returns. The checks are verse order, Strong's numbers kept
 * out of the verse text, and empty results when a chapter or the whole module is missing.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.module.BibleFootnotesModuleDataSource
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind

/** Job 8: a Bible window reads the chapters of an installed module into text blocks. */
class BibleChapterReadingTest {
    private val provider = DesktopSqliteDatabaseProvider(SampleBibleModules.install())
    private val texts = BibleModuleTextRepositoryImpl(
        moduleDataSource = BibleModuleRepositorySqlite(provider),
        footnotesDataSource = BibleFootnotesModuleDataSource(databaseProvider = provider),
    )

    @Test
    fun chapterVersesComeInOrderWithStrongNumbersApart() = runBlocking {
        // Chapter 1 of book 10 in the sample module holds verses with Strong's numbers.
        val chapters = texts.loadChapterContents("SMPL", 10, listOf(1))

        assertEquals(listOf(1), chapters.map { it.chapterNumber })
        val words = chapters.single().blocks.flatMap { it.words }
        val verseText = words.filter { it.kind == BibleContentWordKind.VERSE_TEXT }
        // Verse text words come in order, verse 1 before verse 2, with no other verse numbers.
        assertEquals(listOf(1, 2), verseText.map { it.verseNumber }.distinct())
        // The number 7225 must appear only as a separate word kind, never inside the verse text.
        assertTrue(verseText.none { "7225" in it.text }, "Strong's number leaked into the verse text")
    }

    @Test
    fun missingChapterAndMissingModuleGiveNothing() = runBlocking {
        // Of chapters 2 and 9, only chapter 2 exists, so the missing chapter is skipped and the
        // call does not fail.
        assertEquals(listOf(2), texts.loadChapterContents("SMPL", 500, listOf(2, 9)).map { it.chapterNumber })
        // An unknown module gives an empty list.
        assertTrue(texts.loadChapterContents("NONE", 500, listOf(1)).isEmpty())
    }
}
