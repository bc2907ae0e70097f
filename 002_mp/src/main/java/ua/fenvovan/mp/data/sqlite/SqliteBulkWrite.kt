package ua.fenvovan.mp.data.sqlite

// Pragmas that report a result row are run as queries.
private suspend fun WritableSqliteDatabase.executePragmaQuery(statement: String) {
    query(statement)
}

private suspend fun WritableSqliteDatabase.executePragmaSetting(statement: String) {
    execute(statement)
}

/**
 * Synchronous OFF speeds up bulk writes but gives up durability until restoreAfterBulkWrite runs.
 */
suspend fun WritableSqliteDatabase.configureForBulkWrite() {
    executePragmaQuery("PRAGMA journal_mode = WAL")
    executePragmaSetting("PRAGMA synchronous = OFF")
    executePragmaSetting("PRAGMA temp_store = MEMORY")
    // A negative cache size is given in KiB.
    executePragmaSetting("PRAGMA cache_size = -64000")
}

suspend fun WritableSqliteDatabase.restoreAfterBulkWrite() {
    // The WAL is checkpointed and truncated before leaving WAL mode.
    executePragmaQuery("PRAGMA wal_checkpoint(TRUNCATE)")
    executePragmaQuery("PRAGMA journal_mode = DELETE")
    executePragmaSetting("PRAGMA synchronous = NORMAL")
}
