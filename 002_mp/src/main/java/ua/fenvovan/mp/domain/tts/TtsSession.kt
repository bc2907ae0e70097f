package ua.fenvovan.mp.domain.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.NoOpTtsMediaSession
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SpeechSynthesizerListener
import ua.fenvovan.mp.common.port.TtsMediaPlaybackState
import ua.fenvovan.mp.common.port.TtsMediaSession
import ua.fenvovan.mp.common.port.TtsMediaSessionController
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.lexicon.PreparedSpeakText
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.domain.tts.lexicon.TtsTextPreparer

/**
 * The logical text-to-speech session: a `start()` carries an ordered units list;
 * the session speaks them one by one, tracking [TtsSessionState.index], advancing
 * on each finished utterance, and entering a paused standby at the end of the
 * queue.
 *
 * Callbacks from an utterance superseded by [stop], [pause], a newer [start] or a
 * skip are ignored, so no stale utterance bleeds on.
 */
class TtsSession(
    private val synthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
    private val mediaSession: TtsMediaSession = NoOpTtsMediaSession,
    dispatcherProvider: DispatcherProvider,
    private val textPreparer: TtsTextPreparer? = null,
    private val lexiconRepository: PronunciationLexiconRepository? = null,
) {
    /** Whether the synthesizer is able to speak. */
    val available: Boolean get() = synthesizer.available

    /** Live availability of the synthesizer. */
    val availability: StateFlow<Boolean> get() = synthesizer.availability

    /** The pronunciation-lexicon set name passed to the lexicon repository and the text preparer. */
    var lexiconSetName: String? = null

    /**
     * Makes sure the lexicon set for [languageTag] is loaded. No-op without a
     * lexicon repository.
     */
    suspend fun prepareLexicon(languageTag: String) {
        val repository = lexiconRepository ?: return
        repository.ensureLoaded(lexiconSetName, languageTag)
    }

    /** Language tag of the started request's voice, used when preparing unit text. */
    private var sessionLanguageTag: String = ""

    /** The pronunciation form passed to the text preparer; default Respelling. */
    var pronunciationForm: PronunciationForm = PronunciationForm.RESPELLING

    /**
     * Maps a unit's native verse pin to the pivot coordinate used for the lexicon
     * lookup. Identity by default.
     */
    var nativeVersePinToPivot: (PronunciationVersePin) -> PronunciationVersePin = { it }

    /** Invoked by [play] when no units are queued, so the owner can start a fresh queue. */
    var onPlayRequest: (() -> Unit)? = null

    /** The queue ran to its end (not on [pause], [stop] or an engine failure). */
    var onQueueFinished: (() -> Unit)? = null

    /** Media-session "next track". */
    var onSkipToNextRequest: (() -> Unit)? = null

    /** Media-session "previous track". */
    var onSkipToPreviousRequest: (() -> Unit)? = null

    /** Runs queue advances off the engine callback thread. */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(TtsSessionState())
    val state: StateFlow<TtsSessionState> = stateFlow.asStateFlow()

    /**
     * Index stays within 0..units.size; it equals units.size only on the way to standby.
     */
    private var units: List<SpeakUnit> = emptyList()
    private var index: Int = 0

    /** Bumped on every [start], [stop] and standby; an advance from an older generation is ignored. */
    private var generation: Int = 0

    /** A non-negative gap between adjacent units. */
    private var pauseBetweenUnitsMs: Int = 0

    /** The started request's pitch; units without their own pitch use it. */
    private var sessionPitch: Float = 1.0f

    /** The pitch currently applied to the synthesizer. */
    private var appliedPitch: Float = 1.0f

    private var advanceJob: Job? = null
    /**
     * Bumped only by skipUnitsWhile, which keeps the generation. Each listener captures the token
     * at speak time, so callbacks from an utterance cut short by a skip are dropped even though
     * their generation still matches.
     */
    private var utteranceToken: Int = 0
    /**
     * Consecutive engine-reported utterance errors since the last completion or
     * [start]. Reaching [MAX_CONSECUTIVE_ERRORS] stops speaking; fewer are treated
     * as transient and speech moves on.
     */
    private var consecutiveErrors: Int = 0

    init {
        // Route the media-session transport commands to this session; both pause
        // and stop only pause.
        mediaSession.setController(object : TtsMediaSessionController {
            override fun onPlay() = play()
            // Ignored unless speaking, so a pause in standby does not republish the standby.
            override fun onPause() { if (stateFlow.value.isSpeaking) pause() }
            override fun onStop() { if (stateFlow.value.isSpeaking) pause() }
            override fun onSkipToNext() { onSkipToNextRequest?.invoke() }
            override fun onSkipToPrevious() { onSkipToPreviousRequest?.invoke() }
        })
    }

    /** Start speaking [request]'s units; publishes state (title/subtitle included). Returns the new generation. */
    fun start(request: TtsStartRequest): Int {
        // Clear the engine queue and the pending advance so only the fresh request
        // drives the callbacks.
        synthesizer.stop()

        advanceJob?.cancel()
        generation += 1
        // Units are trimmed and blank ones dropped before indexing, so index and count refer to
        // the filtered list, not to request.units.
        units = request.units
            .map { it.copy(text = it.text.trim()) }
            .filter { it.text.isNotEmpty() }
        index = 0
        // A negative gap is treated as no gap.
        pauseBetweenUnitsMs = request.pauseBetweenUnitsMs.coerceAtLeast(0)
        sessionLanguageTag = request.voice.languageTag
        sessionPitch = request.pitch
        // Kept equal to the engine pitch set below so the first unit only re-applies pitch when
        // its own pitch differs.
        appliedPitch = request.pitch
        synthesizer.setRate(request.rate)
        synthesizer.setPitch(request.pitch)

        // The voice is applied on every start.
        synthesizer.applyVoiceSelection(request.voice)

        // An all-blank request shows the paused standby with the title rather than going idle, and
        // does not count as a finished queue.
        if (units.isEmpty()) {
            enterStandby(request.title, request.subtitle, queueFinished = false)
            return generation
        }
        // Each start begins a fresh error streak.
        consecutiveErrors = 0
        publish(TtsPlaybackStatus.SPEAKING, request.title, request.subtitle)
        speakCurrent()
        return generation
    }

    /**
     * Transport Play: speak the queued units from the current index, or ask the
     * owner for a fresh [start] via [onPlayRequest] when nothing is queued.
     * No-op while already speaking.
     */
    fun play() {
        when (stateFlow.value.playback) {
            TtsPlaybackStatus.SPEAKING -> Unit
            TtsPlaybackStatus.PAUSED,
            TtsPlaybackStatus.IDLE,
            -> {
                // Every standby empties the queue, so units exist here only if appendUnits ran
                // afterwards; speech then resumes from index 0 of those appended units.
                if (units.isNotEmpty()) {
                    consecutiveErrors = 0
                    publish(TtsPlaybackStatus.SPEAKING)
                    speakCurrent()
                } else {
                    onPlayRequest?.invoke()
                }
            }
        }
    }

    /**
     * Transport Pause: silence the engine and enter the paused standby, keeping
     * title/subtitle shown; the queue is cleared. No-op when inactive with nothing
     * queued.
     */
    fun pause() {
        if (!stateFlow.value.isActive && units.isEmpty()) return
        enterStandby(
            title = stateFlow.value.title,
            subtitle = stateFlow.value.subtitle,
            queueFinished = false,
        )
    }

    /** Enter [TtsPlaybackStatus.PAUSED] with no units, showing only title and subtitle. */
    fun standby(title: String, subtitle: String) {
        enterStandby(title, subtitle, queueFinished = false)
    }

    /** Stop speech and return to idle. */
    fun stop() {
        // Bumped first so an advance already past its cancellation point fails its generation
        // check.
        generation += 1
        advanceJob?.cancel()
        synthesizer.stop()
        units = emptyList()
        index = 0
        pauseBetweenUnitsMs = 0
        // The idle state keeps the current generation so observers can still compare it.
        clearToIdle()
    }

    /** Sets the synthesizer's speech rate. */
    fun applyRate(rate: Float) {
        synthesizer.setRate(rate)
    }

    /**
     * While speaking, skip the current unit and the following ones as long as they
     * match [skip]. When everything remaining is skipped, enter standby the way
     * natural completion does. No-op unless speaking or when the current unit
     * doesn't match.
     */
    fun skipUnitsWhile(skip: (SpeakUnit) -> Boolean) {
        if (stateFlow.value.playback != TtsPlaybackStatus.SPEAKING) return
        val current = units.getOrNull(index) ?: return
        if (!skip(current)) return
        advanceJob?.cancel()
        // A completion already in flight must not advance past the skipped units.
        utteranceToken += 1
        synthesizer.stop()
        // Index may end equal to units.size when every remaining unit matches.
        while (index < units.size && skip(units[index])) index += 1
        if (index >= units.size) {
            // Skipping through the last unit counts as natural completion, so onQueueFinished
            // fires.
            enterStandby(stateFlow.value.title, stateFlow.value.subtitle, queueFinished = true)
        } else {
            speakCurrent()
        }
    }

    /**
     * Append units to the queue. Units are trimmed and blank ones are skipped.
     */
    fun appendUnits(more: List<SpeakUnit>) {
        val cleaned = more.map { it.copy(text = it.text.trim()) }.filter { it.text.isNotEmpty() }
        if (cleaned.isEmpty()) return
        // Appended units also land while paused; the count is only published while active.
        units = units + cleaned
        // Keep the published queue length in step with what is actually waiting,
        // only while the session is active.
        if (stateFlow.value.isActive) {
            publish(stateFlow.value.playback)
        }
    }

    /** Stop, clear callbacks, release the media session and the engine. */
    fun release() {
        // Cleared before stop() so no owner callback runs during teardown, including a transport
        // Play that would otherwise reach onPlayRequest.
        onPlayRequest = null
        onQueueFinished = null
        onSkipToNextRequest = null
        onSkipToPreviousRequest = null
        stop()
        // Detached before release so transport commands no longer reach this session.
        mediaSession.setController(null)
        mediaSession.release()
        synthesizer.release()
    }

    private fun enterStandby(title: String, subtitle: String, queueFinished: Boolean) {
        advanceJob?.cancel()
        generation += 1
        synthesizer.stop()
        units = emptyList()
        index = 0
        pauseBetweenUnitsMs = 0
        publish(TtsPlaybackStatus.PAUSED, title, subtitle)
        if (queueFinished) {
            onQueueFinished?.invoke()
        }
    }

    private fun speakCurrent() {
        val unit = units.getOrNull(index)
        if (unit == null) {
            // Only a speaking session concludes the queue here.
            if (stateFlow.value.playback == TtsPlaybackStatus.SPEAKING) {
                enterStandby(
                    title = stateFlow.value.title,
                    subtitle = stateFlow.value.subtitle,
                    queueFinished = true,
                )
            }
            return
        }
        // The unit's own subtitle wins; a blank one keeps the current subtitle.
        val navLabel = unit.subtitle.ifBlank { stateFlow.value.subtitle }
        publish(TtsPlaybackStatus.SPEAKING, subtitle = navLabel)
        // Captured before speaking so the advance launched from this utterance's callback is tied
        // to this generation and is dropped once a start, stop or standby bumps it.
        val gen = generation
        val token = utteranceToken
        // Unique per generation and position, e.g. "tts-3-5" for generation 3, unit index 5.
        val utteranceId = "tts-$gen-$index"
        val prepared = prepareUnitText(unit)
        // Apply this unit's pitch only when it differs from the engine's current one.
        val unitPitch = unit.pitch ?: sessionPitch
        // A unit without its own pitch falls back to sessionPitch, so an override lasts for that
        // unit only.
        if (unitPitch != appliedPitch) {
            appliedPitch = unitPitch
            synthesizer.setPitch(unitPitch)
        }
        synthesizer.speak(
            text = prepared.text,
            utteranceId = utteranceId,
            listener = object : SpeechSynthesizerListener {
                override fun onStart(utteranceId: String) = Unit

                override fun onDone(utteranceId: String) {
                    // Ignore callbacks of a superseded utterance.
                    if (token != utteranceToken) return
                    // Advance off the engine callback thread.
                    advanceJob = scope.launch {
                        // Checked again on the main thread, where a skip bumps the token.
                        if (token != utteranceToken) return@launch
                        // Any completion ends an error streak, so only back-to-back failures count
                        // toward the limit.
                        consecutiveErrors = 0
                        onUtteranceFinished(gen)
                    }
                }

                override fun onError(utteranceId: String, message: String?) {
                    if (token != utteranceToken) return
                    consecutiveErrors += 1
                    advanceJob = scope.launch {
                        if (token != utteranceToken) return@launch
                        // The count is read when the coroutine runs, not when the error arrived.
                        // With MAX_CONSECUTIVE_ERRORS = 3, the first two errors in a row advance
                        // to the next unit and the third enters standby without firing
                        // onQueueFinished.
                        if (consecutiveErrors >= MAX_CONSECUTIVE_ERRORS) {
                            onSpeakingFailed(gen)
                        } else {
                            // A stray error with no following completion
                            // would otherwise stall the queue.
                            onUtteranceFinished(gen)
                        }
                    }
                }
            },
            phonemeSpans = prepared.phonemeSpans,
        )
    }

    /** Runs the unit's text through the text preparer, if there is one. */
    private fun prepareUnitText(unit: SpeakUnit): PreparedSpeakText {
        val preparer = textPreparer ?: return PreparedSpeakText(unit.text)
        // Seed the per-word occurrence counting with the earlier units of the same verse.
        val verseKey = unit.versePin?.verseOccurrenceKey()
        val seedWords = if (verseKey == null) emptyMap()
        else letterWordOccurrenceCountsBefore(index, verseKey)
        // The lexicon lookup uses the pivot coordinate of the unit's native verse pin.
        val nativePin = unit.versePin
        // The lookup coordinate is null when the unit has no verse pin.
        val rawPin = if (nativePin == null) null else nativeVersePinToPivot(nativePin)
        return preparer.prepare(
            unit.text,
            sessionLanguageTag,
            lexiconSetName,
            rawPin,
            pronunciationForm,
            synthesizer.supportsPhonemes,
            seedWords,
        )
    }

    /**
     * `word → occurrences` of the letter runs in every unit before [beforeIndex]
     * that carries the same verse-occurrence key.
     */
    private fun letterWordOccurrenceCountsBefore(beforeIndex: Int, verseKey: String): Map<String, Int> {
        // Words are case-sensitive and split on any non-letter, e.g. prior units "the earth" and
        // "The don't" give {the=1, earth=1, The=1, don=1, t=1}.
        val counts = LinkedHashMap<String, Int>()
        // Guards against a beforeIndex past the end of the queue.
        val end = beforeIndex.coerceAtMost(units.size)
        for (i in 0 until end) {
            val prior = units[i]
            if (prior.versePin?.verseOccurrenceKey() != verseKey) continue
            var cursor = 0
            val text = prior.text
            while (cursor < text.length) {
                if (!text[cursor].isLetter()) {
                    cursor += 1
                    continue
                }
                val start = cursor
                while (cursor < text.length && text[cursor].isLetter()) cursor += 1
                val word = text.substring(start, cursor)
                counts[word] = (counts[word] ?: 0) + 1
            }
        }
        return counts
    }

    internal fun onSpeakingFailed(gen: Int) {
        // Failures from a superseded generation or after a pause are ignored.
        if (gen != generation) return
        if (stateFlow.value.playback != TtsPlaybackStatus.SPEAKING) return
        consecutiveErrors = 0
        // An engine failure is not a finished queue.
        enterStandby(
            title = stateFlow.value.title,
            subtitle = stateFlow.value.subtitle,
            queueFinished = false,
        )
    }

    internal suspend fun onUtteranceFinished(gen: Int) {
        // A newer generation means the queue was replaced, paused or stopped.
        if (gen != generation) return
        // Only advance while speaking.
        if (stateFlow.value.playback != TtsPlaybackStatus.SPEAKING) return
        // Reaching units.size ends the queue as finished; otherwise the next unit is spoken after
        // the gap.
        index += 1
        if (index >= units.size) {
            enterStandby(
                title = stateFlow.value.title,
                subtitle = stateFlow.value.subtitle,
                queueFinished = true,
            )
            return
        }
        // Publish the next index, then wait the gap between units.
        publish(TtsPlaybackStatus.SPEAKING)
        if (pauseBetweenUnitsMs > 0) delay(pauseBetweenUnitsMs.toLong())
        // A pause or stop during the delay wins.
        if (gen != generation) return
        if (stateFlow.value.playback != TtsPlaybackStatus.SPEAKING) return
        speakCurrent()
    }

    private fun publish(
        playback: TtsPlaybackStatus,
        title: String = stateFlow.value.title,
        subtitle: String = stateFlow.value.subtitle,
    ) {
        // The key is empty when index is past the end, as in standby.
        val current = units.getOrNull(index)
        val next = TtsSessionState(
            playback = playback,
            title = title,
            subtitle = subtitle,
            currentUnitIndex = index,
            unitCount = units.size,
            currentUnitId = current?.id.orEmpty(),
            sessionGeneration = generation,
        )
        stateFlow.value = next
        mediaSession.updatePlayback(
            TtsMediaPlaybackState(
                isActive = next.isActive,
                isPlaying = next.isSpeaking,
                title = next.title,
                subtitle = next.subtitle,
            ),
        )
    }

    private fun clearToIdle() {
        stateFlow.value = TtsSessionState(sessionGeneration = generation)
        mediaSession.updatePlayback(TtsMediaPlaybackState.INACTIVE)
    }

    private companion object {
        /**
         * Errors in a row that end speaking; fewer are skipped over.
         */
        const val MAX_CONSECUTIVE_ERRORS = 3
    }
}
