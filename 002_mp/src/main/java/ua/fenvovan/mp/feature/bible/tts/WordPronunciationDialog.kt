package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceMenuProps

@Composable
fun WordPronunciationDialog(
    hostSize: IntSize,
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
    onMenuAction: (String) -> Unit,
    onFilterTextChanged: (String) -> Unit,
    onFilterFromBeginningChanged: (Boolean) -> Unit,
    onSelectEntry: (String, PronunciationVersePin) -> Unit,
    onWordChange: (String) -> Unit,
    onRespellingChange: (TextFieldValue) -> Unit,
    onIpaChange: (TextFieldValue) -> Unit,
    onAssignCurrentPlace: () -> Unit,
    onPickPlace: () -> Unit,
    onClearPlace: () -> Unit,
    onShowVerseText: () -> Unit,
    onDismissVerseText: () -> Unit,
    onPreviewInVerse: () -> Unit,
    onOccurrenceChange: (Int) -> Unit,
    onPlaceAccent: () -> Unit,
    onClearEmphasis: () -> Unit,
    onPreviewWord: () -> Unit,
    onPreviewPronunciation: () -> Unit,
    onInsertIpaCharacter: (String) -> Unit,
    onToggleList: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    ttsEngineVoiceMenu: TtsEngineVoiceMenuProps = TtsEngineVoiceMenuProps(),
) {
    val colors = interfaceStyleColors()
    val ipaMode = state.form == PronunciationForm.IPA
    // Starts hidden; the effect below runs on first composition too, so the keyboard opens at once
    // if the dialog starts in IPA form. A manual hide lasts until the form next changes.
    val ipaKeyboardVisible = remember { mutableStateOf(false) }
    // The keyboard tab and category are remembered here rather than in the body, so they keep the
    // user's last choice for as long as the dialog stays composed.
    val ipaKeyboardModeTabId = remember { mutableStateOf("minimal") }
    val ipaKeyboardFullCategoryId = remember { mutableStateOf("vowels") }
    // The IPA keyboard follows the IPA form whenever the form changes.
    LaunchedEffect(ipaMode) {
        ipaKeyboardVisible.value = ipaMode
    }

    // The title gets the menu if either engine or voice selection is enabled.
    val showTtsEngineVoiceMenu =
        ttsEngineVoiceMenu.showEngineSelection || ttsEngineVoiceMenu.showVoiceSelection

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        bodyContentPadding = dialogListBodyPadding(),
        title = {
            WordPronunciationDialogTitle(
                state = state,
                onDismiss = onDismiss,
                onMenuAction = onMenuAction,
                showTtsEngineVoiceMenu = showTtsEngineVoiceMenu,
                ttsEngineVoiceMenu = ttsEngineVoiceMenu,
            )
        },
        body = {
            WordPronunciationDialogBody(
                hostSize = hostSize,
                state = state,
                onFilterTextChanged = onFilterTextChanged,
                onFilterFromBeginningChanged = onFilterFromBeginningChanged,
                onSelectEntry = onSelectEntry,
                onWordChange = onWordChange,
                onRespellingChange = onRespellingChange,
                onIpaChange = onIpaChange,
                onAssignCurrentPlace = onAssignCurrentPlace,
                onPickPlace = onPickPlace,
                onClearPlace = onClearPlace,
                onShowVerseText = onShowVerseText,
                onDismissVerseText = onDismissVerseText,
                onPreviewInVerse = onPreviewInVerse,
                onOccurrenceChange = onOccurrenceChange,
                onPlaceAccent = onPlaceAccent,
                onClearEmphasis = onClearEmphasis,
                onPreviewWord = onPreviewWord,
                onPreviewPronunciation = onPreviewPronunciation,
                onToggleList = onToggleList,
                onSave = onSave,
                onDelete = onDelete,
                ipaMode = ipaMode,
                colors = colors,
                ipaKeyboardVisible = ipaKeyboardVisible,
                onInsertIpaCharacter = onInsertIpaCharacter,
                ipaKeyboardModeTabId = ipaKeyboardModeTabId,
                ipaKeyboardFullCategoryId = ipaKeyboardFullCategoryId,
                columnScope = this,
            )
        },
    )
}

// Deletes the selection, or the character before the cursor when nothing is selected.
private fun backspaceIpaValue(value: TextFieldValue): TextFieldValue {
    val sel = value.selection
    val text = value.text
    // Clamping keeps a selection that points past the text from reaching removeRange; "abc" with
    // cursor 5 deletes "c".
    val start = sel.start.coerceIn(0, text.length)
    val end = sel.end.coerceIn(0, text.length)
    if (start != end) {
        val next = text.removeRange(start, end).toString()
        // The cursor collapses to where the selection began, e.g. "tʃə" with 1..3 selected gives
        // "t" with the cursor at 1.
        return TextFieldValue(next, TextRange(start.coerceAtMost(next.length)))
    }
    // With the cursor at the start there is nothing to delete, so the value is returned unchanged.
    if (start <= 0) return value
    // Only one UTF-16 char is removed, so a letter followed by a combining diacritic takes two
    // presses.
    val deleteFrom = (start - 1).coerceAtLeast(0)
    val next = text.removeRange(deleteFrom, start).toString()
    return TextFieldValue(next, TextRange(deleteFrom))
}
