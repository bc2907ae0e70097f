package ua.fenvovan.mp.data.module.download

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.delay
import ua.fenvovan.mp.data.sqlite.ModuleSqliteReadCache
import ua.fenvovan.mp.data.sync.ModuleReadApplyQuiesce
import ua.fenvovan.mp.domain.sync.SyncApplyGate

/**
 * Releases module SQLite files for a write, then hands them over.
 *
 * `evictIfIdle` (suspending) is asked to drop each module's cached readers when idle. Then every
 * module is reserved on the apply gate ([SyncApplyGate.tryBeginApplying]) and [block] runs while
 * the reservation is held. The gate closes even if [block] throws. If a module stays in use for
 * the whole backoff, skips [block] and returns false; a caller truncating the module must not run then.
 */
class GatedModuleFileReleaser(
    private val readCache: ModuleSqliteReadCache,
    private val applyGate: SyncApplyGate,
    /** Quiesces read-only users for a truncating write; null skips that. */
    private val quiesce: () -> ModuleReadApplyQuiesce?,
    private val reserveAttempts: Int = RESERVE_ATTEMPTS,
    private val reserveRetryDelayMillis: Long = RESERVE_RETRY_DELAY_MS,
) : ModuleFileReleaser {

    override suspend fun withReleased(paths: List<String>, block: suspend () -> Unit): Boolean {
        if (paths.isEmpty()) {
            // No files to release, so block runs without touching the gate.
            block()
            return true
        }
        val activeQuiesce = quiesce()
        val releasedParticipants = if (activeQuiesce == null) {
            emptyList()
        } else {
            // Null means the participants could not be released; nothing is reserved yet, so block
            // is skipped.
            activeQuiesce.releaseIdleParticipants(paths) ?: return false
        }
        val acquired = try {
            reserve(paths)
        } catch (cause: Throwable) {
            // A throw here, such as cancellation during the backoff delay, restores participants
            // without replaying writes.
            activeQuiesce?.restoreParticipants(releasedParticipants, replayWrites = false)
            throw cause
        }
        if (acquired == null) {
            activeQuiesce?.restoreParticipants(releasedParticipants, replayWrites = false)
            return false
        }
        var writeCommitted = false
        try {
            try {
                block()
                writeCommitted = true
            } finally {
                // Reservations end before participants are restored, and end even when block
                // throws.
                acquired.forEach(applyGate::endApplying)
            }
        } catch (cause: Throwable) {
            activeQuiesce?.restoreParticipants(releasedParticipants, replayWrites = writeCommitted)
            throw cause
        }
        activeQuiesce?.restoreParticipants(releasedParticipants, replayWrites = writeCommitted)
        return true
    }

    /** Reserves every module, retrying; null if some stayed in use all backoff. */
    private suspend fun reserve(paths: List<String>): List<String>? {
        repeat(reserveAttempts) { attempt ->
            paths.forEach { path -> readCache.evictIfIdle(path) }
            val acquired = mutableListOf<String>()
            for (path in paths) {
                // Stops at the first busy module; the partial set is ended below.
                if (!applyGate.tryBeginApplying(path)) break
                acquired.add(path)
            }
            if (acquired.size == paths.size) return acquired
            // Roll back this attempt's partial set before backing off.
            acquired.forEach(applyGate::endApplying)
            // No delay after the final attempt; the defaults give at most 19 waits of 50 ms, about
            // 950 ms.
            if (attempt < reserveAttempts - 1) {
                delay(reserveRetryDelayMillis)
            }
        }
        return null
    }

    private companion object {
        const val RESERVE_ATTEMPTS = 20
        const val RESERVE_RETRY_DELAY_MS = 50L
    }
}
