package ua.fenvovan.mp.domain.tts

/**
 * The defaults describe an idle, empty session: no units, index 0, generation 0.
 */
data class TtsSessionState(
    val playback: TtsPlaybackStatus = TtsPlaybackStatus.IDLE,
    val title: String = "",
    val subtitle: String = "",
    /** 0-based index of the unit currently spoken (or paused on). */
    val currentUnitIndex: Int = 0,
    /** Total units in the queue. */
    val unitCount: Int = 0,
    /** Stable anchor id of the current unit. */
    val currentUnitId: String = "",
    /** Session generation counter. */
    val sessionGeneration: Int = 0,
) {
    /**
     * True while PAUSED too, not only while speaking.
     */
    val isActive get() = playback != TtsPlaybackStatus.IDLE
    val isSpeaking get() = playback == TtsPlaybackStatus.SPEAKING
}
