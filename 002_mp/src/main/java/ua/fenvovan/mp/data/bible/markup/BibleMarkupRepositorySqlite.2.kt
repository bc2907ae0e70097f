package ua.fenvovan.mp.data.bible.markup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.domain.bible.markup.BibleWordHighlight
import ua.fenvovan.mp.domain.bible.markup.LocatedBibleRemark

internal suspend fun SqliteDatabase.readHighlights(
    bookNumber: Int,
    chapterNumber: Int,
): Map<BibleWordKey, BibleWordHighlight> {
    // Only word-level highlights are read; rows with word_number 0 or below are skipped.
    if (!hasTable("highlights")) return emptyMap()

    val rows = query(
        sql = """
            SELECT verse_number, word_number, color_index
            FROM highlights
            WHERE book_number = ? AND chapter_number = ? AND word_number > 0
            ORDER BY verse_number, word_number
        """.trimIndent(),
        bindArgs = listOf(bookNumber.toString(), chapterNumber.toString()),
    )
    // If two rows share a key, the later row replaces the earlier one in the map.
    return buildMap {
        rows.forEach { row ->
            put(
                BibleWordKey(
                    chapterNumber = chapterNumber,
                    verseNumber = row.intAt(0),
                    wordNumber = row.intAt(1),
                ),
                BibleWordHighlight(colorIndex = row.intAt(2)),
            )
        }
    }
}

internal suspend fun SqliteDatabase.readRemarks(
    bookNumber: Int,
    chapterNumber: Int,
): Map<BibleWordKey, BibleVerseRemark> {
    if (!hasTable("remarks")) return emptyMap()

    val columns = tableColumns("remarks")
    // Older remarks tables may lack the date columns. Selecting NULL in their place keeps the date
    // columns at positions 3 and 4.
    val creationDateSql = if ("date_created" in columns) "date_created" else "NULL"
    val modifiedDateSql = if ("date_modified" in columns) "date_modified" else "NULL"
    val rows = query(
        sql = """
            SELECT verse_number, word_number, remark, $creationDateSql, $modifiedDateSql
            FROM remarks
            WHERE book_number = ? AND chapter_number = ?
            ORDER BY verse_number, word_number
        """.trimIndent(),
        bindArgs = listOf(bookNumber.toString(), chapterNumber.toString()),
    )
    return buildMap {
        rows.forEach { row ->
            put(
                BibleWordKey(
                    chapterNumber = chapterNumber,
                    verseNumber = row.intAt(0),
                    wordNumber = row.intAt(1),
                ),
                BibleVerseRemark(
                    remark = row.stringAt(2),
                    dateCreated = row.stringAt(3).ifEmpty { null },
                    dateModified = row.stringAt(4).ifEmpty { null },
                ),
            )
        }
    }
}

internal suspend fun SqliteDatabase.readRemarkList(bookNumbers: Set<Int>?): List<LocatedBibleRemark> {
    if (!hasTable("remarks")) return emptyList()

    val columns = tableColumns("remarks")
    val creationDateSql = if ("date_created" in columns) "date_created" else "NULL"
    val modifiedDateSql = if ("date_modified" in columns) "date_modified" else "NULL"
    // Book numbers of 0 or below are dropped. If the set is null or has no positive numbers, there
    // is no WHERE clause and remarks from every book are returned.
    val selectedBooks = bookNumbers
        ?.filter { it > 0 }
        ?.toSet()
        .orEmpty()

    return query(
        sql = """
            SELECT book_number, chapter_number, verse_number, word_number, remark,
                $creationDateSql, $modifiedDateSql
            FROM remarks
            ${if (selectedBooks.isEmpty()) "" else "WHERE book_number IN (${selectedBooks.joinToString(",")})"}
            ORDER BY book_number, chapter_number, verse_number, word_number
        """.trimIndent(),
    ).map { row ->
        LocatedBibleRemark(
            bookNumber = row.intAt(0),
            key = BibleWordKey(
                chapterNumber = row.intAt(1),
                verseNumber = row.intAt(2),
                wordNumber = row.intAt(3),
            ),
            remark = BibleVerseRemark(
                remark = row.stringAt(4),
                dateCreated = row.stringAt(5).ifEmpty { null },
                dateModified = row.stringAt(6).ifEmpty { null },
            ),
        )
    }
}

internal suspend fun WritableSqliteDatabase.ensureSchema() {
    if (!hasTable("highlights")) {
        execute("CREATE TABLE highlights (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC, word_number NUMERIC, color_index NUMERIC)")
        execute("CREATE INDEX highlights_index ON highlights (book_number, chapter_number, verse_number, word_number)")
    }
    if (!hasTable("remarks")) {
        execute("CREATE TABLE remarks (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC, word_number NUMERIC, remark TEXT, date_created TEXT, date_modified TEXT)")
        execute("CREATE INDEX remarks_index ON remarks (book_number, chapter_number, verse_number, word_number)")
    }
}

/**
 * Only missing columns are added, so repeated calls change nothing. The remarks table must already
 * exist, for example via ensureSchema().
 */
internal suspend fun WritableSqliteDatabase.ensureRemarkDateColumns() {
    val columns = tableColumns("remarks")
    if ("date_created" !in columns) {
        execute("ALTER TABLE remarks ADD date_created TEXT")
    }
    if ("date_modified" !in columns) {
        execute("ALTER TABLE remarks ADD date_modified TEXT")
    }
}

internal suspend fun WritableSqliteDatabase.deleteKeys(
    table: String,
    bookNumber: Int,
    keys: Set<BibleWordKey>,
) {
    // With no keys there is nothing to delete, so no statement is run.
    if (keys.isEmpty()) return
    // Rows are matched by their packed chapter/verse/word reading-order value.
    val packedValues = keys.joinToString(",") { it.readingOrderValue().toString() }
    // The SQL expression must give the same number as readingOrderValue(). For example, chapter 3,
    // verse 16, word 2 packs to 3016002.
    execute(
        sql = "DELETE FROM $table WHERE book_number = ? AND (chapter_number * 1000000 + verse_number * 1000 + word_number) IN ($packedValues)",
        bindArgs = listOf(bookNumber.toString()),
    )
}

/**
 * The name is compared case-insensitively, as SQLite treats table names.
 */
private suspend fun SqliteDatabase.hasTable(tableName: String): Boolean {
    return query(
        sql = "SELECT name FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
        bindArgs = listOf(tableName),
    ).isNotEmpty()
}

private suspend fun SqliteDatabase.tableColumns(tableName: String): Set<String> {
    // Column 1 of table_info is the column name. It is lowercased so the checks can use lowercase
    // names.
    return query("PRAGMA table_info($tableName)")
        .map { it.stringAt(1).lowercase() }
        .filter { it.isNotBlank() }
        .toSet()
}
