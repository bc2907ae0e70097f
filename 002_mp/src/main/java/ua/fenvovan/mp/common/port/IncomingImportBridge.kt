package ua.fenvovan.mp.common.port

import kotlinx.coroutines.delay

/**
 * In-memory bridge that hands staged import sessions to the shared UI layer and tracks
 * how many stagings are in flight.
 */
object IncomingImportBridge {

    data class PendingImport(
        val sessionId: String,
        val stagedFiles: List<Pair<String, String>>
    )

    private val lock = Any()
    private var pending: PendingImport? = null
    private var listener: ((PendingImport) -> Unit)? = null
    private var stagingCount = 0

    /** Registers the listener; a non-null listener immediately receives any pending import. */
    fun setListener(onPending: ((PendingImport) -> Unit)?) {
        val delivered: PendingImport?
        synchronized(lock) {
            listener = onPending
            delivered = if (onPending != null) {
                val p = pending
                pending = null
                p
            } else null
        }
        // The listener runs outside the lock, so its work never blocks other callers.
        if (delivered != null && onPending != null) onPending.invoke(delivered)
    }

    /**
     * Delivers a staged import session to the listener, or keeps it pending (replacing any
     * previous one) when no listener is set.
     */
    fun offer(sessionId: String, stagedFiles: List<Pair<String, String>>) {
        // An empty batch is dropped and never replaces an existing pending import.
        if (stagedFiles.isEmpty()) return
        val payload = PendingImport(sessionId, stagedFiles)
        val deliver: ((PendingImport) -> Unit)?
        synchronized(lock) {
            deliver = listener
            // Only one import is held, so a later offer overwrites an undelivered earlier one.
            if (deliver == null) pending = payload
        }
        deliver?.invoke(payload)
    }

    fun peekPending(): PendingImport? = synchronized(lock) { pending }

    fun consumePending(): PendingImport? = synchronized(lock) {
        val p = pending
        pending = null
        p
    }

    fun beginStaging() { synchronized(lock) { stagingCount++ } }
    /**
     * The clamp stops unmatched ends from going negative: at 0, end then begin gives 1, still
     * staging.
     */
    fun endStaging() { synchronized(lock) { stagingCount = (stagingCount - 1).coerceAtLeast(0) } }
    val isStaging: Boolean get() = synchronized(lock) { stagingCount > 0 }

    /** Suspends until all in-flight stagings finish, polling every 50 ms. */
    suspend fun awaitStagingIdle() {
        while (isStaging) delay(50)
    }

    /**
     * Zeroing the count lets awaitStagingIdle return on its next poll.
     */
    fun clear() = synchronized(lock) { pending = null; listener = null; stagingCount = 0 }
}
