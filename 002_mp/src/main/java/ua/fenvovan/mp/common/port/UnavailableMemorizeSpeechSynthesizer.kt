/*
 * No-op synthesizer that reports unavailable and ignores speak, stop and release.
 */
package ua.fenvovan.mp.common.port

object UnavailableMemorizeSpeechSynthesizer : MemorizeSpeechSynthesizer {
    override val available: Boolean = false

    override fun speak(text: String, language: String) = Unit

    override fun stop() = Unit

    override fun release() = Unit
}
