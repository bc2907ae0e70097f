/*
 * Provider whose read-only open always returns null.
 */
package ua.fenvovan.mp.data.sqlite

object UnavailableSqliteDatabaseProvider : SqliteDatabaseProvider {
    override suspend fun openReadOnlyDatabase(path: String): SqliteDatabase? = null
}
