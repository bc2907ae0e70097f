/*
 * Reads and writes, per module, the chapter numbers of a book and the verse numbers of a chapter,
 * each list held as one JSON text value in book_chapters or chapter_verses. Loads go through
 * withValidatedDatabase and decode the matching row. Saves go through withWritableDatabase, which
 * also hands over a source size, and replace the row inside one transaction that ends with
 * writeMetaIfAbsent.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteValue
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

// Losing version of the load/save functions (JSON columns in book_chapters / chapter_verses); the
// build uses the row tables that ensureSchema creates.
class BibleModuleStructureNumbersStoreSqlite {
    /**
     * Reads only the first row for the book and decodes its chapter_numbers text with
     * fromStructureNumbersJson.
     */
    suspend fun loadChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int>? =
        withValidatedDatabase(moduleAbbreviation) { database ->
            database.queryFirst(
                sql = "SELECT chapter_numbers FROM book_chapters WHERE book_number = ?",
                bindings = listOf(SqliteValue.Integer(bookNumber.toLong())),
            ) { row -> row.requireString("chapter_numbers").fromStructureNumbersJson() }
        }

    suspend fun saveChapterNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: List<Int>,
    ) {
        withWritableDatabase(moduleAbbreviation) { database, sourceSizeBytes ->
            database.execute("BEGIN IMMEDIATE")
            // Deleting first makes a save replace the book's row rather than add a second one, so
            // a later load sees only the new list.
            database.execute("DELETE FROM book_chapters WHERE book_number = ?", listOf(SqliteValue.Integer(bookNumber.toLong())))
            database.execute(
                "INSERT INTO book_chapters (book_number, chapter_numbers) VALUES (?, ?)",
                bindings = listOf(
                    SqliteValue.Integer(bookNumber.toLong()),
                    SqliteValue.Text(chapterNumbers.toStructureNumbersJson()),
                ),
            )
            // Runs before COMMIT, so the meta row is written in the same transaction as the
            // numbers.
            writeMetaIfAbsent(database, sourceSizeBytes)
            database.execute("COMMIT")
        }
    }

    /**
     * Looks the row up by the book and chapter pair and decodes verse_numbers the same way as
     * chapter numbers.
     */
    suspend fun loadVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int>? =
        withValidatedDatabase(moduleAbbreviation) { database ->
            database.queryFirst(
                sql = "SELECT verse_numbers FROM chapter_verses WHERE book_number = ? AND chapter_number = ?",
                bindings = listOf(
                    SqliteValue.Integer(bookNumber.toLong()),
                    SqliteValue.Integer(chapterNumber.toLong()),
                ),
            ) { row -> row.requireString("verse_numbers").fromStructureNumbersJson() }
        }

    suspend fun saveVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumbers: List<Int>,
    ) {
        withWritableDatabase(moduleAbbreviation) { database, sourceSizeBytes ->
            database.execute("BEGIN IMMEDIATE")
            // Replaces only the row for this book and chapter pair; other chapters of the same
            // book keep their rows.
            database.execute("DELETE FROM chapter_verses WHERE book_number = ? AND chapter_number = ?", listOf(SqliteValue.Integer(bookNumber.toLong()), SqliteValue.Integer(chapterNumber.toLong())))
            database.execute(
                "INSERT INTO chapter_verses (book_number, chapter_number, verse_numbers) VALUES (?, ?, ?)",
                bindings = listOf(
                    SqliteValue.Integer(bookNumber.toLong()),
                    SqliteValue.Integer(chapterNumber.toLong()),
                    SqliteValue.Text(verseNumbers.toStructureNumbersJson()),
                ),
            )
            writeMetaIfAbsent(database, sourceSizeBytes)
            database.execute("COMMIT")
        }
    }

}
