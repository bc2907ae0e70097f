package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_assign_place_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_clear_place_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_pick_place_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_verse_text_cd

private fun pickPlaceSemantics(pickPlaceCd: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = pickPlaceCd
}

// Shows the chosen place on a single line, or a dash when no place is set.
@Composable
private fun RowScope.placeTextContent(state: WordPronunciationEditorState) {
    Text(
        text = state.placeDisplayText.ifBlank { "\u2014" },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

private fun verseTextSemantics(verseTextCd: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = verseTextCd
}

/**
 * Lays out the controls from left to right: pick place, verse text with its popup, assign current
 * place, clear place.
 */
@Composable
private fun RowScope.pronunciationFormRow(
    onPickPlace: () -> Unit,
    onAssignCurrentPlace: () -> Unit,
    state: WordPronunciationEditorState,
    onClearPlace: () -> Unit,
    onShowVerseText: () -> Unit,
    hostSize: IntSize,
    onDismissVerseText: () -> Unit,
    onPreviewInVerse: () -> Unit,
) {
    // stringResource is composable, so it is read here. The semantics lambda is not composable and
    // can only capture the resulting string.
    val pickPlaceCd = stringResource(Res.string.tts_pronunciation_dialog_pick_place_cd)
    // weight(1f) gives the place button all the row width the other buttons leave free. A long
    // place name is then cut off with an ellipsis, and the other buttons keep their size.
    SecondaryActionButton(
        onClick = onPickPlace,
        modifier = Modifier
            .weight(1f)
            .padding(end = UiDimensions.spaceXs)
            .semantics { pickPlaceSemantics(pickPlaceCd, this) },
    ) {
        placeTextContent(state)
    }
    val verseTextCd = stringResource(Res.string.tts_pronunciation_dialog_verse_text_cd)
    // The Box holds the verse-text button and its popup together, so the popup is placed relative
    // to that button. TopStart puts both at the box's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        SecondaryActionButton(
            onClick = onShowVerseText,
            enabled = state.canShowVerseText,
            modifier = Modifier.semantics { verseTextSemantics(verseTextCd, this) },
        ) { Text(Strings.BTN_VERSE_TEXT) }
        WordPronunciationVerseTextPopup(
            expanded = state.verseTextDialogVisible,
            hostSize = hostSize,
            state = state,
            onDismiss = onDismissVerseText,
            onPlay = onPreviewInVerse,
        )
    }
    // Assigning the current place needs a context pin, so the button is disabled while contextPin
    // is null.
    SquareIconButton(
        onClick = onAssignCurrentPlace,
        imageVector = FenvoVanIcons.locationOn,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_assign_place_cd),
        enabled = state.contextPin != null,
    )
    SquareIconButton(
        onClick = onClearPlace,
        imageVector = FenvoVanIcons.clearField,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_clear_place_cd),
        enabled = state.pinEnabled,
    )
}
