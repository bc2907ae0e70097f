package ua.fenvovan.mp.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Defers the READ-cache eviction of a module path until no watched participant
 * retains it. Armed paths are handled by a single pump: the matching
 * participants release their retain, [evictIfIdle] is attempted, and the
 * retains are restored afterwards. When the eviction is refused, the pump is
 * re-scheduled after [MODULE_READ_RETRY_DELAY_MS] and the path stays armed.
 */
class ModuleReadApplyQuiesce(
    private val evictIfIdle: suspend (sourceKey: String) -> Boolean,
    /**
     * Re-kicks the pending apply after a successful eviction; returns the
     * paths it applied.
     */
    private val tryApplyPending: suspend () -> Set<String>,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineContext,
) {
    /**
     * A participant that may currently retain a module READ path.
     * [retainedModulePath] is the path it retains, or null;
     * [isReadingSurfaceBusy] makes the pump back off while its surface is busy.
     */
    interface Participant {
        fun retainedModulePath(): String?
        val isReadingSurfaceBusy: Boolean
        suspend fun releaseRetainForModuleSwap()
        suspend fun restoreRetainAfterModuleSwap()
        fun refreshPromotedModuleText()
    }

    private val participants = LinkedHashMap<Any, Participant>()
    /**
     * Insertion order makes armed paths drain first-in, first-out.
     */
    private val armed = LinkedHashSet<String>()
    private var pumpJob: Job? = null
    private var settleWhilePumping = false

    /**
     * Register a participant that may retain a READ path under [key].
     * Deregister with [unwatch].
     */
    fun watch(
        key: Any,
        participant: Participant,
    ) {
        synchronized(this) { participants[key] = participant }
    }

    /** Deregister a participant registered with [watch]. */
    fun unwatch(key: Any) {
        synchronized(this) { participants.remove(key) }
    }

    /**
     * Arm a deferred READ eviction for [path] and schedule the pump.
     * Re-arming an already-armed path is a no-op.
     */
    fun arm(path: String) {
        synchronized(this) { armed.add(path) }
        schedulePump()
    }

    /**
     * A watched participant's surface has just settled. Starts the pump, or
     * flags a rerun when a pump is already in flight.
     */
    fun onParticipantSettled() {
        schedulePump(settledDuringPump = true)
    }

    private fun schedulePump(settledDuringPump: Boolean = false) {
        synchronized(this) {
            // The flag is set before the early return, so a settle that arrives mid-pump is not
            // lost. A pump that stopped on a busy surface gets rerun when that surface settles.
            if (settledDuringPump && pumpJob?.isActive == true) settleWhilePumping = true
            if (armed.isEmpty() || pumpJob?.isActive == true) return
            pumpJob =
                scope.launch(dispatcher) {
                    try {
                        pump()
                    } finally {
                        val again =
                            synchronized(this@ModuleReadApplyQuiesce) {
                                val rerun = settleWhilePumping && armed.isNotEmpty()
                                settleWhilePumping = false
                                // The job is still active inside its own finally. Clearing pumpJob
                                // first lets the following schedulePump launch a new pump instead
                                // of returning early.
                                pumpJob = null
                                rerun
                            }
                        if (again) schedulePump()
                    }
                }
        }
    }

    private suspend fun pump() {
        while (true) {
            val path = synchronized(this@ModuleReadApplyQuiesce) { armed.firstOrNull() } ?: return
            // The list is a snapshot taken under the lock, because the suspend callbacks below
            // cannot run inside synchronized.
            val matching = synchronized(this@ModuleReadApplyQuiesce) { participants.values.filter { it.retainedModulePath() == path } }
            // Backing off here schedules no retry. Only a later arm or onParticipantSettled
            // restarts the pump.
            if (matching.any { it.isReadingSurfaceBusy }) return
            // Track which retains were actually released so that a throwing
            // eviction still restores exactly those.
            val released = mutableListOf<Participant>()
            var evicted = false
            try {
                matching.forEach {
                    it.releaseRetainForModuleSwap()
                    released.add(it)
                }
                evicted = evictIfIdle(path)
                if (evicted) {
                    tryApplyPending()
                } else {
                    // Eviction was refused; re-attempt after a delay rather
                    // than stranding the armed path.
                    scope.launch(dispatcher) {
                        delay(MODULE_READ_RETRY_DELAY_MS)
                        // Going through schedulePump makes this a no-op when a pump is already
                        // running or nothing is armed.
                        schedulePump()
                    }
                }
            } finally {
                released.forEach { it.restoreRetainAfterModuleSwap() }
            }
            // A refused path stays first in armed, so returning here stops the loop from spinning
            // on it.
            if (!evicted) return
            // The path is disarmed only after the retains are restored. If tryApplyPending throws,
            // the path stays armed.
            synchronized(this@ModuleReadApplyQuiesce) { armed.remove(path) }
            matching.forEach { it.refreshPromotedModuleText() }
        }
    }

    /**
     * Releases the retains of the participants on [paths] for a write; null, with nothing
     * released, when one of them is busy. A throwing release restores the ones already released.
     */
    suspend fun releaseIdleParticipants(paths: List<String>): List<Participant>? {
        val matching = synchronized(this) { participants.values.filter { it.retainedModulePath() in paths } }
        if (matching.any { it.isReadingSurfaceBusy }) return null
        val released = mutableListOf<Participant>()
        try {
            matching.forEach {
                it.releaseRetainForModuleSwap()
                released.add(it)
            }
        } catch (cause: Throwable) {
            released.forEach { it.restoreRetainAfterModuleSwap() }
            throw cause
        }
        return released
    }

    /** Restores the released retains; after a committed write the participants reload the text. */
    suspend fun restoreParticipants(released: List<Participant>, replayWrites: Boolean) {
        released.forEach { it.restoreRetainAfterModuleSwap() }
        if (replayWrites) released.forEach { it.refreshPromotedModuleText() }
    }

    private companion object {
        /** Delay before re-attempting an eviction that [evictIfIdle] refused. */
        const val MODULE_READ_RETRY_DELAY_MS = 200L
    }
}
