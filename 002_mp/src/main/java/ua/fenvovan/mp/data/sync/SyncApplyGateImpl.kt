package ua.fenvovan.mp.data.sync

import kotlinx.coroutines.CompletableDeferred
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.domain.sync.SyncApplyHoldHandle
import ua.fenvovan.mp.domain.sync.SyncDataCatalog

/**
 * Default, multi-holder [SyncApplyGate] implementation.
 *
 * Combines behind one object:
 *  - nested/multi-key sync-apply HOLDS (a path is not-applicable while ≥1 hold
 *    covers it — exact match OR ancestor-directory key);
 *  - a PER-PATH mutual-exclusion applying lock with suspending waiters;
 *  - an IDLE signal fired when a path's last hold is cleared.
 *
 * The instance's monitor guards ALL state.
 */
class SyncApplyGateImpl : SyncApplyGate {

    /** path → (handleId → reason). A hold on a directory path also covers its whole
     * subtree. */
    private val holds = mutableMapOf<String, MutableMap<Long, String>>()

    /**
     * Paths currently being applied; each entry also blocks its ancestors and descendants (see
     * isApplyingCovering).
     */
    private val applying = mutableSetOf<String>()

    /** Suspendable waiters for the PER-PATH mutual-exclusion applying lock only.
     * Resumed when that path is no longer covered by any applying entry. */
    private val applyWaiters = mutableMapOf<String, MutableList<CompletableDeferred<Unit>>>()

    /**
     * Handle ids start at 1 and are only incremented under the monitor, so they are unique per
     * instance.
     */
    private var nextId = 1L

    /** Invoked outside the monitor when the last hold on a path is cleared. */
    private var becameIdleListener: (() -> Unit)? = null

    /** Wires (or clears, with `null`) the "a path's holds just cleared" listener. */
    override fun setBecameIdleListener(listener: (() -> Unit)?) {
        synchronized(this) { becameIdleListener = listener }
    }

    /**
     * Takes the hold immediately even while the path is being applied; acquireSyncApplyHold waits
     * for that instead.
     */
    override fun markSyncApplyHold(path: String, reasonId: String): SyncApplyHoldHandle {
        val normalized = SyncDataCatalog.normalizePath(path)
        val id = synchronized(this) {
            val newId = nextId++
            holds.getOrPut(normalized) { mutableMapOf() }[newId] = reasonId
            newId
        }
        return SyncApplyHoldHandle(normalized, id)
    }

    override fun clearSyncApplyHold(handle: SyncApplyHoldHandle) {
        val becameIdle = synchronized(this) {
            // An unknown or already-cleared handle yields false, so clearing twice fires no idle
            // signal.
            val bucket = holds[handle.path] ?: return@synchronized false
            bucket.remove(handle.id)
            // Dropping empty buckets keeps later covering checks from scanning dead keys.
            if (bucket.isEmpty()) holds.remove(handle.path)
            // This path just became idle.
            bucket.isEmpty()
        }
        // The listener runs after the monitor is released.
        if (becameIdle) {
            becameIdleListener?.invoke()
        }
    }

    override fun canApply(path: String): Boolean = synchronized(this) {
        val normalized = SyncDataCatalog.normalizePath(path)
        !isHoldCovering(normalized) && !isApplyingCovering(normalized)
    }

    override fun coveringHoldReasonIds(path: String): Set<String> = synchronized(this) {
        val normalized = SyncDataCatalog.normalizePath(path)
        val reasons = mutableSetOf<String>()
        // Exact-match holds at this level.
        holds[normalized]?.let { reasons.addAll(it.values) }
        // Ancestor-directory holds covering this descendant.
        for ((heldPath, bucket) in holds) {
            // The trailing slash keeps "a/bc" from counting as inside a hold on "a/b".
            if (bucket.isNotEmpty() && normalized.startsWith("$heldPath/")) {
                reasons.addAll(bucket.values)
            }
        }
        reasons
    }

    /**
     * Check and insert happen under one monitor, so two callers can never both begin on
     * overlapping paths. A true result must be paired with endApplying on the same path.
     */
    override fun tryBeginApplying(path: String): Boolean = synchronized(this) {
        val normalized = SyncDataCatalog.normalizePath(path)
        if (isHoldCovering(normalized) || isApplyingCovering(normalized)) {
            false
        } else {
            applying.add(normalized)
            true
        }
    }

