/*
 * Deletes a word's lexicon entry for the given pin and brings the stored lexicon, the controller's
 * cached copy, the TTS session and the open editor into line with the result. The steps run in
 * order: remove, save, cache, prepare the session's lexicon, then reset the editor's fields and
 * rebuild its rows from the updated lexicon.
 */
package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState

internal suspend fun BibleWindowWordPronunciationController.deleteWordPronunciation(
    lexicon: PronunciationLexicon,
    editor: WordPronunciationEditorState,
    pin: PronunciationVersePin?,
    repository: PronunciationLexiconRepository,
) {
    val updated = lexicon.remove(editor.word, pin)
    repository.save(editor.setId, updated)
    wordPronunciationLexicon = updated
    // The language is the tag's part before the first hyphen, so "en-US" gives "en" and "uk" stays
    // "uk". A blank tag falls back to "en".
    ttsSession.prepareLexicon(editor.languageTag.substringBefore('-').ifBlank { "en" })
    stateFlow.update { state ->
        val currentEditor = state.wordPronunciationEditor ?: return@update state
        // The respelling field resets to the word itself and IPA is cleared. The baselines are set
        // to these same reset values.
        val resetRespelling = currentEditor.word
        state.copy(
            wordPronunciationEditor =
                currentEditor.copy(
                    respelling = textFieldValueEndingAt(resetRespelling),
                    ipa = textFieldValueEndingAt(""),
                    hasExistingEntry = false,
                    baselineWord = currentEditor.word.trim(),
                    baselineRespelling = resetRespelling.trim(),
                    baselineIpa = "",
                    baselinePin = currentEditor.effectivePin,
                    rows = buildWordPronunciationRows(
                        lexicon = updated,
                        filterText = currentEditor.filterText,
                        fromBeginning = currentEditor.filterFromBeginning,
                        bookAbbreviation = currentEditor.bookAbbreviation,
                        form = currentEditor.form,
                    ),
                    totalEntryCount = updated.entries.size,
                ),
        )
    }
}
