package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_keyboard_open
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_ipa_note

/**
 * The keyboard's visibility, tab and category live in MutableState objects owned by the caller.
 * They therefore keep their values when the panel leaves composition and come back unchanged when
 * it is reopened.
 */
@Composable
private fun WordPronunciationDialogContent(
    hostSize: DpSize,
    state: WordPronunciationEditorState,
    colors: InterfaceStyleColors,
    ipaMode: Boolean,
    ipaKeyboardVisible: MutableState<Boolean>,
    ipaKeyboardModeTabId: MutableState<String>,
    ipaKeyboardFullCategoryId: MutableState<String>,
    onInsertIpaCharacter: (String) -> Unit,
    onWordChange: (String) -> Unit,
    onRespellingChange: (String) -> Unit,
    onIpaChange: (String) -> Unit,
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
    onToggleList: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onSelectEntry: (String, String) -> Unit,
    onFilterTextChanged: (String) -> Unit,
    onFilterFromBeginningChanged: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // Form grid.
        WordPronunciationFormGrid(
            hostSize = hostSize,
            state = state,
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
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding()),
        )

        if (ipaMode) {
            // `ua.fenvovan.mp.shared.generated.resources.Res` is the Compose Resources accessor object that
            // this file reads UI strings from via `stringResource(Res.string.x)`.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The note takes the remaining width, so the keyboard toggle keeps its natural
                // size at the end of the row.
                Text(
                    text = stringResource(Res.string.tts_pronunciation_dialog_ipa_note),
                    modifier = Modifier.weight(1f),
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Border and text colour both follow the visibility flag, so the toggle looks
                // selected while the keyboard is open.
                Text(
                    text = stringResource(Res.string.tts_pronunciation_dialog_ipa_keyboard_open),
                    modifier = Modifier
                        .border(
                            width = 1.dp,
                            color = if (ipaKeyboardVisible.value) colors.selectionForeground else colors.separator,
                            shape = RoundedCornerShape(UiDimensions.iconButtonCornerRadius),
                        )
                        .clickable { ipaKeyboardVisible.value = !ipaKeyboardVisible.value }
                        .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
                    color = if (ipaKeyboardVisible.value) colors.selectionForeground else colors.foreground,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // weight(1f) gives this area all the height left after the form grid and the optional IPA
        // row, so the list or keyboard never pushes the form off screen.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = UiDimensions.dialogSectionSpacing),
        ) {
            // While the IPA keyboard is shown it takes the place of the entry list.
            if (state.listShown && !(ipaMode && ipaKeyboardVisible.value)) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // The list takes the leftover height so the filter row stays pinned below it.
                    WordPronunciationList(
                        rows = state.rows,
                        word = state.word,
                        effectivePin = state.effectivePin,
                        filterText = state.filterText,
                        filterFromBeginning = state.filterFromBeginning,
                        onSelectEntry = onSelectEntry,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                    // shownCount is the filtered row count, and totalEntryCount is the count
                    // before filtering, so the row can show both.
                    WordPronunciationListFilterRow(
                        filterText = state.filterText,
                        filterFromBeginning = state.filterFromBeginning,
                        shownCount = state.rows.size,
                        totalEntryCount = state.totalEntryCount,
                        onFilterTextChanged = onFilterTextChanged,
                        onFilterFromBeginningChanged = onFilterFromBeginningChanged,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(top = UiDimensions.spaceSm, bottom = UiDimensions.spaceSm),
                    )
                }
            } else if (!(ipaMode && ipaKeyboardVisible.value)) {
                // When neither the list nor the keyboard is shown, this fills the weighted area so
                // it stays empty instead of collapsing.
                Spacer(Modifier.fillMaxSize())
            }

            // The keyboard shows only when both ipaMode and the visibility flag are true. When
            // ipaMode is off, a stale true flag is ignored and the list rules apply as usual.
            if (ipaMode && ipaKeyboardVisible.value) {
                IpaKeyboardPanel(
                    ipaKeyboardModeTabId.value,
                    ipaKeyboardFullCategoryId.value,
                    { ipaKeyboardModeTabId.value = it },
                    { ipaKeyboardFullCategoryId.value = it },
                    onInsertIpaCharacter,
                    { onIpaChange(backspaceIpaValue(state.ipa)) },
                    { ipaKeyboardVisible.value = false },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = dialogHorizontalPadding()),
                )
            }
        }
    }
}
