package ua.fenvovan.mp.common.port

/**
 * Receives play / pause / stop / skip commands from the OS-level media session.
 */
interface TtsMediaSessionController {
    fun onPlay()
    fun onPause()
    fun onStop()
    /**
     * Skip commands default to no-ops; only play, pause and stop must be implemented.
     */
    fun onSkipToNext() {}
    fun onSkipToPrevious() {}
}
