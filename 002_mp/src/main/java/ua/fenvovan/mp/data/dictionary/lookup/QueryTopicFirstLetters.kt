/*
 * Returns the sorted, distinct first letters of topic names in the requested dictionaries. It
 * resolves the abbreviations to ids, collects each non-empty topic's first character in SQL, then
 * upper-cases and de-duplicates them in Kotlin.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Lists the distinct upper-cased first letters of the topics in the given dictionaries, sorted.
 */
internal suspend fun DictionaryLookupRepositorySqlite.queryTopicFirstLetters(
    db: SqliteDatabase,
    dictionaryAbbreviations: List<String>,
): List<String> {
    val ids = resolveDictionaryIds(db, dictionaryAbbreviations)
    // If no abbreviation resolves to an id, the result is empty and no query runs.
    if (ids.isEmpty()) return emptyList()
    val list = ids.keys.joinToString(",")
    val rows = db.query(
        """
                SELECT DISTINCT substr(t.topic, 1, 1)
                FROM lookup_topics t
                WHERE t.dictionary_id IN ($list)
                  AND length(t.topic) > 0
                """.trimIndent(),
    )
    // SQL DISTINCT is case-sensitive, so "a" and "A" both come back; upper-casing them here and
    // calling distinct() again collapses them to one "A".
    return rows.mapNotNull { row -> row.stringAt(0).firstOrNull()?.uppercaseChar()?.toString() }
        .distinct()
        .sorted()
}
