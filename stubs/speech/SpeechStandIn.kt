package ua.fenvovan.mp.common.port

// Stand-in for the speech engine and the microphone, which these machines lack (stubs/, compiled
// into the desktop program by 001_mp's build). It speaks nothing: each utterance is printed as one
// line on standard output and finishes after a pause that grows with its length, so the program's
// own TTS code (queue, rate, pause, resume, stop, pronunciation lexicon) runs. The microphone
// "hears" the next line of a text file. The desktop graph uses it only when the system property
// `fenvovan.speech` is `stand-in`; `fenvovan.speech.heard` names the file of heard lines.

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.lexicon.PhonemeSpan

/** Reads the setting; null ports leave the unavailable defaults in place. */
internal object DesktopSpeechStandIn {
    private val enabled: Boolean get() = System.getProperty("fenvovan.speech") == "stand-in"

    fun speechSynthesizer(): SpeechSynthesizer? = if (enabled) StandInSpeechSynthesizer() else null

    fun memorizeSpeechSynthesizer(): MemorizeSpeechSynthesizer? =
        if (enabled) StandInMemorizeSpeechSynthesizer() else null

    /** The stand-in microphone may be used without asking. */
    fun microphonePermission(): MicrophonePermission? = if (enabled) GrantedMicrophonePermission else null

    fun memorizeSpeechRecognizer(): MemorizeSpeechRecognizer? =
        if (enabled) StandInMemorizeSpeechRecognizer(System.getProperty("fenvovan.speech.heard")?.let(::File)) else null
}

/** Prints each utterance and reports it done after 300 ms plus 30 ms per character, divided by the rate. */
internal class StandInSpeechSynthesizer : SpeechSynthesizer {
    override val available: Boolean = true
    override val supportsPhonemes: Boolean = true

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var rate = 1.0f
    private var pitch = 1.0f
    private var voice = TtsVoiceSelection()

    // The utterance being "spoken": its finishing job and the time it still needs.
    private var current: Job? = null
    private var currentId: String? = null
    private var currentListener: SpeechSynthesizerListener? = null
    private var remainingMs = 0L
    private var resumedAt = 0L

    override fun setRate(rate: Float) {
        this.rate = rate
    }

    override fun setPitch(pitch: Float) {
        this.pitch = pitch
    }

    override fun applyVoiceSelection(selection: TtsVoiceSelection) {
        voice = selection
    }

    @Synchronized
    override fun speak(text: String, utteranceId: String, listener: SpeechSynthesizerListener?, phonemeSpans: List<PhonemeSpan>) {
        cancelCurrent()
        println(
            "speech stand-in: speak id=$utteranceId rate=${"%.2f".format(rate)} pitch=${"%.2f".format(pitch)} " +
                "voice=${voice.languageTag}/${voice.engineId}/${voice.voiceId} text=\"${withPhonemes(text, phonemeSpans)}\"",
        )
        currentId = utteranceId
        currentListener = listener
        remainingMs = ((300L + 30L * text.length) / rate.coerceAtLeast(0.05f)).toLong()
        listener?.onStart(utteranceId)
        finishLater()
    }

    @Synchronized
    override fun stop() {
        if (currentId != null) println("speech stand-in: stop id=$currentId")
        cancelCurrent()
    }

    @Synchronized
    override fun pause() {
        val job = current ?: return
        job.cancel()
        current = null
        remainingMs = (remainingMs - (System.currentTimeMillis() - resumedAt)).coerceAtLeast(0L)
        println("speech stand-in: pause id=$currentId")
    }

    @Synchronized
    override fun resume() {
        if (current != null || currentId == null) return
        println("speech stand-in: resume id=$currentId")
        finishLater()
    }

    override fun release() {
        stop()
    }

    private fun finishLater() {
        val id = currentId ?: return
        val listener = currentListener
        val waitMs = remainingMs
        resumedAt = System.currentTimeMillis()
        current = scope.launch {
            delay(waitMs)
            synchronized(this@StandInSpeechSynthesizer) {
                if (currentId != id) return@launch
                current = null
                currentId = null
                currentListener = null
            }
            listener?.onDone(id)
        }
    }

    private fun cancelCurrent() {
        current?.cancel()
        current = null
        currentId = null
        currentListener = null
    }

    /** The text with each phoneme span's word replaced by its IPA between slashes. */
    private fun withPhonemes(text: String, spans: List<PhonemeSpan>): String {
        val out = StringBuilder()
        var cursor = 0
        for (span in spans.sortedBy { it.start }) {
            if (span.start < cursor || span.end > text.length || span.end < span.start) continue
            out.append(text, cursor, span.start).append('/').append(span.ipa).append('/')
            cursor = span.end
        }
        return out.append(text, cursor, text.length).toString()
    }
}

/** Prints each word memorize asks to be said. */
internal class StandInMemorizeSpeechSynthesizer : MemorizeSpeechSynthesizer {
    override val available: Boolean = true

    override fun speak(text: String, language: String) {
        println("speech stand-in: memorize says \"$text\" ($language)")
    }

    override fun stop() = Unit

    override fun release() = Unit
}

/**
 * On each startListening: Ready, then the words of the next line of [heardFile] as the final
 * result. Without a file only Ready comes.
 */
internal class StandInMemorizeSpeechRecognizer(private val heardFile: File?) : MemorizeSpeechRecognizer {
    override val available: Boolean = true

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val eventFlow = MutableSharedFlow<MemorizeSpeechRecognizerEvent>(extraBufferCapacity = 16)
    override val events: Flow<MemorizeSpeechRecognizerEvent> = eventFlow.asSharedFlow()

    private var nextLine = 0
    private var listening: Job? = null

    override fun prepare(language: String) {
        println("speech stand-in: microphone prepared for $language")
    }

    @Synchronized
    override fun startListening() {
        listening?.cancel()
        listening = scope.launch {
            // Gives the caller time to collect the events, as a microphone takes time to open.
            delay(300)
            eventFlow.emit(MemorizeSpeechRecognizerEvent.Ready)
            delay(700)
            val line = synchronized(this@StandInMemorizeSpeechRecognizer) {
                heardFile?.takeIf { it.isFile }?.readLines()?.getOrNull(nextLine)?.also { nextLine += 1 }
            } ?: return@launch
            val words = line.split(Regex("\\s+")).filter { it.isNotBlank() }
            println("speech stand-in: heard $words")
            eventFlow.emit(MemorizeSpeechRecognizerEvent.FinalResult(words))
        }
    }

    @Synchronized
    override fun stopListening() {
        listening?.cancel()
        listening = null
    }

    override fun release() {
        stopListening()
    }
}
