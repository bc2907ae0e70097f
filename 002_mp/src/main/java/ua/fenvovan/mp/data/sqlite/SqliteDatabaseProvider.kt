/*
 * Lists, opens and deletes SQLite database files; only read-only opening has no default
 * implementation.
 */
package ua.fenvovan.mp.data.sqlite

interface SqliteDatabaseProvider {
    suspend fun listDatabaseFilePaths(directory: String): List<String> = emptyList()

    suspend fun openReadOnlyDatabase(path: String): SqliteDatabase?

    suspend fun openWritableDatabase(path: String): WritableSqliteDatabase? = null

    suspend fun deleteDatabaseFiles(path: String) = Unit
}
