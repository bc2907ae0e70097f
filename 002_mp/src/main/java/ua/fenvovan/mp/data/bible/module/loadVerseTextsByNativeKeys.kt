/*
 * Fetches texts for native verse keys with one IN query per book and chapter, and returns an empty
 * map when the verses table is absent; keys with no stored verse are left out of the result.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey

internal suspend fun loadVerseTextsByNativeKeys(
    database: SqliteDatabase,
    unique: List<NativeVerseKey>,
): Map<NativeVerseKey, String> {
    if (!database.hasTable("verses")) return emptyMap()

    val result = linkedMapOf<NativeVerseKey, String>()
    // One query per book/chapter pair
    unique
        .groupBy { Pair(it.bookNumber, it.chapterNumber) }
        .forEach { (bookChapter, chapterVerseKeys) ->
            val bookNumber = bookChapter.first
            val chapterNumber = bookChapter.second
            // Drops repeated verse numbers so each bind argument appears once; for example, verses
            // 3, 1, 3 become 1, 3 with two placeholders.
            val verseNumbers = chapterVerseKeys
                .map(NativeVerseKey::verseNumber)
                .distinct()
                .sorted()

            val placeholders = verseNumbers.joinToString(",") { "?" }
            val sql = """
                        SELECT verse, text
                        FROM verses
                        WHERE book_number = ? AND chapter = ? AND verse IN ($placeholders)
                    """.trimIndent()

            // Bind arguments follow the placeholders' order in the SQL: book, then chapter, then
            // each verse number.
            database.query(
                sql = sql,
                bindArgs = listOf(bookNumber.toString(), chapterNumber.toString()) +
                    verseNumbers.map(Int::toString),
            ).forEach { row ->
                result[
                    NativeVerseKey(
                        bookNumber = bookNumber,
                        chapterNumber = chapterNumber,
                        verseNumber = row.intAt(0),
                    ),
                ] = row.stringAt(1)
            }
        }

    return result
}
