/*
 * Adapts the word pronunciation dialog to a Bible window. When an editor state exists, it shows
 * WordPronunciationDialog and turns the dialog's callbacks into BibleWindowUiEvents sent through
 * onEvent. Place picking goes straight to the caller's onPickPlace instead, and the voice menu
 * props pass through unchanged.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceMenuProps

/**
 * The word pronunciation dialog of a Bible window while its editor is open: each dialog action
 * goes to the window's view model as its event.
 */
@Composable
internal fun WordPronunciationEditorHost(
    hostSize: IntSize,
    state: WordPronunciationEditorState?,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onPickPlace: () -> Unit,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps = TtsEngineVoiceMenuProps(),
) {
    // A null state means the editor is closed, so nothing is composed and no events can be sent.
    if (state == null) return
    // The IPA menu branch reads state.form from this composition. When the form is IPA the event
    // asks for RESPELLING, and any other form asks for IPA.
    WordPronunciationDialog(
        hostSize = hostSize,
        state = state,
        onDismiss = { onEvent(BibleWindowUiEvent.DismissWordPronunciationEditor) },
        onMenuAction = { id ->
            when {
                // Branches are tried in order. A menu id made of SET_PREFIX followed by a set's id
                // sends that id with the prefix removed. Ids matching none of the three branches
                // send no event, because the when has no else.
                id.startsWith(WordPronunciationMenuIds.SET_PREFIX) ->
                    onEvent(BibleWindowUiEvent.SetWordPronunciationSet(id.removePrefix(WordPronunciationMenuIds.SET_PREFIX)))
                // The IPA entry switches between the IPA and the respelling form.
                id == WordPronunciationMenuIds.IPA -> onEvent(
                    BibleWindowUiEvent.SetWordPronunciationForm(
                        if (state.form == PronunciationForm.IPA) PronunciationForm.RESPELLING else PronunciationForm.IPA,
                    ),
                )
                // The toggle event carries no value, so the new pin setting is not chosen here.
                id == WordPronunciationMenuIds.DEFAULT_TO_CURRENT ->
                    onEvent(BibleWindowUiEvent.ToggleWordPronunciationPinToCurrentByDefault)
            }
        },
        onFilterTextChanged = { onEvent(BibleWindowUiEvent.SetWordPronunciationFilter(it)) },
        onFilterFromBeginningChanged = { onEvent(BibleWindowUiEvent.SetWordPronunciationFilterFromBeginning(it)) },
        onSelectEntry = { word, pin -> onEvent(BibleWindowUiEvent.SelectWordPronunciationEntry(word, pin)) },
        onWordChange = { onEvent(BibleWindowUiEvent.SetWordPronunciationWord(it)) },
        onRespellingChange = { onEvent(BibleWindowUiEvent.SetWordPronunciationRespelling(it)) },
        onIpaChange = { onEvent(BibleWindowUiEvent.SetWordPronunciationIpa(it)) },
        onAssignCurrentPlace = { onEvent(BibleWindowUiEvent.AssignWordPronunciationPlace) },
        onPickPlace = onPickPlace,
        onClearPlace = { onEvent(BibleWindowUiEvent.ClearWordPronunciationPlace) },
        onShowVerseText = { onEvent(BibleWindowUiEvent.ShowWordPronunciationVerseText) },
        onDismissVerseText = { onEvent(BibleWindowUiEvent.DismissWordPronunciationVerseText) },
        onPreviewInVerse = { onEvent(BibleWindowUiEvent.PreviewWordPronunciationInVerse) },
        onOccurrenceChange = { onEvent(BibleWindowUiEvent.SetWordPronunciationOccurrence(it)) },
        onPlaceAccent = { onEvent(BibleWindowUiEvent.PlaceWordPronunciationAccent) },
        onClearEmphasis = { onEvent(BibleWindowUiEvent.ClearWordPronunciationEmphasis) },
        onPreviewWord = { onEvent(BibleWindowUiEvent.PreviewWordPronunciationWord) },
        onPreviewPronunciation = { onEvent(BibleWindowUiEvent.PreviewWordPronunciationValue) },
        onInsertIpaCharacter = { onEvent(BibleWindowUiEvent.InsertWordPronunciationIpaCharacter(it)) },
        onToggleList = { onEvent(BibleWindowUiEvent.ToggleWordPronunciationList) },
        onSave = { onEvent(BibleWindowUiEvent.SaveWordPronunciation) },
        onDelete = { onEvent(BibleWindowUiEvent.DeleteWordPronunciation) },
        ttsEngineVoiceMenu = ttsEngineVoiceMenu,
    )
}
