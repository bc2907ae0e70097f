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
