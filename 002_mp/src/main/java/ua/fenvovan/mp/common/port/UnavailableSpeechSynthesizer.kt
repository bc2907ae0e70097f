/*
 * No-op SpeechSynthesizer that reports unavailable and ignores settings and playback controls,
 * while speak fails at once through the listener.
 */
package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.lexicon.PhonemeSpan

object UnavailableSpeechSynthesizer : SpeechSynthesizer {
    override val available: Boolean = false

    override fun setRate(rate: Float) = Unit

    override fun setPitch(pitch: Float) = Unit

    override fun applyVoiceSelection(selection: TtsVoiceSelection) = Unit

    override fun speak(
        text: String,
        utteranceId: String,
        listener: SpeechSynthesizerListener?,
        phonemeSpans: List<PhonemeSpan>,
    ) {
        // Reporting an error lets a caller waiting on this utterance move on, and a null listener
        // gets nothing.
        listener?.onError(utteranceId, "Speech synthesizer unavailable")
    }

    override fun stop() = Unit

    override fun pause() = Unit

    override fun resume() = Unit

    override fun release() = Unit
}
