package ua.fenvovan.mp.feature.bible.window.tts

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexicon
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationLexiconRepository
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState

private const val WORD_PRONUNCIATION_ACCENT_PLACEHOLDER = 'Ŧ'

suspend fun BibleWindowWordPronunciationController.setWordPronunciationSet(
    editor: WordPronunciationEditorState,
    repository: PronunciationLexiconRepository,
    normalizedSetId: String,
) {
    // Keeps only the primary subtag of the language tag, e.g. "uk-UA" becomes "uk"; a blank tag
    // falls back to "en".
    val language =
        editor.languageTag
            .substringBefore('-')
            .ifBlank { "en" }
    // A set with nothing stored for this language gets an empty lexicon, so the editor still opens
    // with no entries.
    val lexicon =
        repository.load(normalizedSetId, language)
            ?: PronunciationLexicon(language, emptyList())
    setWordPronunciationLexicon(lexicon)
    val availableSetIds =
        resolveWordPronunciationSetIds(
            repository = repository,
            currentSetId = normalizedSetId,
        )
    val ttsPreferences = syncedSettings.ttsPreferences.normalized()
    // Null when the set is already selected, so unchanged preferences are neither written back nor
    // sent to the TTS session.
    val updatedPreferences =
        if (ttsPreferences.lexiconSetName != normalizedSetId) {
            ttsPreferences.copy(lexiconSetName = normalizedSetId)
        } else {
            null
        }
    updatedPreferences?.let { preferences ->
        syncedSettings.ttsPreferences = preferences
        ttsSession.setLexiconSetName(normalizedSetId)
    }
    loadWordPronunciationEntry(
        lexicon = lexicon,
        word = editor.word,
        effectivePin = editor.effectivePin,
        contextPin = editor.contextPin,
        selectedSetId = normalizedSetId,
        availableSetIds = availableSetIds,
        languageTag = editor.languageTag,
        bookAbbreviation = editor.bookAbbreviation,
        form = editor.form,
        filterText = editor.filterText,
        filterFromBeginning = editor.filterFromBeginning,
        listShown = editor.listShown,
    )
    // The new preferences reach the UI state only after the entry has been loaded for the new set.
    updatedPreferences?.let { preferences ->
        stateFlow.update { it.copy(ttsPreferences = preferences) }
    }
}
