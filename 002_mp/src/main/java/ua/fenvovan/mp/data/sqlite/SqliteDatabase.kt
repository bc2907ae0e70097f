package ua.fenvovan.mp.data.sqlite

fun sqliteDatabaseRelatedPaths(path: String): List<String> {
    return listOf(path, "$path-wal", "$path-shm", "$path-journal")
}

/**
 * drop(1) removes the main file, leaving the -wal, -shm and -journal paths.
 */
fun sqliteDatabaseAncillaryPaths(path: String): List<String> {
    return sqliteDatabaseRelatedPaths(path).drop(1)
}

/**
 * An open SQLite database. Bind values are given in placeholder order; a column that is NULL
 * reads as "" in [SqliteRow].
 */
interface SqliteDatabase {
    suspend fun query(sql: String, bindArgs: List<Any?> = emptyList()): List<SqliteRow>

    /**
     * Reads rows one at a time; the block returns false to stop early.
     */
    suspend fun forEachRow(
        sql: String,
        bindArgs: List<Any?> = emptyList(),
        block: suspend (SqliteRow) -> Boolean,
    )

    /**
     * The first column of the first row, or null when the query gives no row.
     */
    suspend fun getStringOrNull(sql: String, vararg bindArgs: Any?): String? =
        query(sql, bindArgs.toList()).firstOrNull()?.stringAt(0)

    /**
     * True when the table exists and has every listed column (names compared ignoring case).
     */
    suspend fun hasTableWithColumns(tableName: String, columns: List<String>): Boolean {
        val existing = query("SELECT name FROM pragma_table_info(?)", listOf(tableName))
            .map { row -> row.stringAt(0).lowercase() }
            .toSet()
        return existing.isNotEmpty() && columns.all { column -> column.lowercase() in existing }
    }

    fun close()
}
