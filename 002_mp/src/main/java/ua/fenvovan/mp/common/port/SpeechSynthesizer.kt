/*
 * Describes a text-to-speech port where callers set rate, pitch and voice, pass text with an
 * utterance id to speak, and get progress through an optional listener. The capability flags
 * default to false, so callers can check them before using phonemes or engine and voice selection.
 */
package ua.fenvovan.mp.common.port

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ua.fenvovan.mp.domain.tts.TtsEngineInfo
import ua.fenvovan.mp.domain.tts.TtsVoiceInfo
import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.lexicon.PhonemeSpan

interface SpeechSynthesizer {
    val available: Boolean
    /**
     * This default wraps the value of available at the time of each read in a new flow, so it
     * never emits later changes.
     */
    val availability: StateFlow<Boolean> get() = MutableStateFlow(available).asStateFlow()
    val supportsPhonemes: Boolean get() = false
    val supportsEngineSelection: Boolean get() = false
    val supportsVoiceSelection: Boolean get() = false

    fun setRate(rate: Float)
    fun setPitch(pitch: Float)
    fun applyVoiceSelection(selection: TtsVoiceSelection)
    fun listEngines(): List<TtsEngineInfo> = emptyList()
    fun listVoices(engineId: String = "", languageTagHint: String = ""): List<TtsVoiceInfo> = emptyList()
    suspend fun listVoicesForEngine(engineId: String = "", languageTagHint: String = ""): List<TtsVoiceInfo> =
        listVoices(engineId, languageTagHint)
    fun speak(text: String, utteranceId: String, listener: SpeechSynthesizerListener?, phonemeSpans: List<PhonemeSpan> = emptyList())
    fun stop()
    fun pause()
    fun resume()
    fun release()
}
