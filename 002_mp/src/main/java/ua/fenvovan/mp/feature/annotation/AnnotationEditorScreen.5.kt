package ua.fenvovan.mp.feature.annotation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntSize
import fenvovan_mp.shared.generated.resources.Res
import fenvovan_mp.shared.generated.resources.legacy_cancel
import fenvovan_mp.shared.generated.resources.legacy_discard
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton

/**
 * Buttons of the discard-changes dialog and the callbacks that report the measured
 * heights of the portrait layout sections and the draft checkbox changes.
 */
@Composable
private fun DiscardChangesButton(onDiscard: () -> Unit): Unit =
        DestructiveActionButton(onDiscard) { Text(stringResource(Res.string.legacy_discard)) }

/**
 * Cancel uses the secondary style, while discard uses the destructive one.
 */
@Composable
private fun CancelChangesButton(onCancel: () -> Unit): Unit =
        SecondaryActionButton(onCancel) { Text(stringResource(Res.string.legacy_cancel)) }

/**
 * Only the height of the measured size is forwarded and the width is ignored, so a width-only
 * change passes the same height again.
 */
private fun containerSizeChanged(
        containerHeightPx: MutableIntState,
        size: IntSize
) {
    setContainerHeightPx(containerHeightPx, size.height)
}

private fun draftCheckedChanged(
        onEvent: (AnnotationsUiEvent) -> Unit,
        draft: AnnotationsAnnotationDraft,
        checked: Boolean
) {
    // The draft is copied with only isChecked changed, so the event carries a new draft and the
    // one passed in stays as it was.
    onEvent(AnnotationsUiEvent.AnnotationDraftChanged(draft.copy(isChecked = checked)))
}

private fun checkboxSizeChanged(
        checkboxHeightPx: MutableIntState,
        size: IntSize
) {
    setCheckboxHeightPx(checkboxHeightPx, size.height)
}

private fun fromToSizeChanged(
        fromToHeightPx: MutableIntState,
        size: IntSize
) {
    setFromToHeightPx(fromToHeightPx, size.height)
}

private fun datesSizeChanged(
        datesHeightPx: MutableIntState,
        size: IntSize
) {
    setDatesHeightPx(datesHeightPx, size.height)
}
