package ua.fenvovan.mp.domain.sync

/**
 * Holds sync apply back on a path while local work on it (an editor with unsaved changes, a
 * module read, a pending save) is in progress, and keeps two applies on one path apart.
 */
interface SyncApplyGate {
    /** Takes a hold on [path] at once, even while the path is being applied. */
    fun markSyncApplyHold(path: String, reasonId: String): SyncApplyHoldHandle

    /** Releases the hold; clearing an unknown or already-cleared handle does nothing. */
    fun clearSyncApplyHold(handle: SyncApplyHoldHandle)

    /** True when no hold and no running apply covers [path]. */
    fun canApply(path: String): Boolean

    /** The reasons of the holds that cover [path]; empty by default. */
    fun coveringHoldReasonIds(path: String): Set<String> = emptySet()

    /** Claims [path] for an apply; a true result must be paired with [endApplying]. */
    fun tryBeginApplying(path: String): Boolean

    fun endApplying(path: String)

    /** Suspends while an apply covers [path]. */
    suspend fun awaitNotApplying(path: String)

    /** Wires (or clears, with `null`) the "a path's holds just cleared" listener. */
    fun setBecameIdleListener(listener: (() -> Unit)?)

    /** Waits until no apply covers [path], then takes a hold on it. */
    suspend fun acquireSyncApplyHold(path: String, reasonId: String): SyncApplyHoldHandle

    /** Runs [block] while holding [path]; the hold is cleared when it ends. */
    suspend fun <T> withSyncApplyHold(path: String, reasonId: String, block: suspend () -> T): T {
        val handle = acquireSyncApplyHold(path, reasonId)
        try {
            return block()
        } finally {
            clearSyncApplyHold(handle)
        }
    }
}
