package ua.fenvovan.mp.domain.tts

/**
 * Pure state machine for voice-call interruptions during TTS reading.
 */
class TtsPlaybackInterruptionTracker {
    enum class Action {
        NONE,
        PAUSE,
        RESUME,
    }

    /**
     * Armed when a pause came from a call. onInterruptionEnded consumes it, so one arming yields
     * at most one RESUME.
     */
    private var resumeAfterInterruption = false
    /**
     * Focus loss paused playback without a call signal. Only a later onInterruptionBegan upgrades
     * this to an armed resume.
     */
    private var pausedByFocusAwaitingCall = false

    fun onUserPlay() {
        clear()
    }

    fun onUserPause() {
        clear()
    }

    fun onUserStop() {
        clear()
    }

    fun onSessionInactive() {
        clear()
    }

    /** Call began: pause if playing and arm resume. */
    fun onInterruptionBegan(sessionActive: Boolean, isPlaying: Boolean): Action {
        if (!sessionActive) return Action.NONE
        return if (isPlaying) {
            resumeAfterInterruption = true
            pausedByFocusAwaitingCall = false
            Action.PAUSE
        } else {
            // Already paused by a focus loss that was waiting for a call signal.
            // Keep resume armed so the end of the interruption can resume playback.
            if (pausedByFocusAwaitingCall) {
                resumeAfterInterruption = true
                pausedByFocusAwaitingCall = false
            }
            Action.NONE
        }
    }

    /** Call ended — resume if we were interrupted and output is free. */
    fun onInterruptionEnded(shouldResume: Boolean): Action {
        // A resume needs both the armed flag and the caller's shouldResume. The flag is cleared
        // even when NONE is returned.
        pausedByFocusAwaitingCall = false
        val shouldRun = resumeAfterInterruption && shouldResume
        resumeAfterInterruption = false
        return if (shouldRun) Action.RESUME else Action.NONE
    }

    /**
     * Focus lost while reading.
     * When [audioModeSuggestsCall] is true, schedule an automatic resume after the call ends.
     */
    fun onAudioFocusLost(
        sessionActive: Boolean,
        isPlaying: Boolean,
        audioModeSuggestsCall: Boolean,
    ): Action {
        if (!sessionActive || !isPlaying) return Action.NONE
        if (audioModeSuggestsCall) {
            resumeAfterInterruption = true
            pausedByFocusAwaitingCall = false
        } else {
            pausedByFocusAwaitingCall = true
        }
        return Action.PAUSE
    }

    /** Focus returned — clear transient call flag; resume is gated by [onInterruptionEnded]. */
    fun onAudioFocusGained() {
        // An armed resume survives focus regain, so it still fires when the call ends.
        if (!resumeAfterInterruption) {
            pausedByFocusAwaitingCall = false
        }
    }

    /**
     * Any user action or session end drops a pending resume.
     */
    private fun clear() {
        resumeAfterInterruption = false
        pausedByFocusAwaitingCall = false
    }
}
