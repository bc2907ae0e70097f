/*
 * Sets up an empty user-defined cross-reference database in a fixed order. It first writes
 * metadata rows into an info table, then creates the cross_references table and two lookup
 * indexes. Only the info table uses IF NOT EXISTS. This means the function must run on a database
 * that has no cross_references table yet, or the later CREATE TABLE fails after the info rows have
 * already been added.
 */
package ua.fenvovan.mp.data.crossreference

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.bible.versification.isPivotIdentityVersification

internal suspend fun WritableSqliteDatabase.createUserDefinedOk(description: String?, versificationId: String?): Boolean {
    execute(
        """
                    CREATE TABLE IF NOT EXISTS info (
                        name TEXT,
                        value TEXT
                    )""".trimIndent()
    )
    execute("INSERT INTO info (name, value) VALUES (?, ?)", listOf("description", description))

    // Fall back to the trimmed raw id when it cannot be canonicalized
    val normalizedVersificationId = canonicalizeVersificationId(versificationId)
        ?: versificationId?.trim()?.takeIf { it.isNotEmpty() }
    // The versification row is written only for a non-empty id that is not the pivot identity. For
    // example, an input of "  " trims to empty, becomes null, and no row is added.
    if (normalizedVersificationId != null && !normalizedVersificationId.isPivotIdentityVersification()) {
        execute("INSERT INTO info (name, value) VALUES (?, ?)", listOf("versification", normalizedVersificationId))
    }

    // This is true only when the normalized id is exactly "RST+". It is stored as the text "true"
    // or "false".
    val russianNumbering = normalizedVersificationId == "RST+"
    execute("INSERT INTO info (name, value) VALUES (?, ?)", listOf("russian_numbering", russianNumbering.toString()))
    execute("INSERT INTO info (name, value) VALUES (?, ?)", listOf("requires_reverse_processing", "true"))

    execute(
        """
                    CREATE TABLE cross_references (
                        book NUMERIC,
                        chapter NUMERIC,
                        verse NUMERIC,
                        verse_end NUMERIC,
                        book_to NUMERIC,
                        chapter_to NUMERIC,
                        verse_to_start NUMERIC,
                        verse_to_end NUMERIC,
                        votes NUMERIC
                    )""".trimIndent()
    )
    // These two indexes serve lookups by source book and chapter, and by target book and chapter.
    execute(
        """
                    CREATE INDEX book_and_chapter ON cross_references(book, chapter)""".trimIndent()
    )
    execute(
        """
                    CREATE INDEX book_and_chapter_to ON cross_references(book_to, chapter_to)""".trimIndent()
    )

    return true
}
