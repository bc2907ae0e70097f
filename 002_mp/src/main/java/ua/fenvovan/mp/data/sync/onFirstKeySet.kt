package ua.fenvovan.mp.data.sync

/**
 * Any key set, including an empty one, leaves repository state unchanged.
 */
internal suspend fun SyncRepositoryImpl.onFirstKeySet(keys: Set<String>) {
    // Intentionally does nothing.
}