    override fun endApplying(path: String) {
        val normalized = SyncDataCatalog.normalizePath(path)
        val toResume = synchronized(this) {
            applying.remove(normalized)
            // Any waiter whose path is no longer covered is collected here, not only waiters on
            // this exact path.
            drainWaitersNoLongerCovered()
        }
        // Complete the waiters outside the monitor.
        toResume.forEach { it.complete(Unit) }
    }

    /**
     * Loops because another tryBeginApplying may claim an overlapping path between the waiter
     * being completed and this coroutine resuming.
     */
    override suspend fun awaitNotApplying(path: String) {
        val normalized = SyncDataCatalog.normalizePath(path)
        while (true) {
            val waiter: CompletableDeferred<Unit> = synchronized(this) {
                if (!isApplyingCovering(normalized)) return
                val deferred = CompletableDeferred<Unit>()
                applyWaiters.getOrPut(normalized) { mutableListOf() }.add(deferred)
                deferred
            }
            waiter.await()
        }
    }

    override suspend fun acquireSyncApplyHold(path: String, reasonId: String): SyncApplyHoldHandle {
        val normalized = SyncDataCatalog.normalizePath(path)
        // In ONE synchronized block take a hold only when nothing is applying-covered,
        // otherwise register a waiter; after each wake re-check, since another apply may
        // still cover the path.
        while (true) {
            // Only applying blocks a new hold; existing holds do not, so several holders can nest
            // on one path.
            val outcome = synchronized(this) {
                if (!isApplyingCovering(normalized)) {
                    val newId = nextId++
                    holds.getOrPut(normalized) { mutableMapOf() }[newId] = reasonId
                    AcquireOutcome.Acquired(SyncApplyHoldHandle(normalized, newId))
                } else {
                    val deferred = CompletableDeferred<Unit>()
                    applyWaiters.getOrPut(normalized) { mutableListOf() }.add(deferred)
                    AcquireOutcome.Waiting(deferred)
                }
            }
            when (outcome) {
                is AcquireOutcome.Acquired -> return outcome.handle
                is AcquireOutcome.Waiting -> outcome.deferred.await()
            }
        }
    }

    private fun isHoldCovering(normalized: String): Boolean {
        // Exact-match hold on this path.
        if (!holds[normalized].isNullOrEmpty()) return true
        // Ancestor-directory hold whose subtree contains this path.
        return holds.any { (heldPath, reasons) ->
            reasons.isNotEmpty() && normalized.startsWith("$heldPath/")
        }
    }

    private fun isApplyingCovering(normalized: String): Boolean {
        // Exact match, OR an applying entry that is an ancestor-directory PREFIX of this
        // path, OR an applying entry that is itself a DESCENDANT of this path (so a
        // directory-wide mutual-exclusion claim excludes any in-flight child apply).
        if (applying.contains(normalized)) return true
        // Checked in both directions: applying "a" excludes "a/b", and applying "a/b" excludes
        // "a".
        return applying.any { applyingPath ->
            normalized.startsWith("$applyingPath/") || applyingPath.startsWith("$normalized/")
        }
    }

    /**
     * Must be called under the monitor; returns waiters to complete after it is released.
     */
    private fun drainWaitersNoLongerCovered(): List<CompletableDeferred<Unit>> {
        if (applyWaiters.isEmpty()) return emptyList()
        val toResume = mutableListOf<CompletableDeferred<Unit>>()
        val keysToDrop = mutableListOf<String>()
        // Keys are collected first because removing from applyWaiters while iterating it would
        // throw ConcurrentModificationException.
        for ((waitPath, _) in applyWaiters) {
            if (!isApplyingCovering(waitPath)) {
                keysToDrop.add(waitPath)
            }
        }
        keysToDrop.forEach { drainKey ->
            val list = applyWaiters[drainKey]
            if (list != null) {
                toResume.addAll(list)
            }
            applyWaiters.remove(drainKey)
        }
        return toResume
    }

    /**
     * The outcome of one [acquireSyncApplyHold] atomic attempt: either the hold was
     * acquired, or we suspend on a waiter.
     */
    private sealed class AcquireOutcome {
        class Acquired(val handle: SyncApplyHoldHandle) : AcquireOutcome()
        class Waiting(val deferred: CompletableDeferred<Unit>) : AcquireOutcome()
    }
}
