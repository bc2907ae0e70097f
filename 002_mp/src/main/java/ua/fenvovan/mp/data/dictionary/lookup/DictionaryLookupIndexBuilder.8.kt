/*
 * Keeps the dictionaries catalog table in step with each dictionary's lookup data through
 * parameterized SQL on a database handle passed in by the caller. Numbers are bound as strings and
 * booleans as "1" or "0". Reverting a dictionary flags it for reindexing and then clears its
 * lookup rows, and a sqlite_master query reports whether the lookup views exist.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

class DictionaryLookupIndexBuilder {

    // Inserts the catalog row, or updates it when a row with the same id already exists.
    private suspend fun upsertCatalogRow(db: WritableSqliteDatabase, row: DictionaryLookupCatalogRow) {
        // Only whether this query returns any row decides between the UPDATE and INSERT branches
        // below.
        val existing = db.query("SELECT id FROM dictionaries WHERE id = ?", listOf(row.id.toString()))
        if (existing.isNotEmpty()) {
            // Values must follow the placeholder order, so id comes last here for the WHERE
            // clause, while the INSERT binds it first.
            db.execute(
                """
                UPDATE dictionaries SET
                    name = ?, type = ?, language = ?, matching_type = ?,
                    dictionary_rows = ?, words_rows = ?, last_modified = ?,
                    is_changed = ?, is_indexed_successfully = ?
                WHERE id = ?
                """.trimIndent(),
                listOf(
                    row.name,
                    row.type.infoValue,
                    row.language,
                    row.matchingType.lookupCode.toString(),
                    row.dictionaryRows.toString(),
                    row.wordsRows.toString(),
                    row.lastModified.toString(),
                    if (row.isChanged) "1" else "0",
                    if (row.indexedSuccessfully) "1" else "0",
                    row.id.toString(),
                ),
            )
            // Without this return the code would fall through to the INSERT and add a second row
            // with an id that already exists.
            return
        }

        db.execute(
            """
            INSERT INTO dictionaries (
                id, name, type, language, matching_type, dictionary_rows, words_rows,
                last_modified, is_changed, is_indexed_successfully
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            listOf(
                row.id.toString(),
                row.name,
                row.type.infoValue,
                row.language,
                row.matchingType.lookupCode.toString(),
                row.dictionaryRows.toString(),
                row.wordsRows.toString(),
                row.lastModified.toString(),
                if (row.isChanged) "1" else "0",
                if (row.indexedSuccessfully) "1" else "0",
            ),
        )
    }

    // Marks the dictionary as needing reindexing and drops its partially written lookup rows.
    private suspend fun revertInProgressDictionary(db: WritableSqliteDatabase, dictionaryId: Int) {
        // The flags are set before the lookup rows are deleted, so if the deletion throws, the row
        // already reads as changed and not indexed.
        db.execute(
            "UPDATE dictionaries SET is_changed = 1, is_indexed_successfully = 0 WHERE id = ?",
            listOf(dictionaryId.toString()),
        )
        deleteDictionaryLookupRows(db, dictionaryId)
    }

    /**
     * Only the view named topics_by_word1 is checked, and the result is true just when
     * sqlite_master lists a view with exactly that name.
     */
    private suspend fun hasLookupViews(db: SqliteDatabase): Boolean {
        return db.query(
            "SELECT name FROM sqlite_master WHERE type = 'view' AND name = 'topics_by_word1'",
        ).isNotEmpty()
    }
}
