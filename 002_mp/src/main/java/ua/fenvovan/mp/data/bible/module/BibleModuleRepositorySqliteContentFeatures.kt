/*
 * Derives content features for a module from a sample of its verse texts and the language value in
 * its info table, if one exists.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.bible.content.BibleModuleContentFeatures

internal suspend fun loadContentFeaturesFromDatabase(database: SqliteDatabase): BibleModuleContentFeatures {
    // A database without a verses table gets default features.
    if (!database.hasTable("verses")) {
        return BibleModuleContentFeatures()
    }
    // Language stays null when there is no info table or no language row.
    val language = if (database.hasTable("info")) {
        database.query("SELECT value FROM info WHERE name = ?", listOf("language"))
            .firstOrNull()?.stringAt(0)
    } else null
    // At most 50 non-empty texts are read, in book, chapter and verse order.
    val verseTexts = database.query(
        """
        SELECT text
        FROM verses
        WHERE text IS NOT NULL AND text <> ''
        ORDER BY book_number, chapter, verse
        LIMIT 50
        """.trimIndent()
    ).map { row -> row.stringAt(0) }
    return verseTexts.contentFeatures(language)
}
