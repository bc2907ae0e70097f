/*
 * Shows the dialogs a note countdown needs: a choice between counting down to a clock time or for
 * a duration, a time picker for the end time, a stepper form for the duration, and a confirmation
 * before cancelling a running countdown. Each dialog keeps no state beyond its own drafts and
 * reports the user's choice only through its callbacks. The caller decides which dialog is shown
 * and when. The mode choice's two callbacks are where the caller can move on to the matching entry
 * dialog.
 */
package ua.fenvovan.mp.feature.note.countdown

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.WallClockTimePickerDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_cancel_countdown
import ua.fenvovan.mp.shared.generated.resources.action_continue_countdown
import ua.fenvovan.mp.shared.generated.resources.button_start
import ua.fenvovan.mp.shared.generated.resources.hint_countdown_type
import ua.fenvovan.mp.shared.generated.resources.label_countdown_duration_entry
import ua.fenvovan.mp.shared.generated.resources.label_countdown_end_entry
import ua.fenvovan.mp.shared.generated.resources.label_countdown_hours
import ua.fenvovan.mp.shared.generated.resources.label_countdown_minutes
import ua.fenvovan.mp.shared.generated.resources.message_cancel_countdown_confirmation
import ua.fenvovan.mp.shared.generated.resources.title_countdown

@Composable
fun NotesCountdownTypeDialog(
    onUntil: () -> Unit,
    onDuration: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both action slots hold the two mode choices, so neither button is a plain close. Closing
    // comes from onDismiss, which is wired both as the dismiss request and to the close icon in
    // the title row.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SecondaryActionButton(onClick = onUntil) {
                Text(text = stringResource(Res.string.label_countdown_end_entry))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDuration) {
                Text(text = stringResource(Res.string.label_countdown_duration_entry))
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StandardDialogTitle(
                    text = stringResource(Res.string.title_countdown),
                    modifier = Modifier.weight(1f),
                    false,
                )
                TaskDialogCloseIconButton(onClick = onDismiss)
            }
        },
        text = {
            val interfaceStyle = interfaceStyleColors()
            Text(
                text = stringResource(Res.string.hint_countdown_type),
                color = interfaceStyle.ancillaryText,
            )
        },
    )
}

@Composable
fun NotesCountdownUntilDialog(
    initialHour: Int,
    initialMinute: Int,
    onStart: (hour: Int, minute: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The chosen hour and minute go to onStart unchanged. Unlike the duration dialog, no clamping
    // is done here, so the picker's own range applies.
    WallClockTimePickerDialog(
        title = stringResource(Res.string.title_countdown),
        message = stringResource(Res.string.label_countdown_end_entry),
        initialHour = initialHour,
        initialMinute = initialMinute,
        onConfirm = onStart,
        onDismiss = onDismiss,
    )
}

@Composable
fun NotesCountdownDurationDialog(
    initialHours: Int,
    initialMinutes: Int,
    onStart: (hours: Int, minutes: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keying remember on the initial value resets the draft when the caller passes a new initial
    // value, while user edits survive ordinary recompositions. Hours are only bounded below, so an
    // initial value of -3 starts at 0 and a large value is kept as is.
    var draftHours by remember(initialHours) { mutableStateOf(initialHours.coerceAtLeast(0)) }
    // Minutes are held to 0..59, so an initial value of 75 starts at 59 and -1 starts at 0.
    var draftMinutes by remember(initialMinutes) { mutableStateOf(initialMinutes.coerceIn(0, 59)) }

    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = { onStart(draftHours, draftMinutes) }) {
                Text(text = stringResource(Res.string.button_start))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(text = stringResource(Res.string.action_cancel))
            }
        },
        title = {
            StandardDialogTitle(text = stringResource(Res.string.title_countdown))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = stringResource(Res.string.label_countdown_duration_entry))
                // padStart shows at least two digits: 5 is shown as "05", while 123 stays "123".
                // The hours stepper has no upper limit, and its minus button is disabled at 0. The
                // coerce in onDecrement keeps hours from going negative even if the handler runs
                // at 0.
                CountdownHourMinuteStepperRow(
                    valueText = draftHours.toString().padStart(2, '0'),
                    unitLabel = stringResource(Res.string.label_countdown_hours),
                    onDecrement = { draftHours = (draftHours - 1).coerceAtLeast(0) },
                    onIncrement = { draftHours += 1 },
                    canDecrement = draftHours > 0,
                    canIncrement = true,
                )
                // Minutes are bounded at both ends and do not carry into hours. At 59 the plus
                // button is disabled and the coerce keeps the value at 59 rather than rolling over
                // to 0.
                CountdownHourMinuteStepperRow(
                    valueText = draftMinutes.toString().padStart(2, '0'),
                    unitLabel = stringResource(Res.string.label_countdown_minutes),
                    onDecrement = { draftMinutes = (draftMinutes - 1).coerceAtLeast(0) },
                    onIncrement = { draftMinutes = (draftMinutes + 1).coerceAtMost(59) },
                    canDecrement = draftMinutes > 0,
                    canIncrement = draftMinutes < 59,
                )
            }
        },
    )
}

@Composable
fun NotesCountdownCancelConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirming cancels the countdown and dismissing keeps it running, so a back press or an
    // outside tap routed to onDismiss leaves the countdown in place. No title slot is passed.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = onConfirm) {
                Text(text = stringResource(Res.string.action_cancel_countdown))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(text = stringResource(Res.string.action_continue_countdown))
            }
        },
        text = {
            Text(text = stringResource(Res.string.message_cancel_countdown_confirmation))
        },
    )
}

// One stepper for a two-digit value, followed by its unit label (hours or minutes).
@Composable
private fun CountdownHourMinuteStepperRow(
    valueText: String,
    unitLabel: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    canDecrement: Boolean,
    canIncrement: Boolean,
) {
    // The row fills the width but spaces its children from the start, so the unit label sits right
    // after the stepper rather than at the far edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepperValueControls(
            valueText = valueText,
            onDecrement = onDecrement,
            onIncrement = onIncrement,
            canDecrement = canDecrement,
            canIncrement = canIncrement,
        )
        Text(
            text = unitLabel,
            color = interfaceStyleColors().ancillaryText,
        )
    }
}
