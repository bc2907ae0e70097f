/*
 * Keeps one read-only SQLite database open per path, shared by reference count, and pairs each one
 * with a sync-apply hold taken before opening and cleared after closing. Callers either run a
 * block through use, which acquires, serializes access per session and releases, or pin a session
 * with retain and a matching release. A session whose count reaches zero stays open until
 * evictIfIdle, awaitEvictForWritableAccess or releaseAll closes it.
 */
package ua.fenvovan.mp.data.sqlite

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle

class ModuleSqliteReadCache(
    private val databaseProvider: SqliteDatabaseProvider,
    private val syncApplyGate: SyncApplyGate
) {

    private companion object {
        const val WRITABLE_EVICT_MAX_ATTEMPTS = 10
        const val WRITABLE_EVICT_RETRY_DELAY_MS = 50L
    }

    private val mutex = Mutex()
    private val sessions: MutableMap<String, Session> = linkedMapOf()

    /**
     * Returns null without running block when the database cannot be opened; blocks on the same
     * path run one at a time under that session's useMutex.
     */
    suspend fun <T> use(path: String, block: suspend (SqliteDatabase) -> T): T? {
        val session = acquire(path) ?: return null
        return try {
            session.useMutex.withLock { block(session.database) }
        } finally {
            release(path)
        }
    }

    /**
     * Each true result needs one matching release, or the session can never be evicted.
     */
    suspend fun retain(path: String): Boolean = acquire(path) != null

    suspend fun release(path: String) {
        mutex.withLock {
            val session = sessions[path] ?: return
            // coerceAtLeast keeps an extra release from driving the count below zero.
            session.refCount = (session.refCount - 1).coerceAtLeast(0)
        }
    }

    suspend fun evictIfIdle(path: String): Boolean {
        val toClose = mutex.withLock {
            val session = sessions[path] ?: return true
            if (session.refCount > 0) return false
            sessions.remove(path)
            session
        }
        // Close failures are swallowed so the hold is still cleared.
        runCatching { toClose.database.close() }
        syncApplyGate.clearSyncApplyHold(toClose.hold)
        return true
    }

    suspend fun awaitEvictForWritableAccess(
        path: String,
        maxAttempts: Int = WRITABLE_EVICT_MAX_ATTEMPTS,
        delayMillis: Long = WRITABLE_EVICT_RETRY_DELAY_MS
    ): Boolean {
        // With the defaults this checks up to eleven times: ten looped tries with nine 50 ms waits
        // between them, then one last check.
        repeat(maxAttempts) { attempt ->
            if (evictIfIdle(path)) return true
            if (attempt < maxAttempts - 1) {
                delay(delayMillis)
            }
        }
        return evictIfIdle(path)
    }

    suspend fun releaseAll() {
        val closing = mutex.withLock {
            val all = sessions.values.toList()
            sessions.clear()
            all
        }
        closing.forEach { session ->
            runCatching { session.database.close() }
            syncApplyGate.clearSyncApplyHold(session.hold)
        }
    }

    private suspend fun acquire(path: String): Session? {
        mutex.withLock {
            sessions[path]?.let { existing ->
                existing.refCount++
                return existing
            }
        }

        // Opening runs outside the mutex, so other callers are not blocked meanwhile; the hold is
        // cleared on every branch that does not keep the database.
        val hold = syncApplyGate.acquireSyncApplyHold(path, "module_read")
        val database = databaseProvider.openReadOnlyDatabase(path)
        if (database == null) {
            syncApplyGate.clearSyncApplyHold(hold)
            return null
        }
        return mutex.withLock {
            // Another caller may have opened the same path meanwhile; keep its session and drop ours.
            sessions[path]?.let { existing ->
                existing.refCount++
                runCatching { database.close() }
                syncApplyGate.clearSyncApplyHold(hold)
                return existing
            }
            Session(
                database = database,
                hold = hold,
                refCount = 1
            ).also { sessions[path] = it }
        }
    }

    /**
     * refCount is only changed while the cache mutex is held.
     */
    private class Session(
        val database: SqliteDatabase,
        val hold: SyncApplyHoldHandle,
        var refCount: Int,
        val useMutex: Mutex = Mutex()
    )
}
