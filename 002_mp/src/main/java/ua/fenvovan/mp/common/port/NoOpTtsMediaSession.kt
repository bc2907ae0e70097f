/*
 * A TtsMediaSession whose overrides all return Unit at once, keeping no controller or playback
 * state.
 */
package ua.fenvovan.mp.common.port

/**
 * Shows no media-session controls.
 */
object NoOpTtsMediaSession : TtsMediaSession {
    override fun setController(controller: TtsMediaSessionController?) = Unit

    override fun updatePlayback(state: TtsMediaPlaybackState) = Unit

    override fun release() = Unit
}
