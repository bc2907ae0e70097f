package ua.fenvovan.mp.data.sync

/**
 * Any key set, including an empty one, leaves repository state unchanged.
 */
internal suspend fun SyncRepositoryImpl.onSecondKeySet(keys: Set<String>) {
    // Intentionally does nothing.
}
