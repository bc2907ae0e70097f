package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_clear_emphasis
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_clear_occurrence_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_occurrence_decrement_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_occurrence_increment_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_play_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_place_accent_cd

@Composable
private fun RowScope.pronunciationField(
    state: WordPronunciationEditorState,
    onRespellingChange: (String) -> Unit,
    onIpaChange: (String) -> Unit,
    onPreviewPronunciation: () -> Unit,
    canPlaceAccent: Boolean,
    onPlaceAccent: () -> Unit,
    canClearEmphasis: Boolean,
    onClearEmphasis: () -> Unit,
) {
    // Only the field for the current form is shown. Each field writes through its own callback, so
    // the other form's text is left untouched.
    when (state.form) {
        PronunciationForm.RESPELLING -> InterfaceOutlinedTextField(
            value = state.respelling,
            onValueChange = onRespellingChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
        )

        PronunciationForm.IPA -> InterfaceOutlinedTextField(
            value = state.ipa,
            onValueChange = onIpaChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
    }
    PronunciationTrailingActions {
        pronunciationActions(
            state = state,
            onPreviewPronunciation = onPreviewPronunciation,
            canPlaceAccent = canPlaceAccent,
            onPlaceAccent = onPlaceAccent,
            canClearEmphasis = canClearEmphasis,
            onClearEmphasis = onClearEmphasis,
        )
    }
}

/**
 * The occurrence stepper: shows the word's occurrence number; incrementing raises it up to
 * [maxOccurrence], decrementing lowers it and clears it when it would drop below 1. The clear
 * button erases the value. The controls are enabled only while pinning is enabled.
 */
@Composable
private fun RowScope.occurrenceStepper(
    occurrence: Int?,
    onOccurrenceChange: (Int?) -> Unit,
    maxOccurrence: Int,
    state: WordPronunciationEditorState,
    colors: InterfaceStyleColors,
) {
    // Takes the free width so the stepper and clear button sit at the row's end.
    Spacer(modifier = Modifier.weight(1f))
    // Keyed on occurrence so the lambda reads the current value rather than the one captured on
    // first composition.
    val onDecrementOccurrence = remember(occurrence, onOccurrenceChange) {
        {
            if (occurrence != null) {
                // Stepping down from 1 unsets the occurrence instead of showing 0, so null is the
                // only "no occurrence" value.
                if (occurrence == 1) {
                    onOccurrenceChange(null)
                } else {
                    onOccurrenceChange(occurrence - 1)
                }
            }
            // Gives the lambda an explicit Unit result so remember produces a () -> Unit.
            Unit
        }
    }
    val onIncrementOccurrence = remember(occurrence, maxOccurrence, onOccurrenceChange) {
        {
            // An unset occurrence counts as 0, so the first increment gives 1.
            val next = (occurrence ?: 0) + 1
            // Increments past the cap are dropped. With maxOccurrence = 3, stepping from 3 calls
            // nothing.
            if (next <= maxOccurrence) {
                onOccurrenceChange(next)
            }
            Unit
        }
    }
    // The enabled flags mirror the guards in the lambdas. The value is dimmed when it is unset or
    // pinning is off. The minimum width keeps the slot visible when the value is empty.
    StepperValueControls(
        value = occurrence?.toString().orEmpty(),
        onDecrement = onDecrementOccurrence,
        onIncrement = onIncrementOccurrence,
        decrementEnabled = state.pinEnabled && occurrence != null,
        incrementEnabled = state.pinEnabled && (occurrence ?: 0) < maxOccurrence,
        color = if (state.pinEnabled && occurrence != null) {
            colors.foreground
        } else {
            colors.ancillaryText
        },
        modifier = Modifier.widthIn(min = 28.dp),
        decrementContentDescription = stringResource(
            Res.string.tts_pronunciation_dialog_occurrence_decrement_cd,
        ),
        incrementContentDescription = stringResource(
            Res.string.tts_pronunciation_dialog_occurrence_increment_cd,
        ),
    )
    val onClearOccurrenceAction = remember(onOccurrenceChange) {
        { onOccurrenceChange(null); Unit }
    }
    SquareIconButton(
        content = FenvoVanIcons.clearField,
        contentDescription = stringResource(
            Res.string.tts_pronunciation_dialog_clear_occurrence_cd,
        ),
        onClick = onClearOccurrenceAction,
        enabled = state.pinEnabled && occurrence != null,
    )
}

@Composable
private fun RowScope.wordField(
    state: WordPronunciationEditorState,
    onWordChange: (String) -> Unit,
    onPreviewWord: () -> Unit,
) {
    InterfaceOutlinedTextField(
        value = state.word,
        onValueChange = onWordChange,
        modifier = Modifier.weight(1f),
        singleLine = true,
    )
    PronunciationTrailingActions {
        wordPlayAction(state = state, onPreviewWord = onPreviewWord)
    }
}

/**
 * Trailing actions of the word row: the play button, followed by an empty slot of one icon
 * button's size where the pronunciation row has its accent button.
 */
@Composable
private fun RowScope.wordPlayAction(
    state: WordPronunciationEditorState,
    onPreviewWord: () -> Unit,
) {
    // Previewing needs a non-blank word.
    SquareIconButton(
        content = FenvoVanIcons.play,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_play_cd),
        onClick = onPreviewWord,
        enabled = state.word.isNotBlank(),
    )
    Spacer(Modifier.size(UiDimensions.iconButtonSize))
}

@Composable
private fun RowScope.pronunciationActions(
    state: WordPronunciationEditorState,
    onPreviewPronunciation: () -> Unit,
    canPlaceAccent: Boolean,
    onPlaceAccent: () -> Unit,
    canClearEmphasis: Boolean,
    onClearEmphasis: () -> Unit,
) {
    // Previewing needs non-blank text in the active form.
    SquareIconButton(
        content = FenvoVanIcons.play,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_play_cd),
        onClick = onPreviewPronunciation,
        enabled = state.activePronunciationText.isNotBlank(),
    )
    // The button is also enabled when only emphasis can be cleared. In that case a tap does
    // nothing and only the long press acts.
    val onPlaceAccentAction = remember(canPlaceAccent, onPlaceAccent) {
        { if (canPlaceAccent) onPlaceAccent(); Unit }
    }
    SquareIconButton(
        content = FenvoVanIcons.southWest,
        contentDescription = stringResource(Res.string.tts_pronunciation_dialog_place_accent_cd),
        onClick = onPlaceAccentAction,
        enabled = canPlaceAccent || canClearEmphasis,
        onLongClick = if (canClearEmphasis) onClearEmphasis else null,
        longPressTooltip = if (canClearEmphasis) {
            stringResource(
                Res.string.tip_long_touch_action,
                stringResource(Res.string.tip_long_touch_clear_emphasis),
            )
        } else {
            null
        },
    )
}
