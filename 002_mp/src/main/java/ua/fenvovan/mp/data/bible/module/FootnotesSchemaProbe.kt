/*
 * Remembers schema answers per table name for one module database: the first lookup for a name
 * queries the database, and later lookups for it reuse the stored result.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

/**
 * Caches table existence and column lookups for a module database.
 */
internal class FootnotesSchemaProbe(
    private val database: SqliteDatabase,
) {
    private val tables = mutableMapOf<String, Boolean>()
    private val columnsByTable = mutableMapOf<String, Set<String>>()

    /**
     * A false answer is cached too, so a table created after its first check still reads as
     * absent.
     */
    suspend fun hasTable(tableName: String): Boolean =
        tables.getOrPut(tableName) { database.hasTable(tableName) }

    suspend fun columns(tableName: String): Set<String> =
        columnsByTable.getOrPut(tableName) { database.tableColumns(tableName) }
}
