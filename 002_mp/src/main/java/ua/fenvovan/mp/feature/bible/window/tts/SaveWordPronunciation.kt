/*
 * Saves one pronunciation for a word and spreads the change to storage, the cached lexicon, the
 * TTS session, the synced TTS preferences and the editor state. The lexicon comes from the cache,
 * the repository or a new empty one. The entry written keeps the other form's value from any
 * earlier entry. Preferences are written only when the lexicon set or form changed. Any such
 * change is also recorded as pending persistence in the state.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconEntry
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState

internal suspend fun BibleWindowWordPronunciationController.saveWordPronunciation(
    editor: WordPronunciationEditorState,
    repository: PronunciationLexiconRepository,
    word: String,
    pin: PronunciationVersePin?,
    value: String,
) {
    // As on delete: "en-US" gives "en", and a blank tag falls back to "en".
    val language = editor.languageTag.substringBefore('-').ifBlank { "en" }
    // The cached lexicon is tried first, then the repository, then an empty lexicon for this
    // language.
    val existingLexicon = wordPronunciationLexicon
        ?: repository.load(editor.setId, language)
        ?: PronunciationLexicon(language, emptyList())
    // A pinned entry is looked up first, then the unpinned one. It is used only to carry over the
    // form that is not being edited.
    val previous = existingLexicon.lookup(word, pin) ?: existingLexicon.lookup(word, null)
    // This is the trimmed text of the field for the active form. If it is empty, the entry falls
    // back to value.
    val preferredField = when (editor.form) {
        PronunciationForm.RESPELLING -> editor.respelling.text.trim()
        PronunciationForm.IPA -> editor.ipa.text.trim()
    }
    // Only the active form takes the new text. The other form is copied from previous, so saving a
    // respelling keeps an existing IPA and the reverse.
    val entry = when (editor.form) {
        PronunciationForm.RESPELLING -> PronunciationLexiconEntry(
            word = word,
            respelling = preferredField.ifEmpty { value },
            ipa = previous?.ipa,
            pin = pin,
        )
        PronunciationForm.IPA -> PronunciationLexiconEntry(
            word = word,
            respelling = previous?.respelling,
            ipa = preferredField.ifEmpty { value },
            pin = pin,
        )
    }
    val updated = existingLexicon.upsert(entry)
    repository.save(editor.setId, updated)
    wordPronunciationLexicon = updated
    // The set and form are assigned to the session before prepareLexicon is called.
    ttsSession.lexiconSetName = editor.setId
    ttsSession.pronunciationForm = editor.form
    ttsSession.prepareLexicon(language)
    val prefs = syncedSettings.ttsPreferences.normalized()
    // nextPrefs is non-null only when the set or form differs from the normalized preferences.
    // Otherwise nothing is written back.
    val nextPrefs = if (
        prefs.lexiconSetName != editor.setId ||
        prefs.pronunciationForm != editor.form
    ) {
        prefs.copy(
            lexiconSetName = editor.setId,
            pronunciationForm = editor.form,
        )
    } else {
        null
    }
    nextPrefs?.let { syncedSettings.ttsPreferences = it }

    // The baselines take value for the active form and the previous entry's other form, trimmed.
    // An absent previous gives an empty string.
    val savedRespelling = when (editor.form) {
        PronunciationForm.RESPELLING -> value
        PronunciationForm.IPA -> previous?.respelling.orEmpty()
    }.trim()
    val savedIpa = when (editor.form) {
        PronunciationForm.RESPELLING -> previous?.ipa.orEmpty()
        PronunciationForm.IPA -> value
    }.trim()
    stateFlow.update { state ->
        val currentEditor = state.wordPronunciationEditor
        if (currentEditor == null) {
            state
        } else {
            // The pin is stored without its occurrence, which goes in a separate field. pinEnabled
            // follows whether a pin was given. baselinePin keeps the full pin.
            val updatedEditor = currentEditor.copy(
                word = word,
                pin = pin?.copy(occurrence = null),
                occurrence = pin?.occurrence,
                pinEnabled = pin != null,
                hasExistingEntry = true,
                baselineWord = word,
                baselineRespelling = savedRespelling,
                baselineIpa = savedIpa,
                baselinePin = pin,
                rows = buildWordPronunciationRows(
                    lexicon = updated,
                    filterText = currentEditor.filterText,
                    fromBeginning = currentEditor.filterFromBeginning,
                    bookAbbreviation = currentEditor.bookAbbreviation,
                    form = currentEditor.form,
                ),
                totalEntryCount = updated.entries.size,
            )
            // New preferences replace any pending persistence. With no change, the pending value
            // already in the state is kept.
            val pendingPersistence = nextPrefs ?: state.pendingTtsProfilePersistence
            state.copy(
                wordPronunciationEditor = updatedEditor,
                pendingTtsProfilePersistence = pendingPersistence,
            )
        }
    }
}
