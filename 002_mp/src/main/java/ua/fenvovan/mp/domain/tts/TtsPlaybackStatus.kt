/*
 * Three playback phases; any value but IDLE marks a session active.
 */
package ua.fenvovan.mp.domain.tts

enum class TtsPlaybackStatus {
    IDLE,
    SPEAKING,
    PAUSED,
}
