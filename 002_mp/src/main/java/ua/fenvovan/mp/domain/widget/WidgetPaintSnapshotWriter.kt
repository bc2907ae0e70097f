package ua.fenvovan.mp.domain.widget

/**
 * Persists the resolved widget snapshot.
 */
interface WidgetPaintSnapshotWriter {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun write(snapshot: WidgetSnapshot)
}
