/*
 * Shows a 24-hour time picker dialog in which the user steps an hour and a minute up or down, with
 * wrap-around, then confirms or cancels. The draft hour and minute live in remembered Compose
 * state, seeded from the clamped initial values. Each field row sends its stepper taps through
 * wrapWallClockField. The confirm button passes the current drafts to onConfirm.
 */
package ua.fenvovan.mp.common.ui.dialog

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
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_cancel
import ua.fenvovan.mp.shared.generated.resources.button_reset
import ua.fenvovan.mp.shared.generated.resources.button_start
import ua.fenvovan.mp.shared.generated.resources.label_countdown_hours
import ua.fenvovan.mp.shared.generated.resources.label_countdown_minutes

/**
 * Top of the hour range, so the hour field cycles through 24 values, 0..23.
 */
private const val MAX_HOUR = 23

private const val MAX_MINUTE = 59

/** Two-field 24h time picker. */
@Composable
fun WallClockTimePickerDialog(
    title: String,
    message: String,
    initialHour: Int,
    initialMinute: Int,
    onConfirm: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String = stringResource(Res.string.button_start),
    modifier: Modifier = Modifier,
) {
    // Keyed on initialHour, so a new initialHour discards the user's draft and re-seeds it.
    // Clamping keeps the seed inside the range wrapWallClockField expects: 30 becomes 23 and -1
    // becomes 0.
    var draftHour by remember(initialHour) {
        mutableStateOf(initialHour.coerceIn(0, MAX_HOUR))
    }
    // Keyed apart from the hour, so changing only initialMinute keeps the hour draft.
    var draftMinute by remember(initialMinute) {
        mutableStateOf(initialMinute.coerceIn(0, MAX_MINUTE))
    }
    // Confirm reads the drafts at click time. The outside-dismiss request and the cancel button
    // both call onDismiss, so the caller cannot tell them apart.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = { onConfirm(draftHour, draftMinute) }) {
                Text(confirmLabel)
            }
        },
        modifier = modifier,
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.button_cancel))
            }
        },
        title = { StandardDialogTitle(text = title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            ) {
                Text(message)
                // The hour is padded to two digits, so 7 shows as "07". Decrementing from 0 wraps
                // to 23.
                WallClockFieldRow(
                    valueText = draftHour.toString().padStart(2, '0'),
                    unitLabel = stringResource(Res.string.label_countdown_hours),
                    onDecrement = { draftHour = wrapWallClockField(draftHour, MAX_HOUR, -1) },
                    onIncrement = { draftHour = wrapWallClockField(draftHour, MAX_HOUR, +1) },
                )
                WallClockFieldRow(
                    valueText = draftMinute.toString().padStart(2, '0'),
                    unitLabel = stringResource(Res.string.label_countdown_minutes),
                    onDecrement = { draftMinute = wrapWallClockField(draftMinute, MAX_MINUTE, -1) },
                    onIncrement = { draftMinute = wrapWallClockField(draftMinute, MAX_MINUTE, +1) },
                )
                // Reset only zeroes both drafts; the dialog stays open and nothing is confirmed.
                SecondaryActionButton(
                    onClick = {
                        draftHour = 0
                        draftMinute = 0
                    },
                ) {
                    Text(stringResource(Res.string.button_reset))
                }
            }
        },
    )
}

@Composable
private fun WallClockFieldRow(
    valueText: String,
    unitLabel: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both directions are always enabled because the field wraps instead of stopping at its
        // bounds.
        StepperValueControls(
            valueText = valueText,
            onDecrement = onDecrement,
            onIncrement = onIncrement,
            canDecrement = true,
            canIncrement = true,
        )
        Text(unitLabel, color = interfaceStyleColors().ancillaryText)
    }
}

/** Adds [delta] to [value], wrapping around within 0..[maxInclusive]. */
fun wrapWallClockField(value: Int, maxInclusive: Int, delta: Int): Int {
    val span = maxInclusive + 1
    // Kotlin's % keeps the sign of the dividend, so the first remainder lies in (-span, span).
    // Adding span and taking % again maps it into 0..maxInclusive. Example: value 0, delta -1,
    // span 24 gives -1 % 24 = -1, then (-1 + 24) % 24 = 23. Example: value 59, delta +1, span 60
    // gives 60 % 60 = 0, then 60 % 60 = 0.
    return ((value + delta) % span + span) % span
}
