/*
 * Drives text-to-speech for a Bible reading window. It turns either the current reading place or a
 * verse selection into speak units, starts them on the shared TtsSession and writes progress back
 * into the window's state flow as action-mode flags and one-shot navigation or balloon requests.
 * Ownership of the session is tracked with a generation number: enterBibleTtsTransport must run
 * first, because it wires the session callbacks, puts the session in standby and starts the single
 * state observer. Every later session emission is matched against ttsOwnedGeneration before it may
 * move the reading place, open commentary balloons or apply the chapter-based auto-off.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.LanguageCodeRemapping
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.navigation.BibleHorizontalSwipeNavigation
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.tts.BibleSpeakQueueBuilder
import ua.fenvovan.mp.domain.tts.BibleSpeakVerse
import ua.fenvovan.mp.domain.tts.BibleSpeakableVerseText
import ua.fenvovan.mp.domain.tts.BibleTtsAutoOffLogic
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.SpeakUnit
import ua.fenvovan.mp.domain.tts.TtsDeviceVoicePreferences
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.TtsStartRequest
import ua.fenvovan.mp.domain.tts.TtsVoiceSelection
import ua.fenvovan.mp.domain.tts.TtsWindowKind
import ua.fenvovan.mp.domain.tts.TtsWindowLanguageResolver
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.PendingOpenCommentaryArticleBalloon
import ua.fenvovan.mp.feature.tts.TtsEngineVoicePickerController
import kotlin.time.TimeSource
import kotlin.ranges.IntRange

/**
 * The catalog repository and device voice preferences may be null. Without the catalog the module
 * language is left blank. Without the preferences, language choice falls back to remapping the
 * module language, and voice defaults, learned chapter duration and language preference are
 * neither read nor saved.
 */
