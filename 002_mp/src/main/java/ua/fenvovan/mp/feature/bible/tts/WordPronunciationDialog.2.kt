package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_delete_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_occurrence
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_place
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_pronun
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_label_word
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_save_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_toggle_list_cd

// Lays out the place, occurrence, word and pronunciation rows, followed by the
// list toggle, delete and save buttons.
@Composable
private fun WordPronunciationFormGrid(
    hostSize: IntSize,
    state: WordPronunciationEditorState,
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
    onToggleList: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // Selection start and end are offsets into the active pronunciation text. Start equal to end
    // means a caret with nothing selected; for example, start = end = 3 is a caret after the third
    // character.
    val accentSelection = state.activePronunciation.selection
    // An accent can only be placed at a collapsed cursor that is not at the very start.
    val canPlaceAccent = state.form == PronunciationForm.RESPELLING && accentSelection.start == accentSelection.end && accentSelection.start > 0
    // Whitespace-only text counts as blank, so clearing emphasis is disabled for it as well as for
    // an empty field.
    val canClearEmphasis = state.activePronunciationText.isNotBlank()
    val occurrence = state.occurrence
    val maxOccurrence = state.maxSelectableOccurrence

    // The four labelled rows come first and in a fixed order, with the action buttons last.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_place),
        ) {
            buildPlaceRowContent(onPickPlace, onAssignCurrentPlace, state, onClearPlace, onShowVerseText, hostSize, onDismissVerseText, onPreviewInVerse)
        }

        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_occurrence),
        ) {
            buildOccurrenceRowContent(occurrence, onOccurrenceChange, maxOccurrence, state, colors)
        }

        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_word),
        ) {
            buildWordRowContent(state, onWordChange, onPreviewWord)
        }

        PronunciationFormRow(
            label = stringResource(Res.string.tts_pronunciation_dialog_label_pronun),
        ) {
            buildPronunciationRowContent(state, onRespellingChange, onIpaChange, onPreviewPronunciation, canPlaceAccent, onPlaceAccent, canClearEmphasis, onClearEmphasis)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon follows state.listShown: chevron up while the list is shown, expand-more
            // while it is hidden.
            SquareIconButton(
                onClick = onToggleList,
                icon = if (state.listShown) FenvoVanIcons.chevronUp else FenvoVanIcons.expandMore,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_toggle_list_cd),
            )
            // The weighted spacer takes all leftover width, keeping the list toggle at the left
            // edge and pushing delete and save to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // Delete and save are always composed and are only disabled when the state disallows
            // them, so the button row keeps the same layout in every state.
            SquareIconButton(
                onClick = onDelete,
                icon = FenvoVanIcons.delete,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_delete_cd),
                enabled = state.canDelete,
            )
            SquareIconButton(
                onClick = onSave,
                icon = FenvoVanIcons.check,
                contentDescription = stringResource(Res.string.tts_pronunciation_dialog_save_cd),
                enabled = state.canSave,
            )
        }
    }
}
