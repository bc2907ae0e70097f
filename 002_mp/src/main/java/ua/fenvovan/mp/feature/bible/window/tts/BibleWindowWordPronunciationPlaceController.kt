/*
 * Handles where a word's pronunciation applies and previews it in context: the verse pin, the
 * occurrence within the verse, the verse text, and speaking the verse with the unsaved draft. Pins
 * are held in a pivot numbering; the UI shows them in the module's current numbering, and verse
 * text is looked up in the module's native numbering. refreshWordPronunciationVerseContext loads
 * verse text in a coroutine and drops its result when the editor's lookup pin changed meanwhile.
 * It shares the lexicon and exact-entry check of the pronunciation controller through the view
 * model, and keeps at most one verse preview job, which stopping cancels.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleModuleTextRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.tts.BibleSpeakableVerseText
import ua.fenvovan.mp.domain.tts.BibleVerseWordOccurrences
import ua.fenvovan.mp.domain.tts.SpeakUnit
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.TtsStartRequest
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconEntry
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePinNumbering
import ua.fenvovan.mp.domain.tts.lexicon.TtsTextPreparer
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.subheading.SubheadingsLoader

/**
 * Unit id that marks speech started by the verse preview, so stopping can tell it apart from other
 * speech in the same session.
 */
private const val WordPronunciationVersePreviewUnitId = "pronunciation-verse-preview"