class BibleWindowTtsController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger,
    private val moduleCatalogRepository: ModuleCatalogRepository?,
    private val compositeBibleModules: CompositeBibleModules,
    internal val ttsSession: TtsSession,
    private val ttsDeviceVoicePreferences: TtsDeviceVoicePreferences?,
    private val speechSynthesizer: SpeechSynthesizer,
    private val systemLocaleProvider: SystemLocaleProvider,
) {
    /**
     * Holds the one collector of ttsSession.state. ensureBibleTtsSessionObservation starts it only
     * when no active job is present, and only stopOwnedBibleTts cancels it.
     */
    private var ttsObserveJob: Job? = null
    /**
     * Holds the coroutine that builds units and calls ttsSession.start. It is cancelled before
     * every new start or stop, so an older build cannot start its queue after a newer request.
     */
    internal var ttsQueueExtendJob: Job? = null
    /**
     * The delay before a selection repeats; while it is active, the window counts as speaking.
     */
    internal var ttsRepeatPauseJob: Job? = null
    /**
     * True from enterBibleTtsTransport until the session goes idle or stopOwnedBibleTts runs.
     * Session callbacks and the observer ignore the session while it is false.
     */
    internal var ttsOwnsSession = false

    /**
     * The session generation this controller treats as its own. It is taken from standby, from the
     * value start returns, and again after pause or queue end, so that later emissions of the same
     * session still match.
     */
    internal var ttsOwnedGeneration = 0

    /**
     * Set while the start coroutine runs, so that inactive states seen before start returns are
     * not taken as the session going idle.
     */
    internal var ttsStartingOwnSession = false

    /**
     * True for a selection queue and false for continuous reading. It decides whether chapter
     * skips, chapter tracking for auto-off and repeat apply.
     */
    private var ttsSpeakingSelection = false

    /**
     * The last unit id passed to handleSpokenUnitAdvanced. It is reset to blank on each new queue,
     * so that the first unit of the next queue is always handled, even when its id equals the last
     * one spoken.
     */
    internal var ttsLastSpokenUnitId = ""

    /**
     * Auto-off reads elapsed time as whole seconds since this controller was created, from a
     * monotonic clock that wall-clock changes do not move.
     */
    private val ttsAutoOffClockMark = TimeSource.Monotonic.markNow()

    private val bibleTtsAutoOff =
        BibleTtsAutoOffLogic {
            ttsAutoOffClockMark.elapsedNow().inWholeSeconds
        }

    /**
     * Seeds the auto-off estimate; 120 seconds is used only when there are no preferences or they
     * hold no stored duration.
     */
    private var ttsLearnedChapterDurationSec = ttsDeviceVoicePreferences?.chapterDurationSec() ?: 120

    /**
     * Set by confirmTtsAutoOffAndStart and consumed, together with the pending values, by the next
     * continuous start.
     */
    private var ttsAutoOffArmed = false

    /**
     * Null right after arming, so the first spoken chapter is only recorded and never counts as a
     * chapter change.
     */
    private var ttsLastSpokenChapter: Int? = null
    private var pendingContinuousTtsAutoOff: PendingContinuousTtsAutoOff? = null

    /**
     * The data needed to open a commentary article balloon when the unit with the matching id
     * starts speaking.
     */
    data class CommentaryTtsUnitPayload(
        val hyperlink: CommentaryHyperlinkData,
        val reference: BibleReference,
        val wordKey: BibleWordKey?,
    )

    /**
     * Auto-off values chosen in the dialog. They override the stored preferences for one
     * continuous start and are then dropped.
     */
    private data class PendingContinuousTtsAutoOff(
        val enabled: Boolean,
        val inMinutes: Boolean,
        val numChapters: Int,
        val minutes: Int,
    )

    /**
     * Keyed by speak unit id. Both this map and the highlight ranges are cleared when a continuous
     * build begins and when a selection starts, and are read when a unit advances.
     */
    internal val ttsCommentaryUnitPayloads: MutableMap<String, CommentaryTtsUnitPayload> = mutableMapOf()
    /**
     * Open means a balloon was requested for a commentary unit; shown means the UI reported that
     * balloon as visible while it was open. Together they let a close by the user be told apart
     * from a close made here.
     */
    private var ttsCommentaryBalloonOpen = false
    private var ttsCommentaryBalloonShown = false
    internal val ttsBalloonUnitHighlightRanges: MutableMap<String, IntRange> = mutableMapOf()

    /**
     * The getters below read viewModel on each access rather than keeping their own copies.
     */
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    private val contentLoader get() = viewModel.contentLoader
    private val actionMode get() = viewModel.actionMode
    internal val ttsQueue get() = viewModel.ttsQueue
    private val wordPronunciationPlace get() = viewModel.wordPronunciationPlace

    /**
     * Until bindTtsChapterNavigation replaces them, these report no books and no chapter counts to
     * chapter skipping.
     */
    private var ttsPresentBookNumbersSorted: () -> List<Int> = { emptyList() }
    private var ttsMaxChapterNumberForBook: (Int) -> Int? = { _ -> null }
    internal val ttsEngineVoicePickerController =
        TtsEngineVoicePickerController(
            speechSynthesizer = speechSynthesizer,
            preferences = ttsDeviceVoicePreferences,
        )

    /**
     * Stores the normalized preferences and pushes pronunciation settings to the session at once.
     * The rate is copied into action mode only when action mode is active and the rate differs, so
     * an unchanged rate emits no new state.
     */
    internal fun syncTtsPreferences(event: BibleWindowUiEvent.SyncTtsPreferences) {
        val normalized = event.preferences.normalized()
        syncedSettings.ttsPreferences = normalized
        ttsSession.pronunciationForm = normalized.pronunciationForm
        ttsSession.lexiconSetName = normalized.lexiconSetName
        stateFlow.update { state ->
            if (state.actionMode.active && state.actionMode.ttsRate != normalized.rate) {
                state.copy(
                    actionMode = state.actionMode.copy(ttsRate = normalized.rate),
                )
            } else {
                state
            }
        }
    }

    /**
     * The methods down to dismissTtsLanguageDialog each set or reset a single one-shot request or
     * dialog flag in the state.
     */
    internal fun clearPendingTtsNavigate() {
        stateFlow.update { state ->
            state.copy(pendingTtsNavigateReference = null)
        }
    }

    internal fun clearPendingTtsProfilePersistence() {
        stateFlow.update { state ->
            state.copy(pendingTtsProfilePersistence = null)
        }
    }

    internal fun showTtsAutoOffDialog() {
        stateFlow.update { state ->
            state.copy(ttsAutoOffDialogVisible = true)
        }
    }

    internal fun dismissTtsAutoOffDialog() {
        stateFlow.update { state ->
            state.copy(ttsAutoOffDialogVisible = false)
        }
    }

    internal fun openTtsLanguageDialog() {
        stateFlow.update { state ->
            state.copy(ttsLanguageDialogVisible = true)
        }
    }

    internal fun dismissTtsLanguageDialog() {
        stateFlow.update { state ->
            state.copy(ttsLanguageDialogVisible = false)
        }
    }

    /**
     * Supplies the book list and per-book chapter counts that previous and next chapter skips use;
     * until this is called they have nothing to work with.
     */
    fun bindTtsChapterNavigation(
        presentBookNumbersSorted: () -> List<Int>,
        maxChapterNumberForBook: (Int) -> Int?,
    ) {
        ttsPresentBookNumbersSorted = presentBookNumbersSorted
        ttsMaxChapterNumberForBook = maxChapterNumberForBook
    }

    /**
     * Replaces action mode with a fresh TTS-submode state. It keeps the selection, repeat flag,
     * summary, count and last touched word from the snapshot, takes the rate from the preferences,
     * and leaves every other field at its default. The transport is entered before speaking
     * starts, so standby and callbacks are in place; a selection is then read aloud, otherwise
     * continuous reading begins.
     */
    internal fun startBibleTtsFromHeader() {
        if (!ttsSession.available) {
            logger.log("Bible TTS unavailable on this platform")
            return
        }
        val state = stateFlow.value
        val selection = state.actionMode.verseSelection
        val selectingWords = state.actionMode.selectingIndividualWords
        stateFlow.update { current ->
            current.copy(
                actionMode = BibleActionModeState(
                    active = true,
                    submode = BibleActionModeSubmode.TTS,
                    verseSelection = selection,
                    selectingIndividualWords = selectingWords,
                    ttsRepeat = state.actionMode.ttsRepeat,
                    ttsRate = syncedSettings.ttsPreferences.normalized().rate,
                    selectionSummary = state.actionMode.selectionSummary,
                    selectedItemCount = state.actionMode.selectedItemCount,
                    lastTouchedWordKey = state.actionMode.lastTouchedWordKey,
                ),
            )
        }
        enterBibleTtsTransport()
        if (selection.hasSelection()) {
            startBibleTtsSelection()
        } else {
            startBibleTtsContinuous()
        }
    }

    /**
     * Does nothing without a selection. Outside the TTS submode, the first click only rebuilds
     * action mode through copy, passing null as its third argument, and switches the submode; a
     * later click in TTS mode plays or stops.
     */
    internal fun onSelectActionModeTtsClicked() {
        val state = stateFlow.value
        if (!state.actionMode.verseSelection.hasSelection()) {
            return
        }
        if (state.actionMode.submode != BibleActionModeSubmode.TTS) {
            stateFlow.update { current ->
                current.copy(
                    actionMode = current.actionMode.copy(
                        current.actionMode.active,
                        current.actionMode.submode,
                        null,
                    ),
                )
            }
            actionMode.applyActionModeSubmodeChange(BibleActionModeSubmode.TTS)
            return
        }
        toggleBibleTtsPlayStop()
    }

    internal fun toggleBibleTtsPlayStop() {
        // A pending repeat pause counts as playing, so this stop also cancels a scheduled repeat.
        if (ttsSession.state.value.isSpeaking || isBibleTtsRepeatPausePending()) {
            stopBibleTtsSpeaking()
        } else {
            startBibleTtsSpeakingFromHeaderOrMedia()
        }
    }

    /**
     * Pauses the session rather than stopping it, so ownership and callbacks stay in place for a
     * later play request. The generation is read again after the pause so that the observer keeps
     * matching the session.
     */
    private fun stopBibleTtsSpeaking() {
        cancelBibleTtsRepeatPause()
        ttsSession.pause()
        ttsOwnedGeneration = ttsSession.state.value.sessionGeneration
        ttsQueueExtendJob?.cancel()
        updateActionModeTtsSpeaking(false)
    }

    /**
     * Play requests from the header or from media controls are ignored unless the window is in TTS
     * action mode.
     */
    private fun startBibleTtsSpeakingFromHeaderOrMedia() {
        val state = stateFlow.value
        if (!state.actionMode.active || state.actionMode.submode != BibleActionModeSubmode.TTS) {
            return
        }
        if (state.actionMode.verseSelection.hasSelection()) {
            startBibleTtsSelection()
        } else {
            startBibleTtsContinuous()
        }
    }

    internal fun toggleBibleTtsRepeat() {
        stateFlow.update { state ->
            state.copy(
                actionMode = state.actionMode.copy(
                    ttsRepeat = !state.actionMode.ttsRepeat,
                ),
            )
        }
    }

    /**
     * withRateDelta may leave the rate unchanged, for example at a limit, and then nothing
     * happens. The new rate reaches the session only while this controller owns it and it is
     * speaking. The new preferences are always handed on for saving through
     * pendingTtsProfilePersistence.
     */
    internal fun changeBibleTtsRateBy(delta: Float) {
        val next = syncedSettings.ttsPreferences.withRateDelta(delta)
        if (next.rate == syncedSettings.ttsPreferences.rate) {
            return
        }
        syncedSettings.ttsPreferences = next
        if (ttsOwnsSession && ttsSession.state.value.isSpeaking) {
            ttsSession.applyRate(next.rate)
        }
        stateFlow.update { state ->
            state.copy(
                actionMode = state.actionMode.copy(ttsRate = next.rate),
                pendingTtsProfilePersistence = next,
            )
        }
    }

    /**
     * Picks the start place in this order: the explicit reference, the live reading place, the
     * current reference; a missing verse becomes 1. The state snapshot is taken before the
     * coroutine starts, so the build uses the chapter contents that were loaded when the call was
     * made.
     */
    internal fun startBibleTtsContinuous(startReference: BibleReference? = null) {
        if (!ttsSession.available) {
            logger.log("Bible TTS unavailable on this platform")
            return
        }
        val state = stateFlow.value
        val reading = startReference
            ?: contentLoader.liveReadingReference
            ?: state.currentReference
        val src = reading.withDefaultVerse()
        val startVerse = src.verseNumber ?: 1
        val book = state.bookAbbreviation.ifBlank { state.bookTitle }
        val sourceVerses = ttsQueue.collectSpeakVersesFromContents(
            chapterContents = state.chapterContents,
            bookNumber = src.bookNumber,
            bookAbbreviation = book,
            startChapter = src.chapterNumber,
            startVerse = startVerse,
        )
        val title = state.moduleAbbreviation.ifBlank { "Bible" }
        ttsCommentaryUnitPayloads.clear()
        ttsBalloonUnitHighlightRanges.clear()
        ttsQueueExtendJob?.cancel()
        // beginOwnedBibleTts cancels this same job. Because that call does not suspend, it still
        // runs to its end, and the job it launches replaces this one in ttsQueueExtendJob before
        // this block returns.
        ttsQueueExtendJob = scope.launch {
            val units = ttsQueue.buildContinuousSpeakUnits(
                chapterContents = state.chapterContents,
                verses = sourceVerses,
                bookNumber = src.bookNumber,
                bookAbbreviation = book,
                moduleAbbreviation = state.moduleAbbreviation,
            )
            if (units.isNotEmpty()) {
                beginOwnedBibleTts(
                    units = units,
                    title = title,
                    subtitle = units.first().subtitle,
                    speakingSelection = false,
                    afterStarted = { syncLiveReadingAfterStart(src, book, state, startVerse) },
                )
                return@launch
            }
            // Reached when the loaded contents gave no units, for example when a skip targets
            // chapter 5 while the window holds only chapter 4. Only the start chapter is loaded
            // and the build is tried again.
            val loaded = ttsQueue.loadTtsChapterContents(
                moduleAbbreviation = state.moduleAbbreviation,
                bookNumber = src.bookNumber,
                chapterNumbers = listOf(src.chapterNumber),
            )
            val loadedVerses = ttsQueue.collectSpeakVersesFromContents(
                chapterContents = loaded,
                bookNumber = src.bookNumber,
                bookAbbreviation = book,
                startChapter = src.chapterNumber,
                startVerse = startVerse,
            )
            val loadedUnits = ttsQueue.buildContinuousSpeakUnits(
                chapterContents = loaded,
                verses = loadedVerses,
                bookNumber = src.bookNumber,
                bookAbbreviation = book,
                moduleAbbreviation = state.moduleAbbreviation,
            )
            if (loadedUnits.isEmpty()) {
                logger.log("Bible TTS: no verse text to speak")
                return@launch
            }
            beginOwnedBibleTts(
                units = loadedUnits,
                title = title,
                subtitle = loadedUnits.first().subtitle,
                speakingSelection = false,
                afterStarted = { syncLiveReadingAfterStart(src, book, state, startVerse, loaded) },
            )
        }
    }

    // Once speaking has started, the live reading place is the first spoken verse. When the start
    // chapter had to be loaded apart from the window's contents, the window navigates there.
    private fun syncLiveReadingAfterStart(
        src: BibleReference,
        book: String,
        state: BibleWindowState,
        startVerse: Int,
        loaded: List<BibleChapterContent>? = null,
    ) {
        // The module abbreviation from the snapshot is stamped onto the target, so the place stays
        // tied to the module that was being read.
        val target = src.copy(verseNumber = startVerse, moduleAbbreviation = state.moduleAbbreviation)
        contentLoader.liveReadingReference = target
        if (loaded != null) {
            stateFlow.update { current ->
                current.copy(pendingTtsNavigateReference = target)
            }
        }
    }

    /**
     * Applies only to continuous reading this controller owns, in TTS mode and with no selection.
     * When navigation yields no neighbouring chapter, nothing changes. Otherwise the live place
     * and the window move first, then reading restarts at the target, loading that chapter if the
     * window does not hold it.
     */
    private fun skipOwnedBibleTtsChapter(forward: Boolean) {
        if (!ttsOwnsSession) {
            return
        }
        val state = stateFlow.value
        if (!state.actionMode.active || state.actionMode.submode != BibleActionModeSubmode.TTS) {
            return
        }
        if (ttsSpeakingSelection || state.actionMode.verseSelection.hasSelection()) {
            return
        }
        val current = (contentLoader.liveReadingReference ?: state.currentReference).withDefaultVerse()
        val presentBooks = ttsPresentBookNumbersSorted()
        val target = if (forward) {
            BibleHorizontalSwipeNavigation.nextChapter(
                reference = current,
                presentBookNumbersSorted = presentBooks,
                maxChapterNumberForBook = ttsMaxChapterNumberForBook,
            )
        } else {
            BibleHorizontalSwipeNavigation.previousChapter(
                reference = current,
                presentBookNumbersSorted = presentBooks,
                maxChapterNumberForBook = ttsMaxChapterNumberForBook,
            )
        } ?: return
        contentLoader.liveReadingReference = target
        stateFlow.update { current ->
            current.copy(pendingTtsNavigateReference = target)
        }
        startBibleTtsContinuous(startReference = target)
    }

    /**
     * Every selected verse is given the book of the current reference. Verses without a verse
     * number or without speakable text are dropped. No chapter is loaded here, so only text
     * already in the window's chapter contents can be spoken.
     */
    internal fun startBibleTtsSelection() {
        if (!ttsSession.available) {
            logger.log("Bible TTS unavailable on this platform")
            return
        }
        val state = stateFlow.value
        val selection = state.actionMode.verseSelection
        if (!selection.hasSelection()) {
            return
        }
        val bookNumber = state.currentReference.bookNumber
        val book = state.bookAbbreviation.ifBlank { state.bookTitle }
        val verses = selection.selectedVerses().mapNotNull { verseKey: BibleChapterVerse ->
            val chapter = verseKey.chapterNumber
            val verse = verseKey.verseNumber ?: return@mapNotNull null
            val text = BibleSpeakableVerseText.plainText(state.chapterContents, chapter, verse)
            if (text.isEmpty()) {
                return@mapNotNull null
            }
            BibleSpeakVerse(
                bookNumber = bookNumber,
                chapterNumber = chapter,
                verseNumber = verse,
                text = text,
                subtitle = "$book $chapter:$verse",
            )
        }
        // Whether phrases may run across verse boundaries follows the phrasesAcrossVerses
        // preference.
        val units = BibleSpeakQueueBuilder.buildUnits(
            verses = verses,
            mergeAcrossVerses = syncedSettings.ttsPreferences.phrasesAcrossVerses,
        )
        if (units.isEmpty()) {
            logger.log("Bible TTS: selected verses have no speakable text")
            return
        }
        val title = state.moduleAbbreviation.ifBlank { "Bible" }
        beginOwnedBibleTts(
            units = units,
            title = title,
            subtitle = units.first().subtitle,
            speakingSelection = true,
        )
    }

    /**
     * Takes ownership before any units exist. The session is put in standby with a subtitle built
     * from the current place, for example book "Gen" at chapter 3 with no verse gives "Gen 3:1".
     * The generation read afterwards is what the observer will match.
     */
    internal fun enterBibleTtsTransport() {
        if (!ttsSession.available) {
            return
        }
        ttsQueueExtendJob?.cancel()
        ensureBibleTtsSessionObservation()
        ttsOwnsSession = true
        ttsLastSpokenUnitId = ""
        wireBibleTtsTransportCallbacks()
        val state = stateFlow.value
        val title = state.moduleAbbreviation.ifBlank { "Bible" }
        val current = (contentLoader.liveReadingReference ?: state.currentReference).withDefaultVerse()
        val book = state.bookAbbreviation.ifBlank { state.bookTitle }
        val verse = current.verseNumber ?: 1
        ttsSession.standby(
            title = title,
            subtitle = "$book ${current.chapterNumber}:$verse",
        )
        ttsOwnedGeneration = ttsSession.state.value.sessionGeneration
        updateActionModeTtsSpeaking(false)
    }

    /**
     * Each callback checks ownership when it fires, so a callback that is still registered after
     * ownership has ended does nothing.
     */
    private fun wireBibleTtsTransportCallbacks() {
        ttsSession.onPlayRequest = {
            if (ttsOwnsSession) {
                startBibleTtsSpeakingFromHeaderOrMedia()
            }
        }
        ttsSession.onQueueFinished = {
            if (ttsOwnsSession) {
                onOwnedBibleTtsQueueFinished()
            }
        }
        ttsSession.onSkipToNextRequest = {
            if (ttsOwnsSession) {
                skipOwnedBibleTtsChapter(forward = true)
            }
        }
        ttsSession.onSkipToPreviousRequest = {
            if (ttsOwnsSession) {
                skipOwnedBibleTtsChapter(forward = false)
            }
        }
    }

    /**
     * Enters the transport again when ownership was lost or the session is inactive; otherwise it
     * only wires the callbacks again. A selection clears the commentary maps and always turns
     * auto-off off; continuous reading arms auto-off from the dialog or the preferences.
     */
    private fun beginOwnedBibleTts(
        units: List<SpeakUnit>,
        title: String,
        subtitle: String,
        speakingSelection: Boolean,
        afterStarted: (suspend () -> Unit)? = null,
    ) {
        cancelBibleTtsRepeatPause()
        ttsQueueExtendJob?.cancel()
        if (!ttsOwnsSession || !ttsSession.state.value.isActive) {
            enterBibleTtsTransport()
        } else {
            wireBibleTtsTransportCallbacks()
        }
        ttsSpeakingSelection = speakingSelection
        ttsLastSpokenUnitId = ""
        if (speakingSelection) {
            ttsCommentaryUnitPayloads.clear()
            ttsBalloonUnitHighlightRanges.clear()
        }
        if (!speakingSelection) {
            armContinuousTtsAutoOffIfNeeded()
        } else {
            bibleTtsAutoOff.aboutToStart(
                autoOffEnabled = false, autoOffInMinutes = false, autoOffNumChapters = 1, autoOffMinutes = 1,
            )
        }
        val tts = syncedSettings.ttsPreferences.normalized()
        ttsStartingOwnSession = true
        // Voice resolution suspends, so ownership is checked again afterwards, and the start is
        // abandoned when ownership ended in the meantime. The finally block clears
        // ttsStartingOwnSession even when start throws or the job is cancelled, which keeps the
        // observer from treating the session as idle forever.
        ttsQueueExtendJob = scope.launch {
            val voiceSelection = resolveBibleTtsVoiceSelection()
            if (!ttsOwnsSession) {
                ttsStartingOwnSession = false
                return@launch
            }
            try {
                ttsSession.lexiconSetName = tts.lexiconSetName
                ttsSession.pronunciationForm = tts.pronunciationForm
                wordPronunciationPlace.bindTtsNativeVersePinToPivotConverter()
                ttsSession.prepareLexicon(voiceSelection.languageTag)
                ttsOwnedGeneration = ttsSession.start(
                    request = TtsStartRequest(
                        units = units,
                        title = title,
                        subtitle = subtitle,
                        rate = tts.rate,
                        pitch = tts.biblePitch,
                        pauseBetweenUnitsMs = tts.pauseBetweenUnitsMs,
                        voice = voiceSelection,
                    ),
                )
            } finally {
                ttsStartingOwnSession = false
            }
            updateActionModeTtsSpeaking(ttsSession.state.value.isSpeaking)
            afterStarted?.invoke()
        }
    }

    /**
     * Finds the module language, resolving a composite module to the one read for the current book
     * and querying the catalog on the IO dispatcher. If the catalog is missing or the resolved
     * abbreviation is blank, the module language is blank. With preferences, the window's language
     * preference chooses between the module language and the device's primary language; without
     * them, the module tag is only remapped.
     */
    internal suspend fun resolveBibleTtsVoiceSelection(): TtsVoiceSelection {
        val catalog = moduleCatalogRepository
        val state = stateFlow.value
        val bookNumber = state.currentReference.bookNumber
        val moduleLanguageTag = if (catalog == null) {
            ""
        } else {
            val effectiveModuleAbbreviation = compositeBibleModules.resolveReadAbbreviation(
                moduleAbbreviation = state.moduleAbbreviation,
                bookNumber = bookNumber,
            )
            if (effectiveModuleAbbreviation.isBlank()) {
                ""
            } else {
                val language = withContext(dispatcherProvider.io) {
                    catalog.bibleModuleLanguage(
                        moduleAbbreviation = effectiveModuleAbbreviation,
                        bookNumber = bookNumber,
                    )
                }
                moduleLanguageCodes(language).firstOrNull().orEmpty()
            }
        }
        val deviceLanguageTag = LanguageCodes.primary(systemLocaleProvider.systemLanguageCode())
        val languageTag = ttsDeviceVoicePreferences?.let { prefs ->
            TtsWindowLanguageResolver.resolve(
                kind = TtsWindowKind.BIBLE,
                preferenceFor = { kind -> prefs.languagePreference(kind) },
                contentLanguageTag = moduleLanguageTag,
                uiLanguageTag = deviceLanguageTag,
            )
        } ?: LanguageCodeRemapping.remap(moduleLanguageTag)
        val prefs = ttsDeviceVoicePreferences
        if (prefs != null) {
            // Defaults are filled in for the chosen language when no engine is stored, or when the
            // engine supports voice choice and no voice is stored.
            val needDefault = prefs.engineId().isEmpty() ||
                (ttsEngineVoicePickerController.supportsVoiceSelection && prefs.voiceId().isEmpty())
            if (needDefault) {
                ttsEngineVoicePickerController.ensureDefaultEngineAndVoice(languageTag)
            }
        }
        val base = TtsVoiceSelection(languageTag = languageTag)
        return prefs?.applyTo(base) ?: base
    }

    /**
     * Each emission whose generation equals ttsOwnedGeneration updates the speaking flag, handles
     * a newly reached unit once, and ends ownership when the session is inactive, unless a start
     * is still in progress. An emission with a lower generation also ends ownership. One with a
     * higher generation changes nothing, since the equal case returns before the second check.
     */
    private fun ensureBibleTtsSessionObservation() {
        if (ttsObserveJob?.isActive == true) {
            return
        }
        ttsObserveJob = scope.launch {
            ttsSession.state.collect { ttsState ->
                if (ttsOwnsSession && ttsState.sessionGeneration == ttsOwnedGeneration) {
                    updateActionModeTtsSpeaking(ttsState.isSpeaking)
                    val unitId = ttsState.currentUnitId
                    if (unitId.isNotBlank() && unitId != ttsLastSpokenUnitId) {
                        ttsLastSpokenUnitId = unitId
                        handleSpokenUnitAdvanced(unitId)
                    }
                    if (!ttsStartingOwnSession && !ttsState.isActive) {
                        onOwnedBibleTtsBecameIdle()
                    }
                    return@collect
                }
                if (ttsOwnsSession && ttsState.sessionGeneration <= ttsOwnedGeneration) {
                    onOwnedBibleTtsBecameIdle()
                }
            }
        }
    }

    /**
     * Called when the session reports that its queue has run out. The generation is read again so
     * that later emissions still match, and the build job is cancelled. A selection with repeat on
     * schedules the repeat; in every other case action mode is left.
     */
    private fun onOwnedBibleTtsQueueFinished() {
        if (!ttsOwnsSession) {
            return
        }
        ttsOwnedGeneration = ttsSession.state.value.sessionGeneration
        ttsQueueExtendJob?.cancel()
        if (ttsSpeakingSelection && shouldRepeatBibleTtsSelection()) {
            scheduleBibleTtsSelectionRepeat()
            return
        }
        updateActionModeTtsSpeaking(false)
        exitTtsActionModeAfterQueueFinished()
    }

    /**
     * Repeat needs the repeat flag, an active action mode and a non-empty selection, all checked
     * when called, so turning repeat off during the pause stops the repeat.
     */
    internal fun shouldRepeatBibleTtsSelection(): Boolean {
        val state = stateFlow.value
        return state.actionMode.ttsRepeat &&
            state.actionMode.active &&
            state.actionMode.verseSelection.hasSelection()
    }

    internal fun exitTtsActionModeAfterQueueFinished() {
        val state = stateFlow.value
        if (!state.actionMode.active || state.actionMode.submode != BibleActionModeSubmode.TTS) {
            return
        }
        actionMode.exitActionMode()
    }

    /**
     * Waits the between-units pause, for example 400 ms, before speaking the selection again.
     * While the delay runs, isBibleTtsRepeatPausePending keeps the window showing as speaking.
     * Ownership and the repeat conditions are checked again after the wait, because either may
     * have changed.
     */
    private fun scheduleBibleTtsSelectionRepeat() {
        cancelBibleTtsRepeatPause()
        val pauseMs = syncedSettings.ttsPreferences.normalized().pauseBetweenUnitsMs.toLong()
        updateActionModeTtsSpeaking(true)
        ttsRepeatPauseJob = scope.launch {
            delay(pauseMs.coerceAtLeast(0L))
            if (!ttsOwnsSession) {
                return@launch
            }
            if (!shouldRepeatBibleTtsSelection()) {
                updateActionModeTtsSpeaking(false)
                exitTtsActionModeAfterQueueFinished()
                return@launch
            }
            startBibleTtsSelection()
        }
    }

    private fun isBibleTtsRepeatPausePending(): Boolean =
        ttsRepeatPauseJob?.isActive == true

    private fun cancelBibleTtsRepeatPause() {
        ttsRepeatPauseJob?.cancel()
        ttsRepeatPauseJob = null
    }

    /**
     * Gives up ownership after the session went idle on its own but keeps the observer running;
     * the session itself is not stopped.
     */
    internal fun onOwnedBibleTtsBecameIdle() {
        if (!ttsOwnsSession) {
            return
        }
        ttsOwnsSession = false
        cancelBibleTtsRepeatPause()
        ttsQueueExtendJob?.cancel()
        clearOwnedBibleTtsCallbacks()
        updateActionModeTtsSpeaking(false)
    }

    /**
     * Full teardown: jobs, observer, flags and callbacks are all cleared. The session is stopped
     * only if this controller owned it, so another owner's playback is not interrupted. Any
     * TTS-opened commentary balloon is closed; the speaking flag is cleared only on request.
     */
    internal fun stopOwnedBibleTts(clearSpeakingFlag: Boolean) {
        cancelBibleTtsRepeatPause()
        ttsQueueExtendJob?.cancel()
        ttsQueueExtendJob = null
        ttsObserveJob?.cancel()
        ttsObserveJob = null
        val wasOwner = ttsOwnsSession
        ttsOwnsSession = false
        ttsSpeakingSelection = false
        ttsLastSpokenUnitId = ""
        clearOwnedBibleTtsCallbacks()
        if (wasOwner) {
            ttsSession.stop()
        }
        closeTtsCommentaryBalloon()
        if (clearSpeakingFlag) {
            updateActionModeTtsSpeaking(false)
        }
    }

    private fun clearOwnedBibleTtsCallbacks() {
        ttsSession.onPlayRequest = null
        ttsSession.onQueueFinished = null
        ttsSession.onSkipToNextRequest = null
        ttsSession.onSkipToPreviousRequest = null
    }

    /**
     * A pending repeat pause forces the flag to true. No state is emitted when action mode is
     * inactive or the flag is already equal.
     */
    internal fun updateActionModeTtsSpeaking(speaking: Boolean) {
        val effectiveSpeaking = speaking || isBibleTtsRepeatPausePending()
        stateFlow.update { state ->
            if (!state.actionMode.active) {
                state
            } else if (state.actionMode.ttsSpeaking == effectiveSpeaking) {
                state
            } else {
                state.copy(
                    actionMode = state.actionMode.copy(ttsSpeaking = effectiveSpeaking),
                )
            }
        }
    }

    /**
     * Navigation and balloon sync run for every new unit. Chapter tracking applies only to
     * continuous reading this controller owns. For example, if the previous unit was in chapter 3
     * and this one is in chapter 4, auto-off is asked whether to stop; when it says yes, the
     * learned chapter duration is saved and speech pauses.
     */
    internal fun handleSpokenUnitAdvanced(unitId: String) {
        navigateToSpokenUnit(unitId)
        syncCommentaryBalloonForTtsUnit(unitId)

        if (ttsSpeakingSelection || !ttsOwnsSession) {
            return
        }
        val chapter = spokenUnitChapterNumber(unitId) ?: return
        val prev = ttsLastSpokenChapter
        ttsLastSpokenChapter = chapter
        if (prev == null || chapter == prev) {
            return
        }
        if (bibleTtsAutoOff.shouldStopAfterChapterEnd()) {
            ttsLearnedChapterDurationSec = bibleTtsAutoOff.learnedChapterDurationSec()
            ttsDeviceVoicePreferences?.setChapterDurationSec(ttsLearnedChapterDurationSec)
            stopBibleTtsSpeaking()
        }
    }

    /**
     * Only ids that parseUnitId accepts and that lie in the current reference's book move the
     * window; a unit in another book is not followed.
     */
    private fun navigateToSpokenUnit(unitId: String) {
        val ref = BibleSpeakQueueBuilder.parseUnitId(unitId) ?: return
        val state = stateFlow.value
        if (ref.bookNumber != state.currentReference.bookNumber) {
            return
        }
        val target = BibleReference(
            bookNumber = ref.bookNumber,
            chapterNumber = ref.chapterNumber,
            verseNumber = ref.verseNumber,
            moduleAbbreviation = state.moduleAbbreviation,
        )
        stateFlow.update { current ->
            current.copy(pendingTtsNavigateReference = target)
        }
    }

    /**
     * Falls back to splitting on colons: a "bible-heading" id with at least four parts gives its
     * fourth part, and a commentary id with at least three parts gives its third. Anything else,
     * or a non-numeric part, gives null, which skips the chapter tracking.
     */
    private fun spokenUnitChapterNumber(unitId: String): Int? {
        BibleSpeakQueueBuilder.parseUnitId(unitId)?.let { return it.chapterNumber }
        val parts = unitId.split(':')
        if (parts.size >= 4 && parts[0] == "bible-heading") {
            return parts[3].toIntOrNull()
        }
        if (parts.size >= 3 && parts[0] == COMMENTARY_UNIT_ID_PREFIX) {
            return parts[2].toIntOrNull()
        }
        return null
    }

    /**
     * Any non-commentary unit closes a TTS-opened balloon. A commentary unit updates the highlight
     * of an open balloon, and the highlight becomes null when no range is stored for it. A unit
     * with a payload requests the balloon opening, together with its highlight.
     */
    private fun syncCommentaryBalloonForTtsUnit(unitId: String) {
        if (!isCommentaryUnitId(unitId)) {
            closeTtsCommentaryBalloon()
        }
        val highlightRange = ttsBalloonUnitHighlightRanges[unitId]
        if (ttsCommentaryBalloonOpen && isCommentaryUnitId(unitId)) {
            stateFlow.update { current ->
                current.copy(ttsCommentaryBalloonHighlightRange = highlightRange)
            }
        }
        val payload = ttsCommentaryUnitPayloads[unitId] ?: return
        ttsCommentaryBalloonOpen = true
        stateFlow.update { current ->
            current.copy(
                pendingOpenCommentaryArticleBalloon = PendingOpenCommentaryArticleBalloon(
                    moduleAbbreviation = payload.hyperlink.moduleAbbreviation,
                    reference = payload.reference,
                    hyperlink = payload.hyperlink,
                    wordKey = payload.wordKey,
                ),
                ttsCommentaryBalloonHighlightRange = highlightRange,
            )
        }
    }

    private fun isCommentaryUnitId(unitId: String): Boolean =
        unitId.startsWith("$COMMENTARY_UNIT_ID_PREFIX:")

    companion object {
        const val COMMENTARY_UNIT_ID_PREFIX = "bible-commentary"
    }

    /**
     * When the balloon appears, it records whether TTS had opened it. When it disappears while TTS
     * still counts it as open and shown, the user closed it; the highlight is cleared and the rest
     * of that article is skipped. closeTtsCommentaryBalloon resets the open flag first, so its own
     * closes are not taken as user closes.
     */
    internal fun onCommentaryArticleBalloonShownChanged(shown: Boolean) {
        if (shown) {
            ttsCommentaryBalloonShown = ttsCommentaryBalloonOpen
            return
        }
        val closedByUser = ttsCommentaryBalloonOpen && ttsCommentaryBalloonShown
        ttsCommentaryBalloonShown = false
        if (closedByUser) {
            ttsCommentaryBalloonOpen = false
            stateFlow.update { current ->
                current.copy(ttsCommentaryBalloonHighlightRange = null)
            }
            skipSpokenBalloonUnits(COMMENTARY_UNIT_ID_PREFIX)
        }
    }

    /**
     * Units of one balloon share the id part before the last colon. For example, the current id
     * "bible-commentary:x:y:3" gives "bible-commentary:x:y", and the session skips units while
     * their ids share that part. It does nothing unless this controller owns the session and the
     * current unit carries the prefix.
     */
    private fun skipSpokenBalloonUnits(unitIdPrefix: String) {
        if (!ttsOwnsSession) {
            return
        }
        val currentUnitId = ttsSession.state.value.currentUnitId
        if (!currentUnitId.startsWith("$unitIdPrefix:")) {
            return
        }
        val balloonId = currentUnitId.substringBeforeLast(':')
        ttsSession.skipUnitsWhile { unit ->
            unit.id.substringBeforeLast(':') == balloonId
        }
    }

    /**
     * Does nothing unless TTS opened a balloon. Otherwise it drops any pending open request and
     * posts a one-shot close request, which clearPendingCloseCommentaryArticleBalloon resets
     * later.
     */
    internal fun closeTtsCommentaryBalloon() {
        if (!ttsCommentaryBalloonOpen) {
            return
        }
        ttsCommentaryBalloonOpen = false
        ttsCommentaryBalloonShown = false
        stateFlow.update { current ->
            current.copy(
                pendingOpenCommentaryArticleBalloon = null,
                pendingCloseCommentaryArticleBalloon = true,
                ttsCommentaryBalloonHighlightRange = null,
            )
        }
    }

    internal fun clearPendingCloseCommentaryArticleBalloon() {
        stateFlow.update { current ->
            current.copy(pendingCloseCommentaryArticleBalloon = false)
        }
    }

    /**
     * Auto-off is on when the dialog left pending values, when the armed flag is set, or when the
     * always-limit preference is set. When it is off, the logic is started disabled, and the 1
     * values are placeholders. When it is on, pending dialog values take precedence over
     * preferences. Either way, the pending values and the armed flag are consumed and chapter
     * tracking starts fresh.
     */
    private fun armContinuousTtsAutoOffIfNeeded() {
        val prefs = syncedSettings.ttsPreferences.normalized()
        val pending = pendingContinuousTtsAutoOff
        val autoOffEnabled = pending?.enabled == true || ttsAutoOffArmed || prefs.autoOffNumChaptersAlways
        if (!autoOffEnabled) {
            pendingContinuousTtsAutoOff = null
            ttsAutoOffArmed = false
            bibleTtsAutoOff.aboutToStart(
                autoOffEnabled = false, autoOffInMinutes = false, autoOffNumChapters = 1, autoOffMinutes = 1,
            )
            ttsLastSpokenChapter = null
            return
        }
        val inMinutes = pending?.inMinutes ?: prefs.autoOffInMinutes
        val numChapters = pending?.numChapters ?: prefs.autoOffNumChapters
        val minutes = pending?.minutes ?: prefs.autoOffMinutes
        bibleTtsAutoOff.aboutToStart(
            autoOffEnabled = true,
            autoOffInMinutes = inMinutes,
            autoOffNumChapters = numChapters,
            autoOffMinutes = minutes,
            learnedChapterDurationSec = ttsLearnedChapterDurationSec,
        )
        pendingContinuousTtsAutoOff = null
        ttsAutoOffArmed = false
        ttsLastSpokenChapter = null
    }

    /**
     * Chapter and minute counts below 1 are raised to 1, so 0 chapters becomes 1. The updated
     * preferences are saved and passed on for persistence, and the pending values take effect on
     * the next continuous start. If a selection exists, the selection is spoken with auto-off
     * disabled, and the pending values stay until a later continuous start consumes them.
     */
    internal fun confirmTtsAutoOffAndStart(event: BibleWindowUiEvent.ConfirmTtsAutoOffAndStart) {
        val prefs = syncedSettings.ttsPreferences.normalized()
        val updated = prefs.copy(
            autoOffNumChapters = event.numChapters.coerceAtLeast(1),
            autoOffNumChaptersAlways = event.alwaysLimitOnRegularStart,
            autoOffInMinutes = event.inMinutes,
            autoOffMinutes = event.minutes.coerceAtLeast(1),
        ).normalized()
        syncedSettings.ttsPreferences = updated
        pendingContinuousTtsAutoOff = PendingContinuousTtsAutoOff(
            enabled = true,
            inMinutes = event.inMinutes,
            numChapters = updated.autoOffNumChapters,
            minutes = updated.autoOffMinutes,
        )
        ttsAutoOffArmed = true
        stateFlow.update { current ->
            current.copy(
                ttsAutoOffDialogVisible = false,
                pendingTtsProfilePersistence = updated,
            )
        }
        startBibleTtsFromHeader()
    }

    /**
     * Resolves the current language asynchronously first, so the submenu lists engine and voice
     * data for the language Bible speech would use.
     */
    internal fun prepareTtsEngineVoiceSubmenu() {
        scope.launch {
            val voiceSelection = resolveBibleTtsVoiceSelection()
            val data = ttsEngineVoicePickerController.loadSubmenuData(voiceSelection.languageTag)
            stateFlow.update { current ->
                current.copy(ttsEngineVoiceSubmenu = data)
            }
        }
    }

    internal fun selectTtsEngine(engineId: String) {
        scope.launch {
            val voiceSelection = resolveBibleTtsVoiceSelection()
            val data = ttsEngineVoicePickerController.selectEngine(
                engineId = engineId,
                languageTagHint = voiceSelection.languageTag,
            )
            stateFlow.update { current ->
                current.copy(ttsEngineVoiceSubmenu = data)
            }
        }
    }

    /**
     * Records the voice with the picker and reflects it in the submenu state at once, without
     * reloading the submenu.
     */
    internal fun selectTtsVoice(voiceId: String) {
        ttsEngineVoicePickerController.selectVoice(voiceId)
        stateFlow.update { current ->
            current.copy(
                ttsEngineVoiceSubmenu = current.ttsEngineVoiceSubmenu.copy(
                    selectedVoiceId = voiceId,
                ),
            )
        }
    }

    /**
     * Auto and MatchInterface are stored as given. A manual tag that is one character or blank
     * after trimming makes the method return with nothing saved and the dialog left open.
     * Otherwise the tag is normalized and reduced to its primary code before being stored for
     * Bible windows.
     */
    internal fun setTtsLanguagePreference(preference: NoteTtsLanguagePreference) {
        val normalized = when (preference) {
            NoteTtsLanguagePreference.Auto,
            NoteTtsLanguagePreference.MatchInterface,
            -> preference
            is NoteTtsLanguagePreference.Manual -> {
                val trimmed = preference.languageTag.trim().takeIf { it.length > 1 }
                    ?: return
                val tag = LanguageCodes.primary(LanguageCodes.normalize(trimmed))
                NoteTtsLanguagePreference.Manual(tag)
            }
        }
        ttsDeviceVoicePreferences?.setLanguagePreference(TtsWindowKind.BIBLE, normalized)
        stateFlow.update { current ->
            current.copy(
                ttsLanguageDialogVisible = false,
                ttsLanguagePreference = normalized,
            )
        }
    }

}
