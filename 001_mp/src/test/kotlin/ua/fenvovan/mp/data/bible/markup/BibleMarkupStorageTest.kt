/*
 * Checks highlight storage against a real SQLite markup file in a fresh temp folder opened through
 * the desktop provider. One test sets, reads back and removes a highlight; the other reads a
 * module that has no markup file.
 */
package ua.fenvovan.mp.data.bible.markup

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup

/** Highlights are kept in the module's markup SQLite file, opened through the desktop provider. */
class BibleMarkupStorageTest {
    /**
     * Each test instance gets its own temp root, so no markup file carries over from one test to
     * the next.
     */
    private val root = Files.createTempDirectory("markup")
    private val repository = BibleMarkupRepositorySqlite(DesktopSqliteDatabaseProvider(root), DefaultDispatcherProvider())

    @Test
    fun highlightIsStoredReadBackAndErased() = runBlocking {
        val word = BibleWordKey(chapterNumber = 3, verseNumber = 16, wordNumber = 2)
        // Module SMPL, book 500, chapter 3; chapter 4 of the same book must then still read as
        // empty.
        repository.setHighlight("SMPL", 500, word, colorIndexValue = 4)

        val markup = repository.loadChapterMarkup("SMPL", 500, 3)
        assertEquals(4, markup.highlights.getValue(word).colorIndexValue)
        assertTrue(repository.loadChapterMarkup("SMPL", 500, 4).highlights.isEmpty())

        repository.removeHighlight("SMPL", 500, word)
        assertTrue(repository.loadChapterMarkup("SMPL", 500, 3).isEmpty)
    }

    @Test
    fun moduleWithoutMarkupFileReadsAsEmpty() = runBlocking {
        // With no markup file, the result must equal the EMPTY constant rather than an error.
        assertEquals(BibleChapterMarkup.EMPTY, repository.loadChapterMarkup("NONE", 1, 1))
    }
}
