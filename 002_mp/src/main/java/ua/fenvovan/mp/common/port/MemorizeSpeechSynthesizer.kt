package ua.fenvovan.mp.common.port

/**
 * Speaks single words during memorize review.
 */
interface MemorizeSpeechSynthesizer {
    val available: Boolean

    fun speak(text: String, language: String)

    fun stop()

    fun release()
}
