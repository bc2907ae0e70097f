/*
 * Builds a MorphologyModuleData from a SQLite dictionary module by reading indication rows, an
 * optional indication-to-topic table and optional name/value info pairs. load checks for each
 * table before querying it, so a database without the indications table, or with only blank
 * indications, yields MorphologyModuleData.EMPTY. Two private extension helpers probe the schema
 * so that files lacking a language column still load.
 */
package ua.fenvovan.mp.data.dictionary

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.domain.dictionary.MorphologyIndication
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData

object MorphologyModuleDataSqliteLoader {
    private const val TABLE_MORPHOLOGY_INDICATIONS = "morphology_indications"
    private const val TABLE_MORPHOLOGY_TOPICS = "morphology_topics"

    private const val TABLE_INFO = "info"

    suspend fun load(database: SqliteDatabase): MorphologyModuleData {
        if (!database.tableExists(TABLE_MORPHOLOGY_INDICATIONS)) {
            return MorphologyModuleData.EMPTY
        }

        // The language column is optional; when it is absent the query selects only three columns
        // and languageCode stays null, so index 3 is never read.
        val hasLanguage = database.columnExists(TABLE_MORPHOLOGY_INDICATIONS, "language")
        val indicationSql = if (hasLanguage) {
            """
            SELECT indication, applicable_to, meaning, language
            FROM $TABLE_MORPHOLOGY_INDICATIONS
            """.trimIndent()
        } else {
            """
            SELECT indication, applicable_to, meaning
            FROM $TABLE_MORPHOLOGY_INDICATIONS
            """.trimIndent()
        }

        val indications = database.query(indicationSql)
            .mapNotNull { row ->
                val indication = row.stringAt(0).trim()
                // Rows whose trimmed indication is blank are dropped; a blank applicable_to or
                // language becomes null, while meaning is kept exactly as stored.
                if (indication.isEmpty()) return@mapNotNull null

                MorphologyIndication(
                    indication = indication,
                    applicableTo = row.stringAt(1).trim().ifEmpty { null },
                    languageCode = if (hasLanguage) row.stringAt(3).trim().ifEmpty { null } else null,
                    meaning = row.stringAt(2)
                )
            }

        // Returning here skips the topic and info queries entirely.
        if (indications.isEmpty()) return MorphologyModuleData.EMPTY

        val topics = if (database.tableExists(TABLE_MORPHOLOGY_TOPICS)) {
            database.query(
                """
                SELECT indication, topic
                FROM $TABLE_MORPHOLOGY_TOPICS
                """.trimIndent()
            ).mapNotNull { row ->
                val indication = row.stringAt(0).trim()
                val topic = row.stringAt(1).trim()
                // Because of toMap, if an indication appears in several rows, the last topic read
                // wins.
                if (indication.isEmpty() || topic.isEmpty()) null else indication to topic
            }.toMap()
        } else {
            emptyMap()
        }

        val infoValues = if (database.tableExists(TABLE_INFO)) {
            // Duplicate names likewise keep the last value read.
            database.query("SELECT name, value FROM $TABLE_INFO")
                .associate { row -> row.stringAt(0) to row.stringAt(1) }
        } else {
            emptyMap()
        }

        return MorphologyModuleData(
            indications = indications,
            topicsByIndication = topics,
            topicReferencesByLanguage = MorphologyModuleData.topicReferencesFromInfoValues(infoValues)
        )
    }

    private suspend fun SqliteDatabase.tableExists(tableName: String): Boolean = query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
        listOf(tableName)
    ).isNotEmpty()

    private suspend fun SqliteDatabase.columnExists(tableName: String, columnName: String): Boolean = query(
        "PRAGMA table_info($tableName)"
    ).any { row ->
        row.stringAt(1).equals(columnName, ignoreCase = true)
    }
}
