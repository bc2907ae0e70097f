/*
 * Runs the per-word pronunciation editor of a Bible window: it opens on a single word selected in
 * action mode, loads a pronunciation lexicon for the chosen set and language, and publishes a
 * WordPronunciationEditorState into the shared window state flow. The loaded lexicon is kept in
 * wordPronunciationLexicon, which the selection, filter, form and row-building methods read;
 * opening the editor or switching the set fills it, and dismissing the editor clears it. Field
 * edits are applied as copies inside stateFlow.update, while loading, saving and deleting run on
 * the store scope. Preference changes go to the synced settings first, then into the TTS session
 * and window state. Verse pinning and verse context are handed to the place controller reached
 * through the view model.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.BibleSpeakableVerseText
import ua.fenvovan.mp.domain.tts.BibleVerseWordOccurrences
import ua.fenvovan.mp.domain.tts.SpeakUnit
import ua.fenvovan.mp.domain.tts.TtsSession
import ua.fenvovan.mp.domain.tts.TtsStartRequest
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconEntry
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePinNumbering
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationListRow
import ua.fenvovan.mp.feature.bible.tts.formatPronunciationPlace
import ua.fenvovan.mp.feature.bible.tts.pronunciationDisplayValue
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowSyncedSettings
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.actionmode.BibleWindowActionModeController
import ua.fenvovan.mp.feature.module.appearanceStyleAutoSelectLanguageLabel

private const val WORD_PRONUNCIATION_ACCENT_PLACEHOLDER = 'Ŧ'

/**
 * Switches the open editor to another lexicon set while keeping its word, pin, form, filter and
 * list visibility. It reloads the lexicon, stores it, updates the preferences only when the set
 * really changed, and then rebuilds the editor through loadWordPronunciationEntry.
 */
suspend fun BibleWindowWordPronunciationController.setWordPronunciationSet(
    editor: WordPronunciationEditorState,
    repository: PronunciationLexiconRepository,
    normalizedSetId: String,
) {
    // Only the primary language subtag is used for loading, so "uk-UA" gives "uk"; a blank tag
    // falls back to "en".
    val language =
        editor.languageTag
            .substringBefore('-')
            .ifBlank { "en" }
    // A set with no saved lexicon for this language becomes an empty lexicon, so the editor still
    // opens with an empty list.
    val lexicon =
        repository.load(normalizedSetId, language)
            ?: PronunciationLexicon(language, emptyList())
    // The lexicon is stored before the editor is rebuilt because filter and selection calls made
    // afterwards read this field, not the state.
    wordPronunciationLexicon = lexicon
    val availableSetIds =
        resolveWordPronunciationSetIds(
            repo = repository,
            currentSetId = normalizedSetId,
        )
    // A null updatedPreferences means the set was already the preferred one, and both writes below
    // are skipped.
    val ttsPreferences = syncedSettings.ttsPreferences.normalized()
    val updatedPreferences =
        if (ttsPreferences.lexiconSetName != normalizedSetId) {
            ttsPreferences.copy(lexiconSetName = normalizedSetId)
        } else {
            null
        }
    updatedPreferences?.let { preferences ->
        syncedSettings.ttsPreferences = preferences
        // The TTS session is told the new set name together with the preference, so later speech
        // uses the same lexicon set the editor shows.
        ttsSession.lexiconSetName = normalizedSetId
    }
    // Passes the editor's effective pin (including any occurrence) as the lookup pin, so an entry
    // pinned to the current occurrence is found again in the new set.
    loadWordPronunciationEntry(
        lexicon = lexicon,
        word = editor.word,
        pin = editor.effectivePin,
        contextPin = editor.contextPin,
        setId = normalizedSetId,
        availableSetIds = availableSetIds,
        languageTag = editor.languageTag,
        bookAbbreviation = editor.bookAbbreviation,
        form = editor.form,
        filterText = editor.filterText,
        filterFromBeginning = editor.filterFromBeginning,
        listShown = editor.listShown,
    )
    // The window state gets the new preferences only after the editor state has been rebuilt.
    updatedPreferences?.let { preferences ->
        stateFlow.update { it.copy(ttsPreferences = preferences) }
    }
}

