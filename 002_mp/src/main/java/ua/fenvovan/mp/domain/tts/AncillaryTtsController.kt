/*
 * Reads one HTML document aloud on a shared TtsSession as a sequence of speakable units, and can
 * pause and later resume at the unit last spoken. toggle and restartFromBeginning both lead to
 * start, which caches the units split from the document's plain text, wires the session callbacks
 * and launches a coroutine that resolves a voice, prepares the lexicon and starts the session. One
 * observer coroutine collects session state to keep the speaking and highlight flows and the
 * resume index up to date. Ownership, tracked by ownsSession and ownedGeneration, is released when
 * another generation starts speaking or the session goes inactive. startingOwnSession stops the
 * observer from releasing ownership while this controller's own start is still in flight.
 */
package ua.fenvovan.mp.domain.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent

class AncillaryTtsController(
    private val ttsSession: TtsSession,
    private val scope: CoroutineScope,
) {
    /**
     * Stored normalized; start copies it into a local snapshot, so changes made after a start take
     * effect only on the next start.
     */
    private var preferences: TtsProfileContent = TtsProfileContent.DEFAULT
    /**
     * True from start until stop, queue completion or a release by the observer; the callbacks and
     * the observer do nothing while it is false.
     */
    private var ownsSession: Boolean = false
    /**
     * Session generation this controller regards as its own; the observer compares each state's
     * generation against it to detect another speaker.
     */
    private var ownedGeneration: Int = 0
    private var startingOwnSession: Boolean = false

    private var observeJob: Job? = null
    private var startJob: Job? = null

    /**
     * Units cached for lastDocumentHtml; keeping them is what lets start resume instead of
     * re-splitting the document.
     */
    private var units: List<SpeakableUnit> = emptyList()
    /**
     * Position in units where the next start begins speaking; the observer advances it as units
     * are reported.
     */
    private var resumeUnitIndex: Int = 0

    private var lastTitle: String = ""
    private var lastSubtitle: String = ""
    private var lastDocumentHtml: String = ""
    /**
     * Kept so that onPlayRequest can call start again without the caller.
     */
    private var resolveVoice: (suspend () -> TtsVoiceSelection)? = null

    private val highlightFlow = MutableStateFlow<IntRange?>(null)
    val highlightPlainTextRange: StateFlow<IntRange?> = highlightFlow.asStateFlow()

    private val speakingFlow = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = speakingFlow.asStateFlow()

    val available: Boolean get() = ttsSession.available

    val availability: StateFlow<Boolean> get() = ttsSession.availability

    /**
     * Lexicon settings reach the session at once, while rate and pitch are applied only when start
     * runs.
     */
    fun syncPreferences(preferences: TtsProfileContent) {
        this.preferences = preferences.normalized()
        ttsSession.lexiconSetName = this.preferences.lexiconSetName
        ttsSession.pronunciationForm = this.preferences.pronunciationForm
    }

    fun toggle(
        documentHtml: String,
        title: String,
        subtitle: String = "",
        resolveVoice: suspend () -> TtsVoiceSelection,
    ) {
        if (!available) {
            return
        }
        // Pauses only while owning and speaking; in any other case start is called, and it resumes
        // when the document is the same.
        if (ownsSession && speakingFlow.value) {
            softStop()
            return
        }
        start(documentHtml, title, subtitle, resolveVoice)
    }

    fun restartFromBeginning(
        documentHtml: String,
        title: String,
        subtitle: String = "",
        resolveVoice: suspend () -> TtsVoiceSelection,
    ) {
        if (!available) {
            return
        }
        resumeUnitIndex = 0
        lastSpokenUnitId = ""
        // With the same document the cached units are kept, and start resumes from index 0; a
        // different document clears the cache so start splits it again.
        if (documentHtml != lastDocumentHtml) {
            units = emptyList()
            lastDocumentHtml = ""
        }
        start(documentHtml, title, subtitle, resolveVoice)
    }

    fun softStop() {
        startJob?.cancel()
        startJob = null
        startingOwnSession = false
        // Captured before pausing, so the resume index points at the unit last reported as spoken.
        captureResumeFromCurrentUnit()
        if (ownsSession) {
            // Callbacks are re-wired so that a play request from the session restarts through
            // start and resumes from the captured unit.
            wireCallbacks()
            ttsSession.pause()
            // Records the generation after the pause so the observer does not treat the paused
            // session as another speaker.
            ownedGeneration = ttsSession.state.value.sessionGeneration
        }
        speakingFlow.value = false
        highlightFlow.value = null
    }

    fun stop() {
        startJob?.cancel()
        startJob = null
        if (ownsSession) {
            ownsSession = false
            // Callbacks are detached before the session stops, so they no longer route into this
            // controller.
            clearOwnedCallbacks()
            ttsSession.stop()
        }
        resetResumeState()
        speakingFlow.value = false
    }

    fun onDocumentInvalidated() {
        // Stops only when there is some playback or cached state; otherwise the call does nothing.
        if (ownsSession || speakingFlow.value || highlightFlow.value != null || units.isNotEmpty()) {
            stop()
        }
    }

    fun clear() {
        stop()
        observeJob?.cancel()
        observeJob = null
    }

    private fun start(
        documentHtml: String,
        title: String,
        subtitle: String,
        resolveVoice: suspend () -> TtsVoiceSelection,
    ) {
        // Resume case: with 5 cached units and resumeUnitIndex 3, drop below leaves units 3 and 4
        // to speak.
        val wasResume = documentHtml == lastDocumentHtml && units.isNotEmpty()
        if (!wasResume) {
            val text = documentHtml.htmlToReadablePlainText(true).trim()
            val nextUnits = SpeakableUnitSplitter.split(text)
            if (nextUnits.isEmpty()) {
                return
            }
            units = nextUnits
            resumeUnitIndex = 0
            lastSpokenUnitId = ""
        }
        // An index past the end wraps back to the first unit.
        if (resumeUnitIndex >= units.size) {
            resumeUnitIndex = 0
        }
        val unitsToSpeak = units.drop(resumeUnitIndex)
        if (unitsToSpeak.isEmpty()) {
            return
        }

        ensureObservation()
        ownsSession = true
        lastTitle = title
        lastSubtitle = subtitle
        lastDocumentHtml = documentHtml
        this.resolveVoice = resolveVoice
        // Highlights the first unit right away, before the voice has been resolved.
        highlightFlow.value = unitsToSpeak.first().plainTextRange
        wireCallbacks()
        val prefs = preferences
        startingOwnSession = true
        startJob?.cancel()
        // Any earlier start still pending is cancelled above, so only one start coroutine runs at
        // a time.
        startJob = scope.launch {
            val voice = resolveVoice()
            // stop may have cleared ownership while resolveVoice was suspended; in that case
            // nothing is started.
            if (!ownsSession) {
                startingOwnSession = false
                return@launch
            }
            try {
                ttsSession.lexiconSetName = prefs.lexiconSetName
                ttsSession.pronunciationForm = prefs.pronunciationForm
                ttsSession.prepareLexicon(voice.languageTag)
            } catch (error: Throwable) {
                startingOwnSession = false
                throw error
            }
            try {
                ownedGeneration = ttsSession.start(
                    TtsStartRequest(
                        units = unitsToSpeak.map { it.toSpeakUnit(subtitle) },
                        title = title,
                        subtitle = subtitle,
                        rate = prefs.rate,
                        pitch = prefs.ancillaryPitch,
                        pauseBetweenUnitsMs = prefs.pauseBetweenUnitsMs,
                        voice = voice,
                    ),
                )
            } catch (error: Throwable) {
                startingOwnSession = false
                throw error
            }
            startingOwnSession = false
            speakingFlow.value = ttsSession.state.value.isSpeaking
        }
    }

    private fun wireCallbacks() {
        // Restarts from the cached document; because lastDocumentHtml and the units are still set,
        // this resumes at resumeUnitIndex.
        ttsSession.onPlayRequest = {
            if (ownsSession) {
                val html = lastDocumentHtml
                val resolver = resolveVoice
                if (html.isNotBlank() && resolver != null) {
                    start(html, lastTitle, lastSubtitle, resolver)
                }
            }
        }
        // Reaching the end resets the position and calls stop, which also clears the cache so the
        // next toggle starts over.
        ttsSession.onQueueFinished = {
            if (ownsSession) {
                resumeUnitIndex = 0
                lastSpokenUnitId = ""
                stop()
            }
        }
        // Skip requests are unset whenever this controller wires the session.
        ttsSession.onSkipToNextRequest = null
        ttsSession.onSkipToPreviousRequest = null
    }

    private fun clearOwnedCallbacks() {
        ttsSession.onPlayRequest = null
        ttsSession.onQueueFinished = null
    }

    private fun captureResumeFromCurrentUnit() {
        // Uses the index parsed from the last spoken unit id, or else the current index, clamped
        // into range: with 4 units a parsed 7 becomes 3.
        val index = SpeakableUnitSplitter.parseUnitIndex(lastSpokenUnitId)
            ?: resumeUnitIndex
        if (units.isEmpty()) {
            resumeUnitIndex = 0
            return
        }
        resumeUnitIndex = index.coerceIn(0, units.lastIndex)
    }

    private fun resetResumeState() {
        units = emptyList()
        resumeUnitIndex = 0
        lastSpokenUnitId = ""
        lastDocumentHtml = ""
        highlightFlow.value = null
    }

    /**
     * Id of the last unit the session reported as current, used to handle each unit change only
     * once.
     */
    private var lastSpokenUnitId: String = ""

    private fun ensureObservation() {
        // One observer is kept until clear cancels it.
        if (observeJob?.isActive == true) {
            return
        }
        observeJob = scope.launch {
            ttsSession.state.collect { sessionState ->
                if (!ownsSession) {
                    return@collect
                }
                // An active, speaking session on a different generation means someone else took
                // the session over.
                if (sessionState.isActive &&
                    sessionState.sessionGeneration != ownedGeneration &&
                    sessionState.isSpeaking
                ) {
                    // Someone else started speaking on the shared session: give up ownership.
                    if (!startingOwnSession) {
                        ownsSession = false
                        speakingFlow.value = false
                        highlightFlow.value = null
                        return@collect
                    }
                    // During this controller's own start, the new generation is the one it is
                    // creating, so it is adopted.
                    ownedGeneration = sessionState.sessionGeneration
                }
                // Any other active generation is adopted as well, such as one produced by a pause.
                if (sessionState.sessionGeneration != ownedGeneration && sessionState.isActive) {
                    ownedGeneration = sessionState.sessionGeneration
                }

                speakingFlow.value = sessionState.isSpeaking
                if (!sessionState.isSpeaking) {
                    highlightFlow.value = null
                } else {
                    if (sessionState.currentUnitId.isNotEmpty() &&
                        sessionState.currentUnitId != lastSpokenUnitId
                    ) {
                        lastSpokenUnitId = sessionState.currentUnitId
                        // The parsed index moves the resume point, so a later softStop resumes
                        // from this unit and the highlight follows it.
                        val index = SpeakableUnitSplitter.parseUnitIndex(sessionState.currentUnitId)
                        if (index != null && units.isNotEmpty()) {
                            resumeUnitIndex = index.coerceIn(0, units.lastIndex)
                        }
                    }
                    if (units.isNotEmpty()) {
                        highlightFlow.value = units.getOrNull(resumeUnitIndex)?.plainTextRange
                    }
                }
                // Once the session goes inactive, ownership and its callbacks are released; the
                // idle state seen while this controller's own start is still on its way is not.
                if (!sessionState.isActive && ownsSession && !startingOwnSession) {
                    ownsSession = false
                    clearOwnedCallbacks()
                    speakingFlow.value = false
                    highlightFlow.value = null
                }
            }
        }
    }
}
