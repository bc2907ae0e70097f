package ua.fenvovan.mp.data.sync

/**
 * Every path is ignored; no file or metadata is touched.
 */
internal suspend fun SyncRepositoryImpl.onChangedPath(path: String) {
    // Intentionally does nothing.
}