/** Editor de pronunciación por palabra. */
class BibleWindowWordPronunciationController(
    private val store: BibleWindowStateStore,
    internal val syncedSettings: BibleWindowSyncedSettings,
    private val viewModel: BibleWindowViewModel,
    private val toNativeLoadReference: (String, BibleReference) -> BibleReferenceNative,
    internal val ttsSession: TtsSession,
    private val pronunciationLexiconRepository: PronunciationLexiconRepository?,
    private val languageDisplayNameProvider: LanguageDisplayNameProvider?,
    private val pronunciationPinNumbering: PronunciationVersePinNumbering,
) {
    /**
     * The scope and state flow belong to the shared store, so every update here is seen by the
     * other window controllers.
     */
    private val scope: CoroutineScope = store.scope
    internal val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow
    /**
     * The lexicon behind the open editor; it is null while no editor is open, and methods that
     * need it return early then.
     */
    internal var wordPronunciationLexicon: PronunciationLexicon? = null

    /**
     * Sibling controllers are read through the view model on each access instead of being held as
     * fields.
     */
    private val actionMode: BibleWindowActionModeController get() = viewModel.actionMode
    private val tts: BibleWindowTtsController get() = viewModel.tts
    private val wordPronunciationPlace: BibleWindowWordPronunciationPlaceController get() = viewModel.wordPronunciationPlace

    // --- Open / load / select / filter / word / respelling / toggles ---------------------

    internal fun openWordPronunciationEditor() {
        // The editor needs a repository, exactly one selected verse with a verse number, and
        // exactly one selected word in it; otherwise the call does nothing.
        val repo = pronunciationLexiconRepository ?: return
        val before = stateFlow.value
        val selection = before.actionMode.verseSelection
        if (selection.versesAndWords.keys.size != 1) return
        val verse = selection.versesAndWords.keys.single()
        val verseNumber = verse.verseNumber ?: return
        val selectedWords = selection.selectedWordsInVerse(verse) ?: return
        if (selectedWords.size != 1) return
        val selectedWordNumber = selectedWords.single()
        // The selected word's plain text has punctuation stripped, so a selection such as
        // "Bethel," looks up "Bethel"; a word that is only punctuation stops here.
        val selectedText = BibleSpeakableVerseText.plainText(
            before.chapterContents, verse.chapterNumber, verseNumber, selectedWords
        )
        val word = BibleVerseWordOccurrences.stripPunctuation(selectedText)
        if (word.isEmpty()) return
        // Ocurrencia de la palabra seleccionada dentro de su versículo.
        val selectionOccurrence = BibleVerseWordOccurrences.occurrenceOfSelectedWord(
            before.chapterContents,
            verse.chapterNumber,
            verseNumber,
            selectedWordNumber,
            word,
        )
        // The current reference is turned into the module's native numbering so that its book
        // number can be passed to the pivot conversion below.
        val nativeReference = toNativeLoadReference(before.moduleAbbreviation, before.currentReference)
        // El pin de contexto se pasa a la numeración pivote desde la numeración nativa del módulo.
        val nativeBook = nativeReference.bookNumber
        val contextPin = pronunciationPinNumbering.toPivotFromModuleNative(
            before.moduleAbbreviation,
            nativeBook,
            verse.chapterNumber,
            verseNumber
        )
        // With no set in the preferences, the default set id is used; the same id is always
        // offered by resolveWordPronunciationSetIds.
        val lexiconSetId = syncedSettings.ttsPreferences.lexiconSetName ?: "Google-TTS"
        val bookAbbreviation = before.bookAbbreviation.ifBlank { before.bookTitle }
        // Action mode is exited before the coroutine starts, so the selection is no longer active
        // while the lexicon loads.
        actionMode.exitActionMode()
        scope.launch {
            // The language comes from the resolved TTS voice, not from the module, with "en" when
            // the voice reports no tag.
            val resolved = tts.resolveBibleTtsVoiceSelection()
            val languageTag = resolved.languageTag.ifBlank { "en" }
            // Datos del submenú de motor y voz TTS para el selector del editor.
            val ttsEngineVoiceSubmenuData =
                tts.ttsEngineVoicePickerController.loadSubmenuData(languageTag)
            // Here the lexicon is loaded with the full voice tag, and only the empty fallback
            // lexicon is given the primary subtag as its language.
            val lexicon = repo.load(lexiconSetId, languageTag)
                ?: PronunciationLexicon(languageTag.substringBefore('-'), emptyList())
            wordPronunciationLexicon = lexicon
            val form = syncedSettings.ttsPreferences.normalized().pronunciationForm
            val setIds = resolveWordPronunciationSetIds(repo, lexiconSetId)
            // An entry pinned to this verse or an unpinned one both count; when either exists the
            // list opens filtered to the word so the entry is visible at once.
            val hasEnhancement = lexicon.lookup(word, contextPin) != null || lexicon.lookup(word, null) != null
            // The context pin is passed both as lookup pin and as context, so a verse-specific
            // entry wins over an unpinned one for the same word.
            loadWordPronunciationEntry(
                lexicon = lexicon,
                word = word,
                pin = contextPin,
                contextPin = contextPin,
                setId = lexiconSetId,
                availableSetIds = setIds,
                languageTag = lexicon.language.ifBlank { languageTag },
                bookAbbreviation = bookAbbreviation,
                form = form,
                filterText = if (hasEnhancement) word else "",
                filterFromBeginning = true,
                listShown = hasEnhancement || word.isEmpty(),
                selectionOccurrence = selectionOccurrence,
            )
            // The voice submenu data is added in a separate update after the editor state has been
            // published.
            stateFlow.update {
                it.copy(ttsEngineVoiceSubmenu = ttsEngineVoiceSubmenuData)
            }
        }
    }

    /**
     * Builds a fresh editor state from the lexicon for one word and publishes it, replacing any
     * earlier editor. The baseline fields record what was loaded so the editor state can tell
     * whether the draft differs; the verse context is refreshed afterwards because the pin may
     * have changed.
     */
    internal fun loadWordPronunciationEntry(
        lexicon: PronunciationLexicon,
        word: String,
        pin: PronunciationVersePin?,
        contextPin: PronunciationVersePin?,
        setId: String,
        availableSetIds: List<String>,
        languageTag: String,
        bookAbbreviation: String,
        form: PronunciationForm,
        filterText: String,
        filterFromBeginning: Boolean,
        listShown: Boolean,
        selectionOccurrence: Int? = null,
    ) {
        val preferences = syncedSettings.ttsPreferences.normalized()
        // A pinned entry is preferred; when none matches the pin, the unpinned entry for the same
        // word is used.
        val exactEntry = lexicon.lookup(word, pin) ?: lexicon.lookup(word, null)
        val entryPin = exactEntry?.pin
        // The form is pinned when the loaded entry is pinned, or when pinning to the current
        // position is on by default and a context verse exists.
        val pinToCurrent = entryPin != null || (preferences.pinToCurrentPositionByDefault && contextPin != null)
        // El pin del formulario va sin ocurrencia; la ocurrencia se lleva aparte.
        val targetPin = when {
            entryPin != null -> entryPin.copy(occurrence = null)
            pinToCurrent -> contextPin?.copy(occurrence = null)
            else -> null
        }
        val languageLabel = appearanceStyleAutoSelectLanguageLabel(languageTag, "en", languageDisplayNameProvider)
        val storedRespelling = exactEntry?.respelling?.takeIf { it.isNotBlank() }
        val storedIpa = exactEntry?.ipa?.takeIf { it.isNotBlank() }
        // Each field falls back to the other stored form and finally to the word; with the
        // respelling form, an entry with only IPA fills the respelling field with that IPA text,
        // and a word with no entry shows the word itself.
        val respellingText = when (form) {
            PronunciationForm.RESPELLING -> storedRespelling ?: storedIpa ?: word
            PronunciationForm.IPA -> storedRespelling ?: word
        }
        val ipaText = when (form) {
            PronunciationForm.RESPELLING -> storedIpa ?: ""
            PronunciationForm.IPA -> storedIpa ?: storedRespelling ?: ""
        }
        // The stored occurrence wins; the occurrence of the selected word is used only when the
        // form is pinned.
        val occurrence = entryPin?.occurrence ?: selectionOccurrence?.takeIf { pinToCurrent }
        // The baseline pin is the form pin with its occurrence put back and normalized, which is
        // the pin an existing entry must match exactly.
        val effectiveBaselinePin = if (pinToCurrent) {
            targetPin?.copy(occurrence = occurrence)?.normalized()
        } else {
            null
        }
        // This exact match can be false even when the lookup above found an entry, for example
        // when only an unpinned entry exists but the form is pinned to the current verse.
        val hasExactEntry = lexicon.entries.any { it.word == word.trim() && it.pin == effectiveBaselinePin }
        // The editor is built inside the update so the module abbreviation comes from the same
        // state snapshot that gets replaced.
        stateFlow.update { state ->
            state.copy(
                wordPronunciationEditor = wordPronunciationPlace.withWordPronunciationUiPlace(
                    WordPronunciationEditorState(
                        languageTag = languageTag,
                        languageLabel = languageLabel,
                        moduleAbbreviation = state.moduleAbbreviation,
                        setId = setId,
                        availableSetIds = availableSetIds,
                        bookAbbreviation = bookAbbreviation,
                        word = word,
                        form = form,
                        respelling = textFieldValueEndingAt(respellingText),
                        ipa = textFieldValueEndingAt(ipaText),
                        contextPin = contextPin?.copy(occurrence = null),
                        pin = targetPin,
                        pinEnabled = pinToCurrent,
                        occurrence = occurrence,
                        pinToCurrentPositionByDefault = preferences.pinToCurrentPositionByDefault,
                        hasExistingEntry = hasExactEntry,
                        // La palabra de referencia va recortada, igual que las entradas del léxico.
                        baselineWord = word.trim(),
                        baselineRespelling = respellingText.trim(),
                        baselineIpa = ipaText.trim(),
                        baselinePin = effectiveBaselinePin,
                        listShown = listShown,
                        filterText = filterText,
                        filterFromBeginning = filterFromBeginning,
                        rows = buildWordPronunciationRows(
                            lexicon = lexicon,
                            filterText = filterText,
                            fromBeginning = filterFromBeginning,
                            bookAbbreviation = bookAbbreviation,
                            form = form,
                            moduleAbbreviation = state.moduleAbbreviation,
                        ),
                        totalEntryCount = lexicon.entries.size,
                    ),
                    moduleAbbreviation = state.moduleAbbreviation,
                ),
            )
        }
        // Occurrence limits and verse text depend on the new word and pin, so they are reloaded
        // after the state is published.
        wordPronunciationPlace.refreshWordPronunciationVerseContext()
    }

    /**
     * Loads a row picked from the list into the editor; the row is found by trimmed word and by a
     * pin that must match exactly, occurrence included.
     */
    internal fun selectWordPronunciationEntry(word: String, pin: PronunciationVersePin?) {
        val lexicon = wordPronunciationLexicon ?: return
        val editor = stateFlow.value.wordPronunciationEditor ?: return
        val normalizedWord = word.trim()
        val entry = lexicon.entries.firstOrNull { it.word == normalizedWord && it.pin == pin } ?: return
        val targetPin = entry.pin
        // As in loadWordPronunciationEntry, the form pin drops the occurrence and the occurrence
        // is kept in its own field.
        val formPin = targetPin?.copy(occurrence = null)
        val occurrence = targetPin?.occurrence
        // Same fallback order as when loading: respelling, then IPA, then the word; the IPA field
        // falls back to the respelling, then to empty.
        val respelling = when (editor.form) {
            PronunciationForm.RESPELLING -> entry.respelling?.takeIf { it.isNotBlank() } ?: entry.ipa?.takeIf { it.isNotBlank() } ?: entry.word
            PronunciationForm.IPA -> entry.respelling?.takeIf { it.isNotBlank() } ?: entry.word
        }
        val ipa = when (editor.form) {
            PronunciationForm.RESPELLING -> entry.ipa?.takeIf { it.isNotBlank() }.orEmpty()
            PronunciationForm.IPA -> entry.ipa?.takeIf { it.isNotBlank() }
                ?: entry.respelling?.takeIf { it.isNotBlank() }
                .orEmpty()
        }
        // The baseline keeps the full pin with occurrence, so saving without changes is recognized
        // as matching this entry.
        val baselineEffectivePin = targetPin?.normalized()
        // The editor is read again inside the update so the filter and book fields reflect the
        // latest state, not the snapshot taken above.
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor ?: return@update state
            state.copy(
                wordPronunciationEditor = wordPronunciationPlace.withWordPronunciationUiPlace(
                    current.copy(
                        word = entry.word,
                        respelling = textFieldValueEndingAt(respelling),
                        ipa = textFieldValueEndingAt(ipa),
                        pin = formPin,
                        pinEnabled = targetPin != null,
                        occurrence = occurrence,
                        baselineWord = entry.word,
                        baselineRespelling = respelling.trim(),
                        baselineIpa = ipa.trim(),
                        baselinePin = baselineEffectivePin,
                        hasExistingEntry = true,
                        rows = buildWordPronunciationRows(
                            lexicon = lexicon,
                            filterText = current.filterText,
                            fromBeginning = current.filterFromBeginning,
                            bookAbbreviation = current.bookAbbreviation,
                            form = current.form,
                            moduleAbbreviation = state.moduleAbbreviation,
                        ),
                        totalEntryCount = lexicon.entries.size,
                    ),
                    moduleAbbreviation = state.moduleAbbreviation,
                ),
            )
        }
        // A different pin may point at a different verse, so the verse text and occurrence count
        // are reloaded.
        wordPronunciationPlace.refreshWordPronunciationVerseContext()
    }

    /**
     * Only the filter text and rows change; the lexicon stays the one loaded when the editor
     * opened.
     */
    internal fun setWordPronunciationFilterText(text: String) {
        val lexicon = wordPronunciationLexicon ?: return
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor ?: return@update state
            state.copy(
                wordPronunciationEditor = current.copy(
                    filterText = text,
                    rows = buildWordPronunciationRows(
                        lexicon = lexicon,
                        filterText = text,
                        fromBeginning = current.filterFromBeginning,
                        bookAbbreviation = current.bookAbbreviation,
                        form = current.form,
                    ),
                ),
            )
        }
    }

    /**
     * Toggles between prefix matching and substring matching and rebuilds the rows with the
     * current filter text.
     */
    internal fun setWordPronunciationFilterFromBeginning(fromBeginning: Boolean) {
        val lexicon = wordPronunciationLexicon ?: return
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor ?: return@update state
            state.copy(
                wordPronunciationEditor = current.copy(
                    filterFromBeginning = fromBeginning,
                    rows = buildWordPronunciationRows(
                        lexicon = lexicon,
                        filterText = current.filterText,
                        fromBeginning = fromBeginning,
                        bookAbbreviation = current.bookAbbreviation,
                        form = current.form,
                    ),
                ),
            )
        }
    }

    /**
     * Changing the word does not rebuild the list; it only rechecks whether an exact entry exists
     * and reloads the verse context, since the occurrence count depends on the word.
     */
    internal fun setWordPronunciationWord(word: String) {
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor ?: return@update state
            val next = current.copy(word = word)
            state.copy(
                wordPronunciationEditor = next.copy(
                    hasExistingEntry = wordPronunciationHasExactEntry(next.word, next.effectivePin),
                ),
            )
        }
        wordPronunciationPlace.refreshWordPronunciationVerseContext()
    }

    /**
     * The text field value is stored as given, keeping the caret and selection the field reports.
     */
    internal fun setWordPronunciationRespelling(value: TextFieldValue) {
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor ?: return@update state
            state.copy(
                wordPronunciationEditor = current.copy(respelling = value),
            )
        }
    }

    internal fun setWordPronunciationIpa(value: TextFieldValue) {
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor ?: return@update state
            state.copy(
                wordPronunciationEditor = current.copy(ipa = value),
            )
        }
    }

    /**
     * Indica si el léxico cargado ya tiene una entrada exacta para la palabra (recortada)
     * y el pin dados.
     */
    internal fun wordPronunciationHasExactEntry(word: String, pin: PronunciationVersePin?): Boolean {
        // Without a loaded lexicon, or with a blank word, there is never an existing entry.
        val lexicon = wordPronunciationLexicon ?: return false
        val normalizedWord = word.trim()
        if (normalizedWord.isEmpty()) return false
        // The pin must be equal as a whole, so an entry pinned to a verse does not match a query
        // with no pin or with another occurrence.
        return lexicon.entries.any { it.word == normalizedWord && it.pin == pin }
    }

    /**
     * Flips the default for pinning to the current verse in the preferences and in the open
     * editor; the editor's current pin is left unchanged.
     */
    internal fun toggleWordPronunciationPinToCurrentByDefault() {
        val current = syncedSettings.ttsPreferences.normalized()
        val next = current.copy(
            pinToCurrentPositionByDefault = !current.pinToCurrentPositionByDefault
        )
        // The settings are written before the state update, so the state's preferences and the
        // synced settings end up holding the same object.
        syncedSettings.ttsPreferences = next
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor
            state.copy(
                ttsPreferences = next,
                wordPronunciationEditor = editor?.let {
                    it.copy(
                        pinToCurrentPositionByDefault = next.pinToCurrentPositionByDefault,
                    )
                },
            )
        }
    }

    // --- IPA input helpers, toggles, save/delete/preview, dismiss, form/set switches ----------

    internal fun placeWordPronunciationAccent() {
        // Accent placement applies only to the respelling field; with the IPA form, or when the
        // caret position allows no change, the state is returned unchanged.
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            if (editor.form != PronunciationForm.RESPELLING) return@update state
            val updated = insertPronunciationAccentAtCaret(editor.respelling)
            if (updated == editor.respelling) return@update state
            state.copy(
                wordPronunciationEditor = editor.copy(respelling = updated),
            )
        }
    }

    /**
     * Quita las marcas de acento del campo de la forma activa: el acento agudo combinante
     * en la respelling, o las marcas de acento primario y secundario en la IPA.
     */
    internal fun clearWordPronunciationEmphasis() {
        // Returning the same state when nothing was removed avoids emitting an update; after a
        // removal the caret goes to the end of the text.
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            when (editor.form) {
                PronunciationForm.RESPELLING -> {
                    val cleared = editor.respelling.text.replace("\u0301", "")
                    if (cleared == editor.respelling.text) return@update state
                    state.copy(
                        wordPronunciationEditor = editor.copy(
                            respelling = textFieldValueEndingAt(cleared),
                        ),
                    )
                }
                PronunciationForm.IPA -> {
                    val cleared = editor.ipa.text.replace("\u02C8", "").replace("\u02CC", "")
                    if (cleared == editor.ipa.text) return@update state
                    state.copy(
                        wordPronunciationEditor = editor.copy(
                            ipa = textFieldValueEndingAt(cleared),
                        ),
                    )
                }
            }
        }
    }

    /** Inserta un carácter en la selección del campo IPA si la forma activa es IPA. */
    internal fun insertWordPronunciationIpaCharacter(character: String) {
        // Replaces the current selection with the character and puts the caret right after it; for
        // example "abc" with 1..2 selected and "x" gives "axc" with the caret at 2.
        if (character.isEmpty()) return
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            if (editor.form != PronunciationForm.IPA) return@update state
            val current = editor.ipa
            // Selection bounds are clamped to the text length, and min and max are used so a
            // reversed selection also works.
            val start = current.selection.min.coerceIn(0, current.text.length)
            val end = current.selection.max.coerceIn(0, current.text.length)
            val nextText = current.text.replaceRange(start, end, character)
            val caret = start + character.length
            state.copy(
                wordPronunciationEditor = editor.copy(
                    ipa = TextFieldValue(nextText, TextRange(caret)),
                ),
            )
        }
    }

    /**
     * Only the visibility flag flips; rows are kept so the list shows the same content when
     * reopened.
     */
    internal fun toggleWordPronunciationList() {
        stateFlow.update { state ->
            val editor = state.wordPronunciationEditor ?: return@update state
            state.copy(
                wordPronunciationEditor = editor.copy(listShown = !editor.listShown),
            )
        }
    }

    /**
     * Saving needs a repository, an open editor that allows saving, and non-empty text for the
     * active form; the write runs on the store scope with the trimmed word and the effective pin.
     */
    internal fun saveWordPronunciation() {
        val repo = pronunciationLexiconRepository ?: return
        val editor = stateFlow.value.wordPronunciationEditor ?: return
        if (!editor.canSave) return
        val word = editor.word.trim()
        val pronunciation = editor.activePronunciationText
        if (pronunciation.isEmpty()) return
        val pin = editor.effectivePin
        scope.launch {
            saveWordPronunciation(editor, repo, word, pin, pronunciation)
        }
    }

    /**
     * Deleting also needs the loaded lexicon, which is passed with the editor snapshot and the
     * effective pin to the coroutine that removes the entry.
     */
    internal fun deleteWordPronunciation() {
        val repo = pronunciationLexiconRepository ?: return
        val editor = stateFlow.value.wordPronunciationEditor ?: return
        if (!editor.canDelete) return
        val lexicon = wordPronunciationLexicon ?: return
        val pin = editor.effectivePin
        scope.launch {
            deleteWordPronunciation(lexicon, editor, pin, repo)
        }
    }

    /** Reproduce una vista previa de la palabra o de su pronunciación. */
    internal fun previewWordPronunciation(surfaceWord: Boolean) {
        // With surfaceWord the plain word is spoken; otherwise the active form's text is spoken,
        // falling back to the word when that field is empty.
        val editor = stateFlow.value.wordPronunciationEditor ?: return
        val pron = if (surfaceWord) {
            editor.word.trim()
        } else {
            editor.activePronunciationText.ifEmpty { editor.word.trim() }
        }
        // Nothing is spoken when the text is empty or the TTS session is not available.
        if (pron.isEmpty() || !ttsSession.available) return
        val preferences = syncedSettings.ttsPreferences.normalized()
        scope.launch {
            val voice = tts.resolveBibleTtsVoiceSelection()
            // La palabra tal cual se lee en modo respelling.
            ttsSession.pronunciationForm =
                if (surfaceWord) PronunciationForm.RESPELLING else editor.form
            // The preview starts a new session request with a single unit, using the saved rate
            // and Bible pitch.
            ttsSession.start(TtsStartRequest(
                units = listOf(SpeakUnit(pron, "pronunciation-preview")),
                title = editor.word,
                rate = preferences.rate,
                pitch = preferences.biblePitch,
                voice = voice,
            ))
        }
    }

    /**
     * The verse preview is stopped first, while the editor state still exists, so the stop can
     * tell whether the speech was its own.
     */
    internal fun dismissWordPronunciationEditor() {
        wordPronunciationPlace.stopWordPronunciationVersePreview()
        wordPronunciationLexicon = null
        stateFlow.update {
            it.copy(
                wordPronunciationEditor = null,
            )
        }
        // Cancela la selección de palabras individuales si la solicitó el editor de pronunciación.
        actionMode.cancelIndividualWordsSelectionIfRequested("tts_enhancement")
    }

    /**
     * When the preference already has this form, only the editor is switched, and only if it
     * differs; otherwise preferences, TTS session and editor all move to the new form.
     */
    internal fun setWordPronunciationForm(form: PronunciationForm) {
        val currentPreferences = syncedSettings.ttsPreferences.normalized()
        if (currentPreferences.pronunciationForm == form) {
            stateFlow.update { state ->
                val editor = state.wordPronunciationEditor ?: return@update state
                if (editor.form == form) return@update state
                state.copy(
                    wordPronunciationEditor = applyPronunciationForm(form, editor),
                )
            }
            return
        }
        val next = currentPreferences.copy(pronunciationForm = form)
        syncedSettings.ttsPreferences = next
        // The session's form is set with the preference so speech outside the editor uses the same
        // form.
        ttsSession.pronunciationForm = form
        stateFlow.update { state ->
            val current = state.wordPronunciationEditor
            state.copy(
                ttsPreferences = next,
                wordPronunciationEditor = current?.let { applyPronunciationForm(form, it) },
            )
        }
    }

    /**
     * A blank id becomes the default set id; choosing the set already shown does nothing, and the
     * reload runs on the store scope.
     */
    internal fun setWordPronunciationSet(setId: String) {
        val repo = pronunciationLexiconRepository ?: return
        val editor = stateFlow.value.wordPronunciationEditor ?: return
        val next = setId.trim().ifEmpty { "Google-TTS" }
        if (next == editor.setId) return
        scope.launch {
            setWordPronunciationSet(editor, repo, next)
        }
    }

    /**
     * Ids de los sets de pronunciación a ofrecer: los que lista el repositorio, más el set
     * actual y el predeterminado; recortados, sin vacíos, sin duplicados y ordenados.
     */
    internal suspend fun resolveWordPronunciationSetIds(
        repo: PronunciationLexiconRepository,
        currentSetId: String,
    ): List<String> {
        // For example sets "B" and " A" on disk with current "A" give ["A", "B", and the default
        // set id] after trimming, removing blanks and duplicates, and sorting.
        val fromDisk = repo.listSetIds()
        return (fromDisk + currentSetId + "Google-TTS")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
    }

    // --- Helpers (entries list, filter matching, accent/IPA caret edits, form fallback) --------

    internal fun buildWordPronunciationRows(
        lexicon: PronunciationLexicon,
        filterText: String,
        fromBeginning: Boolean,
        bookAbbreviation: String,
        form: PronunciationForm,
        moduleAbbreviation: String = stateFlow.value.moduleAbbreviation,
    ): List<WordPronunciationListRow> {
        // Rows are filtered by the normalized filter and sorted by lowercase word, with the
        // unpinned entry before pinned ones and pinned ones by chapter and verse; an empty filter
        // lists every entry.
        val normalizedFilter = normalizePronunciationFilterText(filterText)
        return lexicon.entries
            .filter { entry ->
                normalizedFilter.isEmpty() ||
                    entry.word.matchesPronunciationFilter(normalizedFilter, fromBeginning)
            }
            .sortedWith(
                compareBy<PronunciationLexiconEntry> { it.word.lowercase(Locale.ROOT) }
                    .thenBy { if (it.pin == null) 0 else 1 }
                    .thenBy { it.pin?.chapter ?: 0 }
                    .thenBy { it.pin?.verse ?: 0 },
            )
            .map { entry ->
                val entryPin = entry.pin
                // Pins are stored in the pivot numbering, so the place label is converted to the
                // module's current numbering before formatting.
                val displayPin = entryPin?.let {
                    pronunciationPinNumbering.toCurrentFromPivot(
                        moduleAbbreviation,
                        it,
                    )
                }
                WordPronunciationListRow(
                    entry.word,
                    entry.pin,
                    formatPronunciationPlace(displayPin, bookAbbreviation, true),
                    pronunciationDisplayValue(entry.respelling, entry.ipa, form),
                )
            }
    }

    private fun String.matchesPronunciationFilter(
        normalizedFilter: String,
        fromBeginning: Boolean,
    ): Boolean {
        // The word gets the same normalization as the filter, so matching ignores case,
        // surrounding spaces and combining acute accents.
        val normalizedWord = normalizePronunciationFilterText(this)
        return if (fromBeginning) {
            normalizedWord.startsWith(normalizedFilter)
        } else {
            normalizedWord.contains(normalizedFilter)
        }
    }

    private fun normalizePronunciationFilterText(text: String): String =
        text.trim()
            .lowercase(Locale.ROOT)
            .replace("\u0301", "")

    /**
     * The caret is put at the end of the text, as for any text loaded into a field.
     */
    internal fun textFieldValueEndingAt(text: String): TextFieldValue =
        TextFieldValue(text = text, selection = TextRange(text.length))

    private fun insertPronunciationAccentAtCaret(value: TextFieldValue): TextFieldValue {
        val start = value.selection.start
        val end = value.selection.end
        // A selection range, or a caret at the very start with no letter before it, leaves the
        // value unchanged.
        if (start != end || start <= 0) return value
        val withPlaceholder = buildString {
            append(value.text.substring(0, start))
            append('\u0166')
            append(value.text.substring(start))
        }
        val cleaned = withPlaceholder.replace("\u0301", "")
        val result = cleaned.replace("\u0166", "\u0301")
        // Removing accents before the caret can shorten the text, so the caret is shifted back by
        // them and placed right after the new accent.
        val removedBeforeCaret = value.text.substring(0, start).count { it == '\u0301' }
        // Accents removed before the caret shift it back by their count, and the +1 places it
        // after the new accent, never past the end of the text.
        val restoredCaret = (start - removedBeforeCaret + 1).coerceAtMost(result.length)
        return TextFieldValue(result, TextRange(restoredCaret))
    }

    /**
     * Switches the editor to a form, filling that form's field from the other one when it is blank
     * so the user does not start from an empty field; rows are rebuilt because their displayed
     * values depend on the form.
     */
    private fun applyPronunciationForm(
        form: PronunciationForm,
        editor: WordPronunciationEditorState,
    ): WordPronunciationEditorState {
        val lexicon = wordPronunciationLexicon
        val glif = when (form) {
            PronunciationForm.RESPELLING ->
                if (editor.respelling.text.isBlank()) {
                    // An empty respelling takes the trimmed IPA text, or the word when IPA is
                    // empty too.
                    val inherited = editor.ipa.text.trim().ifEmpty { editor.word }
                    editor.copy(respelling = textFieldValueEndingAt(inherited))
                } else {
                    editor
                }
            PronunciationForm.IPA ->
                if (editor.ipa.text.isBlank()) {
                    editor.copy(ipa = textFieldValueEndingAt(editor.respelling.text.trim()))
                } else {
                    editor
                }
        }
        return glif.copy(
            form = form,
            rows = if (lexicon != null) {
                buildWordPronunciationRows(
                    lexicon = lexicon,
                    filterText = glif.filterText,
                    fromBeginning = glif.filterFromBeginning,
                    bookAbbreviation = glif.bookAbbreviation,
                    form = form,
                )
            } else {
                glif.rows
            },
        )
    }
}
