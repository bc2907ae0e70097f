/*
 * Playback snapshot for TtsMediaSession.updatePlayback, where INACTIVE is the idle value with both
 * flags false and empty texts.
 */
package ua.fenvovan.mp.common.port

data class TtsMediaPlaybackState(
    val isActive: Boolean,
    val isPlaying: Boolean,
    val title: String,
    val subtitle: String,
) {
    companion object {
        val INACTIVE = TtsMediaPlaybackState(
            isActive = false,
            isPlaying = false,
            title = "",
            subtitle = "",
        )
    }
}
