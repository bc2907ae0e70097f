package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/** Tracks whether a balloon's content is ready to be revealed; provided via [LocalBalloonContentReadiness]. */
class BalloonContentReadiness {
    private var pendingCount by mutableIntStateOf(0)
    private var timedOut by mutableStateOf(false)

    /** True when content present at open was no longer pending after the initial layout pass. */
    private var laidOutSincePendingCleared by mutableStateOf(false)

    /** True after the balloon content column completes its first measure pass. */
    var bodyMeasured by mutableStateOf(false)

    val hasPendingContent: Boolean get() = pendingCount > 0

    val isShown: Boolean
        get() = bodyMeasured &&
            (
                (pendingCount == 0 && laidOutSincePendingCleared) ||
                    timedOut
                )

    /** Invoked at the pending-timeout deadline; reveals the body if still not [isShown]. */
    fun onPendingTimeout() {
        timedOut = true
    }

    fun onContentPending() {
        laidOutSincePendingCleared = false
    }

    fun onNoPendingContent() {
        // After this, a stale timeout no longer reveals the body; the pending count and layout
        // flag decide alone.
        timedOut = false
    }

    fun onLaidOutWithoutPendingContent() {
        laidOutSincePendingCleared = true
    }

    private fun addPending() {
        pendingCount++
    }

    private fun removePending() {
        // Clamped so an unbalanced removal cannot go negative, which would fail the pendingCount
        // == 0 check until the timeout.
        pendingCount = (pendingCount - 1).coerceAtLeast(0)
    }

    companion object {
        /**
         * How long a balloon body waits for measure/layout-bound inner content to publish a size
         * before it is revealed anyway, so that an always-pending consumer cannot keep the card
         * invisible indefinitely.
         */
        const val PENDING_TIMEOUT_MILLIS = 1_500L

        /**
         * Marks the current readiness as having measure/layout-bound pending inner content while
         * [pending] stays true; no-op outside a balloon shell. Use when pending is a structural fact
         * (e.g. section count known vs unknown), not transient loading — otherwise the card stays
         * hidden for the full [PENDING_TIMEOUT_MILLIS].
         */
        @Composable
        fun ReportPending(pending: Boolean) {
            val readiness = LocalBalloonContentReadiness.current ?: return
            // Keyed on pending, so a change disposes the old effect before the new one adds.
            DisposableEffect(readiness, pending) {
                if (pending) readiness.addPending()
                // Uses the captured pending that decided addPending, so each add gets exactly one
                // remove.
                onDispose { if (pending) readiness.removePending() }
            }
        }
    }
}

/**
 * Non-null inside a balloon float that provides a readiness instance; inner consumers gate their
 * reveal on it via [BalloonContentReadiness.ReportPending]. Null everywhere else.
 */
val LocalBalloonContentReadiness = staticCompositionLocalOf<BalloonContentReadiness?> { null }
