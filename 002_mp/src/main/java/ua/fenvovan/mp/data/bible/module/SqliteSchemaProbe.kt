/*
 * Memoises schema lookups per table name, so the database is asked at most once per table for
 * existence and once for columns; negative answers are cached too.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

internal class SqliteSchemaProbe(
    private val database: SqliteDatabase,
) {
    private val tables = LinkedHashMap<String, Boolean>()
    private val columnsByTable = LinkedHashMap<String, Set<String>>()

    suspend fun hasTable(tableName: String): Boolean {
        return tables.getOrPut(tableName) {
            database.hasTable(tableName)
        }
    }

    suspend fun columns(tableName: String): Set<String> {
        return columnsByTable.getOrPut(tableName) {
            database.tableColumns(tableName)
        }
    }
}
