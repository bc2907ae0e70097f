package ua.fenvovan.mp.common.port

/**
 * Bridges the app's TTS playback state to the OS media-session surface.
 */
interface TtsMediaSession {
    /**
     * Accepts null, so a controller can be detached.
     */
    fun setController(controller: TtsMediaSessionController?)
    fun updatePlayback(state: TtsMediaPlaybackState)
    fun release()
}
