package ua.fenvovan.mp.data.sqlite

/**
 * A database opened for writing; bind values are the same as for [SqliteDatabase.query].
 */
interface WritableSqliteDatabase : SqliteDatabase {
    suspend fun execute(sql: String, bindArgs: List<Any?> = emptyList())

    /**
     * Runs one statement once per row of bind values.
     */
    suspend fun executeMany(sql: String, rows: List<List<Any?>>)

    /**
     * Commits when the block returns and rolls back when it throws.
     */
    suspend fun <T> transaction(block: suspend () -> T): T
}
