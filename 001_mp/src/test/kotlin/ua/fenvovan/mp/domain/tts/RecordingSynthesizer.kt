package ua.fenvovan.mp.domain.tts

import kotlinx.coroutines.Dispatchers
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SpeechSynthesizerListener
import ua.fenvovan.mp.domain.tts.lexicon.PhonemeSpan

/** An engine that finishes each utterance at once and keeps what it was asked to say. */
internal class RecordingSynthesizer : SpeechSynthesizer {
    val spoken = mutableListOf<String>()
    val pitches = mutableListOf<Float>()
    override val available = true
    override fun setRate(rate: Float) = Unit
    override fun setPitch(pitch: Float) {
        pitches += pitch
    }
    override fun applyVoiceSelection(selection: TtsVoiceSelection) = Unit
    override fun speak(text: String, utteranceId: String, listener: SpeechSynthesizerListener?, phonemeSpans: List<PhonemeSpan>) {
        spoken += text
        listener?.onDone(utteranceId)
    }
    override fun stop() = Unit
    override fun pause() = Unit
    override fun resume() = Unit
    override fun release() = Unit
}

/** Runs the session's advances in place, so a test sees the whole queue spoken on return. */
internal object DirectDispatchers : DispatcherProvider {
    override val main = Dispatchers.Unconfined
    override val default = Dispatchers.Unconfined
    override val io = Dispatchers.Unconfined
    override val sync = Dispatchers.Unconfined
}