/** Word pronunciation editor place pin and verse preview logic for a Bible window. */
internal class BibleWindowWordPronunciationPlaceController(
    private val store: BibleWindowStateStore,
    private val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val bibleModuleTextRepository: BibleModuleTextRepository,
    private val toNativeLoadReference: (String, BibleReference) -> BibleReferenceNative,
    private val subheadingsLoader: SubheadingsLoader?,
    private val ttsSession: TtsSession,
    private val pronunciationPinNumbering: PronunciationVersePinNumbering,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    /**
     * The coroutine that waits for the current verse preview to end; a new preview or a stop
     * cancels it.
     */
    private var wordPronunciationVersePreviewObserveJob: Job? = null

    private val contentLoader get() = viewModel.contentLoader
    private val tts get() = viewModel.tts
    private val wordPronunciation get() = viewModel.wordPronunciation

    /** Pins the word override to the editor’s context verse and refreshes verse-based state. */
    internal fun assignWordPronunciationPlace() {
        // Without an editor or a context verse nothing changes; otherwise the pin becomes the
        // context verse with no occurrence chosen.
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            val pin = editor.contextPin ?: return@update state
            val placed = editor.copy(pin = pin.copy(occurrence = null), pinEnabled = true, occurrence = null)
            val withUi = withWordPronunciationUiPlace(placed, state.moduleAbbreviation)
            state.copy(wordPronunciationEditor = withUi.copy(
                hasExistingEntry = wordPronunciation.wordPronunciationHasExactEntry(withUi.word, withUi.effectivePin),
            ))
        }
        refreshWordPronunciationVerseContext()
    }

    internal fun withWordPronunciationUiPlace(editor: WordPronunciationEditorState, moduleAbbreviation: String): WordPronunciationEditorState {
        // The UI place follows the pin, or the context verse when unpinned; with neither it is
        // cleared.
        val uiPivot = editor.pin ?: editor.contextPin ?: return editor.copy(uiPlacePin = null)
        return editor.copy(uiPlacePin = pronunciationPinNumbering.toCurrentFromPivot(moduleAbbreviation, uiPivot.copy(occurrence = null)))
    }

    /** Pins the word override to the given verse (current numbering) and rebuilds the rows for its book. */
    internal fun setWordPronunciationPlace(book: Int, chapter: Int, verse: Int) {
        // Runs in a coroutine because resolving the book abbreviation may load data.
        scope.launch {
        val current = stateFlow.value
        val editor = current.wordPronunciationEditor ?: return@launch
        // The chosen verse is in current numbering and is converted to pivot; when normalizing
        // gives null the place is not set.
        val ttsPivot = pronunciationPinNumbering.toPivotFromCurrent(current.moduleAbbreviation, book, chapter, verse).normalized() ?: return@launch
        val pinCopy = ttsPivot.copy(occurrence = null)
        // The UI place keeps the numbers as the user chose them, in current numbering.
        val uiPlacePin = PronunciationVersePin(book, chapter, verse)
        val bookAbbreviation = resolveWordPronunciationBookAbbreviation(current.moduleAbbreviation, book, editor.bookAbbreviation)
        val lexicon = wordPronunciation.wordPronunciationLexicon
        val updated = editor.copy(
            bookAbbreviation = bookAbbreviation,
            pin = pinCopy,
            uiPlacePin = uiPlacePin,
            pinEnabled = true,
            occurrence = null,
        )
        // Changes are merged into the live editor rather than the snapshot taken above, so edits
        // made while the abbreviation loaded are not lost.
        stateFlow.update { state ->
            val live = state.wordPronunciationEditor ?: return@update state
            val fresh = live.copy(
                bookAbbreviation = updated.bookAbbreviation,
                pin = updated.pin,
                uiPlacePin = updated.uiPlacePin,
                pinEnabled = true,
                occurrence = null,
            )
            state.copy(wordPronunciationEditor = fresh.copy(
            hasExistingEntry = wordPronunciation.wordPronunciationHasExactEntry(fresh.word, fresh.effectivePin),
            rows = if (lexicon != null) {
                // Rows are rebuilt with the new book abbreviation because the place labels in the
                // list use it.
                wordPronunciation.buildWordPronunciationRows(lexicon, fresh.filterText, fresh.filterFromBeginning, bookAbbreviation, fresh.form)
            } else fresh.rows,
        )) }
        refreshWordPronunciationVerseContext()
        }   // close scope.launch
    }

    /**
     * Prefers the module's abbreviation for the book; a failing or missing loader is treated as no
     * abbreviation. The fallback is used only for the current book; any other book shows its
     * number, for example "43".
     */
    private suspend fun resolveWordPronunciationBookAbbreviation(
        moduleAbbreviation: String,
        bookNumber: Int,
        fallback: String,
    ): String {
        val abbreviation = runCatching {
            subheadingsLoader?.loadBookAbbreviationByNumber(moduleAbbreviation)?.get(bookNumber)
        }.getOrNull()
        if (!abbreviation.isNullOrBlank()) return abbreviation
        return if (stateFlow.value.currentReference.bookNumber == bookNumber) {
            fallback
        } else {
            bookNumber.toString()
        }
    }

    /**
     * Unpinning also resets the occurrence data and hides the verse text, since there is no verse
     * left to show.
     */
    internal fun clearWordPronunciationPlace() {
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            val cleared = editor.copy(
                pin = null,
                pinEnabled = false,
                occurrence = null,
                maxOccurrenceInVerse = 0,
                versePlainText = "",
                verseTextDialogVisible = false,
            )
            state.copy(wordPronunciationEditor = cleared.copy(
                hasExistingEntry = wordPronunciation.wordPronunciationHasExactEntry(cleared.word, cleared.effectivePin),
            ))
        }
    }

    /**
     * An occurrence can be set only while pinned, though clearing it with null always works;
     * values below 1 become null and values above a known maximum are capped, so with a maximum of
     * 3 a request of 5 gives 3.
     */
    internal fun setWordPronunciationOccurrence(occurrence: Int?) {
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            if (!editor.pinEnabled && occurrence != null) return@update state
            val capped = occurrence?.takeIf { it >= 1 }?.let { value ->
                val max = editor.maxSelectableOccurrence
                if (max > 0) value.coerceAtMost(max) else value
            }
            val next = editor.copy(occurrence = capped)
            state.copy(wordPronunciationEditor = next.copy(
                hasExistingEntry = wordPronunciation.wordPronunciationHasExactEntry(next.word, next.effectivePin),
            ))
        }
    }

    /**
     * The verse text dialog opens only when the editor allows showing verse text.
     */
    internal fun showWordPronunciationVerseText() {
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            if (!editor.canShowVerseText) return@update state
            state.copy(wordPronunciationEditor = editor.copy(verseTextDialogVisible = true))
        }
    }

    internal fun dismissWordPronunciationVerseText() {
        // Closing the verse text also stops a running verse preview.
        stopWordPronunciationVersePreview()
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            state.copy(wordPronunciationEditor = editor.copy(verseTextDialogVisible = false))
        }
    }

    /**
     * Loads the verse of the editor's lookup pin, counts the exact occurrences of the word there,
     * and updates the editor's occurrence limits and verse text.
     */
    internal fun refreshWordPronunciationVerseContext() {
        scope.launch {
        val state = stateFlow.value
        val editor = state.wordPronunciationEditor ?: return@launch
        val verseLookupPin = editor.verseLookupPin
        // With no lookup pin, the occurrence data and verse text are cleared and nothing is
        // loaded.
        if (verseLookupPin == null) {
            stateFlow.update { current ->
                val currentEditor = current.wordPronunciationEditor ?: return@update current
                current.copy(wordPronunciationEditor = currentEditor.copy(
                    occurrence = null,
                    maxOccurrenceInVerse = 0,
                    versePlainText = "",
                    verseTextDialogVisible = false,
                ))
            }
            return@launch
        }
        val plainText = loadWordPronunciationVersePlainText(verseLookupPin)
        // The count uses the word as it was when loading started; a later word change reruns this
        // method.
        val occurrenceCount = BibleVerseWordOccurrences.countExact(plainText, editor.word)
        stateFlow.update { current ->
            val currentEditor = current.wordPronunciationEditor ?: return@update current
            // A result for a verse the editor no longer points at is dropped, so an older, slower
            // load cannot overwrite a newer one.
            if (currentEditor.verseLookupPin != verseLookupPin) return@update current
            // The chosen occurrence is capped to the count, so 4 in a verse with 2 occurrences
            // becomes 2, and it is cleared when the word is not in the verse.
            val capped = currentEditor.occurrence?.let { value ->
                if (occurrenceCount <= 0) null else minOf(value, occurrenceCount)
            }
            // The exact-entry check uses the capped occurrence, because that changes the effective
            // pin.
            current.copy(wordPronunciationEditor = currentEditor.copy(
                occurrence = capped,
                maxOccurrenceInVerse = occurrenceCount,
                versePlainText = plainText,
                verseTextDialogVisible = currentEditor.verseTextDialogVisible && plainText.isNotBlank(),
                hasExistingEntry = wordPronunciation.wordPronunciationHasExactEntry(
                    currentEditor.word,
                    currentEditor.copy(occurrence = capped).effectivePin,
                ),
            ))
        }
    }
    }   // close scope.launch in refreshWordPronunciationVerseContext

    /**
     * Returns the plain verse text for a pivot pin, using the chapter already loaded in the window
     * when the book matches and the text is not blank, and otherwise loading that chapter from the
     * module.
     */
    private suspend fun loadWordPronunciationVersePlainText(pin: PronunciationVersePin): String {
        val state = stateFlow.value
        // Incoming pin is in TTS-pivot. Convert to module-native for chapterContents lookup
        // and for loadChapterContents book/chapter params.
        val nativePin = pronunciationPinNumbering.toModuleNativeFromPivot(state.moduleAbbreviation, pin)
        val loaded = BibleSpeakableVerseText.plainText(state.chapterContents, nativePin.chapter, nativePin.verse)
        val nativePinBook = toNativeLoadReference(state.moduleAbbreviation, state.currentReference).bookNumber
        if (nativePinBook == nativePin.book && loaded.isNotBlank()) return loaded
        // Annotations that are not part of the spoken verse text are switched off
        val features = contentLoader.shownFeatures.copy(
            showStrongNumbers = false,
            showFootnotes = false,
            showCrossReferences = false,
            showSubheadings = false,
        )
        // A failing load yields no contents, so the result is an empty string rather than an
        // error.
        val loadedContents = runCatching {
            bibleModuleTextRepository.loadChapterContents(
                moduleAbbreviation = state.moduleAbbreviation,
                bookNumber = nativePin.book,
                chapterNumbers = listOf(nativePin.chapter),
                shownFeatures = features,
            )
        }.getOrElse { emptyList() }
        return BibleSpeakableVerseText.plainText(loadedContents, nativePin.chapter, nativePin.verse)
    }

    /**
     * Binds the TTS session's native→pivot pin converter to the currently open Bible module.
     */
    internal fun bindTtsNativeVersePinToPivotConverter() {
        // The module abbreviation is read once when binding, so the converter keeps using that
        // module until this method is called again.
        val moduleAbbreviation = stateFlow.value.moduleAbbreviation
        ttsSession.nativeVersePinToPivot = { nativePin ->
            pronunciationPinNumbering.toPivotFromModuleNative(moduleAbbreviation, nativePin)
        }
    }

    /**
     * Speaks the verse in the Word pronunciation editor using the editor’s **unsaved** draft
     * (respelling / IPA fields) for the target word — not the last lexicon entry on disk.
     */
    internal fun previewWordPronunciationInVerse() {
        // Acts as a toggle: while the verse preview is speaking, calling it again stops the
        // preview.
        val editor = stateFlow.value.wordPronunciationEditor ?: return
        if (editor.versePreviewSpeaking) {
            stopWordPronunciationVersePreview()
            return
        }
        if (!editor.canShowVerseText) return
        val plainText = editor.versePlainText
        if (plainText.isBlank() || !ttsSession.available) return
        val word = editor.word.trim()
        val respelling = editor.respelling.text.trim().takeIf(String::isNotEmpty)
        val ipa = editor.ipa.text.trim().takeIf(String::isNotEmpty)
        // A draft entry is built from the unsaved fields, with blank fields as null, under the
        // editor's effective pin.
        val draftEntry = PronunciationLexiconEntry(
            word = word,
            respelling = respelling,
            ipa = ipa,
            pin = editor.effectivePin,
        )
        val baseLexicon = wordPronunciation.wordPronunciationLexicon
            ?: PronunciationLexicon(editor.languageTag.substringBefore('-'), emptyList())
        // The draft replaces or adds the matching entry in a copy used only for this preview; with
        // an empty word the lexicon is used unchanged.
        val previewLexicon = if (word.isEmpty()) baseLexicon else baseLexicon.upsert(draftEntry)
        val preparer = TtsTextPreparer(lexiconProvider = { _, _ -> previewLexicon })
        // The verse text is rewritten with the preview lexicon for this verse and form, without
        // phoneme markup, before being spoken.
        val result = preparer.applyLexicon(
            text = plainText,
            lexicon = previewLexicon,
            versePin = editor.verseLookupPin,
            form = editor.form,
            supportsPhonemes = false,
        )
        val spokenText = result.text.trim()
        if (spokenText.isEmpty()) return
        val ttsPreferences = syncedSettings.ttsPreferences.normalized()
        // Any earlier preview job is cancelled so only one job updates the speaking flag.
        wordPronunciationVersePreviewObserveJob?.cancel()
        wordPronunciationVersePreviewObserveJob = scope.launch {
            val voiceSelection = tts.resolveBibleTtsVoiceSelection()
            ttsSession.pronunciationForm = editor.form
            // The generation returned by start identifies this request, so the wait below ends
            // when this speech finishes or another start replaces it.
            val generation = ttsSession.start(TtsStartRequest(
                units = listOf(SpeakUnit(text = spokenText, id = "pronunciation-verse-preview")),
                title = editor.word,
                rate = ttsPreferences.rate,
                pitch = ttsPreferences.biblePitch,
                voice = voiceSelection,
            ))
            setWordPronunciationVersePreviewSpeaking(true)
            try {
                ttsSession.state.first { !it.isSpeaking || it.sessionGeneration != generation }
            } finally {
                setWordPronunciationVersePreviewSpeaking(false)
            }
        }
    }

    /**
     * Stops the verse preview; the session itself is stopped only when the preview was marked as
     * speaking or the current unit is the preview's, so speech started elsewhere keeps running.
     */
    internal fun stopWordPronunciationVersePreview() {
        val editor = stateFlow.value.wordPronunciationEditor
        val ttsState = ttsSession.state.value
        val stoppedOwnPreview = editor?.versePreviewSpeaking == true ||
            ttsState.currentUnitId == "pronunciation-verse-preview"
        wordPronunciationVersePreviewObserveJob?.cancel()
        wordPronunciationVersePreviewObserveJob = null
        setWordPronunciationVersePreviewSpeaking(false)
        // The state is read before the flag is reset, so the check uses the values from before
        // this call.
        if (stoppedOwnPreview && ttsState.isSpeaking) ttsSession.stop()
    }

    private fun setWordPronunciationVersePreviewSpeaking(speaking: Boolean) {
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            // An unchanged flag returns the same state, so no update is emitted.
            if (editor.versePreviewSpeaking == speaking) return@update state
            state.copy(wordPronunciationEditor = editor.copy(versePreviewSpeaking = speaking))
        }
    }
}
