package ua.fenvovan.mp.data.bible.markup

import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleRemarkChanges
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/** Remarks on verses share the module's markup SQLite file with the highlights. */
class BibleRemarksStorageTest {
    private val root = Files.createTempDirectory("remarks")
    private val repository = BibleMarkupRepositorySqlite(DesktopSqliteDatabaseProvider(root), DefaultDispatcherProvider())
    private val john316 = BibleWordKey(chapterNumber = 3, verseNumber = 16, wordNumber = 0)

    @Test
    fun editedRemarkKeepsItsCreationDateAndIsListedPerBook() = runBlocking<Unit> {
        val first = BibleRemarkChanges.buildSavedRemark(null, "love", nowIso = "2026-01-01T00:00:00Z")
        repository.setRemark("SMPL", 500, john316, first)
        repository.setRemark("SMPL", 10, BibleWordKey(chapterNumber = 1, verseNumber = 1, wordNumber = 0), BibleVerseRemark("beginning"))

        val edited = BibleRemarkChanges.buildSavedRemark(first, "so loved", nowIso = "2026-02-01T00:00:00Z")
        repository.setRemark("SMPL", 500, john316, edited)

        val stored = repository.loadChapterMarkup("SMPL", 500, 3).remarks.getValue(john316)
        assertEquals(BibleVerseRemark("so loved", "2026-01-01T00:00:00Z", "2026-02-01T00:00:00Z"), stored)
        assertEquals(listOf(10, 500), repository.listRemarks("SMPL").map { it.bookNumber })
        assertEquals(listOf("so loved"), repository.listRemarks("SMPL", setOf(500)).map { it.remark.text })

        repository.removeRemark("SMPL", 500, john316)
        assertEquals(listOf(10), repository.listRemarks("SMPL").map { it.bookNumber })
    }

    @Test
    fun remarksTableWithoutDateColumnsIsReadAndUpgraded() = runBlocking<Unit> {
        val file = root.resolve(ModuleStorageSchema.markupDatabasePath("OLD"))
        Files.createDirectories(file.parent)
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute(
                    "CREATE TABLE remarks (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC, " +
                        "word_number NUMERIC, remark TEXT)",
                )
                statement.execute("INSERT INTO remarks VALUES (500, 3, 16, 0, 'old')")
            }
        }

        assertEquals(BibleVerseRemark("old"), repository.loadChapterMarkup("OLD", 500, 3).remarks.getValue(john316))
        repository.setRemark("OLD", 500, BibleWordKey(chapterNumber = 3, verseNumber = 17, wordNumber = 0), BibleVerseRemark("new", "c", "m"))
        assertEquals(listOf("old", "new"), repository.listRemarks("OLD").map { it.remark.text })
    }
}
