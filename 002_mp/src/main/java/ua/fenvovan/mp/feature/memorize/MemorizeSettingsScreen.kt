/*
 * Renders the memorize settings page inside a dialog scaffold and turns every user action into a
 * MemorizeUiEvent passed to onEvent; it keeps no settings state of its own. Every switch, radio
 * row and label reads its value from MemorizeSettingsUiState. A change therefore shows only after
 * the caller updates that state and recomposes. The reminder time picker is composed only while
 * settings.showReminderTimePicker is true. It edits a local draft hour and minute and reports them
 * once, on confirm. formatReminderTime builds the two-digit "HH:MM" label shown beside the
 * reminder switch.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.domain.profile.memorize.MemorizeHiddenWordsType
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_ok
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_first_letter_group
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_hide_blur
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_hide_invisible
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_hide_words_label
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_remind_at
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_recitation_group
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_reminder_group
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_title
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_vibrate
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_word_hiding_group

/**
 * Stateless screen: hostSize goes straight to TaskDialogScaffold, and each control maps one user
 * action to one MemorizeUiEvent, with no local state.
 */
@Composable
fun MemorizeSettingsScreen(
    hostSize: IntSize,
    settings: MemorizeSettingsUiState,
    onEvent: (MemorizeUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()

    // Keyed on both hour and minute, so the label is rebuilt only when either one changes; for
    // example, hour 7 and minute 5 give "07:05".
    val reminderLabel = remember(settings.reminderHour, settings.reminderMinute) {
        formatReminderTime(settings.reminderHour, settings.reminderMinute)
    }

    TaskDialogScaffold(
        hostSize = hostSize,
        contentPadding = dialogContentPadding(),
        // An open time picker is dismissed first instead of closing the whole screen.
        onDismiss = {
            if (settings.showReminderTimePicker) {
                // This leaves the settings page open. A later dismiss sends Close only once the
                // state passed in no longer has showReminderTimePicker set.
                onEvent(MemorizeUiEvent.DismissReminderTimePicker)
            } else {
                onEvent(MemorizeUiEvent.Close)
            }
        },
        header = {
            MemorizeNestedPageHeader(
                title = stringResource(Res.string.memorize_settings_title),
                onBack = { onEvent(MemorizeUiEvent.BackFromSettings) },
                onClose = { onEvent(MemorizeUiEvent.Close) },
            )
        },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.space2xl),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                    Text(
                        text = stringResource(Res.string.memorize_settings_reminder_group),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.foreground,
                    )
                    // The switch sends ReminderEnabledChanged on its own. The label text is
                    // separately clickable to open the time picker, but only while reminderEnabled
                    // is true, so the time cannot be edited with the reminder off.
                    SettingsSwitchRow(
                        checked = settings.reminderEnabled,
                        onCheckedChange = { onEvent(MemorizeUiEvent.ReminderEnabledChanged(it)) },
                        label = {
                            Text(
                                text = stringResource(Res.string.memorize_settings_remind_at, reminderLabel),
                                modifier = Modifier.clickable(
                                    enabled = settings.reminderEnabled,
                                    onClick = { onEvent(MemorizeUiEvent.OpenReminderTimePicker) },
                                ),
                                color = colors.foreground,
                            )
                        },
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                    Text(
                        text = stringResource(Res.string.memorize_settings_word_hiding_group),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.foreground,
                    )
                    Text(
                        text = stringResource(Res.string.memorize_settings_hide_words_label),
                        color = colors.foreground,
                    )
                    // selectableGroup marks the radio rows as one group for accessibility. A row
                    // shows as selected only when hiddenWordsType equals that row's value.
                    Column(
                        modifier = Modifier.selectableGroup(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A tap only sends HiddenWordsTypeSelected. The selection mark moves only
                        // after the caller updates settings.hiddenWordsType.
                        SettingsRadioRow(
                            selected = settings.hiddenWordsType == MemorizeHiddenWordsType.BLURRED,
                            label = stringResource(Res.string.memorize_settings_hide_blur),
                            onClick = {
                                onEvent(MemorizeUiEvent.HiddenWordsTypeSelected(MemorizeHiddenWordsType.BLURRED))
                            },
                        )
                        SettingsRadioRow(
                            selected = settings.hiddenWordsType == MemorizeHiddenWordsType.INVISIBLE,
                            label = stringResource(Res.string.memorize_settings_hide_invisible),
                            onClick = {
                                onEvent(MemorizeUiEvent.HiddenWordsTypeSelected(MemorizeHiddenWordsType.INVISIBLE))
                            },
                        )
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                    Text(
                        text = stringResource(Res.string.memorize_settings_first_letter_group),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.foreground,
                    )
                    // Like the reminder switch, this one reflects vibrateOnCorrectFirstLetter from
                    // settings and sends the requested new value rather than flipping it itself.
                    SettingsSwitchRow(
                        checked = settings.vibrateOnCorrectFirstLetter,
                        onCheckedChange = {
                            onEvent(MemorizeUiEvent.VibrateOnCorrectFirstLetterChanged(it))
                        },
                        label = stringResource(Res.string.memorize_settings_vibrate),
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                    Text(
                        text = stringResource(Res.string.memorize_settings_recitation_group),
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.foreground,
                    )
                    // Sends OpenSpeechSubstitutionsEditor; navigating to the editor is left to
                    // whoever handles the event.
                    SecondaryActionButton(
                        onClick = { onEvent(MemorizeUiEvent.OpenSpeechSubstitutionsEditor) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(Res.string.memorize_settings_title))
                    }
                }
            }
        },
    )

    // Composed after and outside the scaffold, so it opens as a separate dialog over the settings
    // page. OK and Cancel only send events, and closing the picker depends on the state the caller
    // passes back.
    if (settings.showReminderTimePicker) {
        ReminderTimePickerDialog(
            hour = settings.reminderHour,
            minute = settings.reminderMinute,
            onConfirm = { hour, minute ->
                onEvent(MemorizeUiEvent.ReminderTimeSelected(hour, minute))
            },
            onDismiss = { onEvent(MemorizeUiEvent.DismissReminderTimePicker) },
        )
    }
}

/**
 * Edits happen on draft values, so nothing reaches the caller until OK is pressed. Cancel, or
 * dismissing from outside, drops the changes.
 */
@Composable
private fun ReminderTimePickerDialog(
    hour: Int,
    minute: Int,
    onConfirm: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is keyed on the incoming hour and minute: it survives recomposition while the user
    // steps, but resets whenever the caller passes a different value.
    var draftHour by remember(hour) { mutableStateOf(hour) }
    var draftMinute by remember(minute) { mutableStateOf(minute) }

    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(
                onClick = { onConfirm(draftHour, draftMinute) },
            ) {
                Text(stringResource(Res.string.action_ok))
            }
        },
        dismissButton = {
            SecondaryActionButton(
                onClick = onDismiss,
            ) {
                Text(stringResource(Res.string.action_cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.memorize_settings_reminder_group))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
                // The hour steps by one within 0..23 and does not wrap. At 23 the increment is
                // disabled, and coerceAtMost also holds the value there. The value shows as two
                // digits, so 9 appears as "09".
                StepperValueControls(
                    valueText = draftHour.toString().padStart(2, '0'),
                    onDecrement = { draftHour = (draftHour - 1).coerceAtLeast(0) },
                    onIncrement = { draftHour = (draftHour + 1).coerceAtMost(23) },
                    canDecrement = draftHour > 0,
                    canIncrement = draftHour < 23,
                )
                // The minute steps by one within 0..59. Stepping up at 59 neither wraps to 0 nor
                // moves the hour.
                StepperValueControls(
                    valueText = draftMinute.toString().padStart(2, '0'),
                    onDecrement = { draftMinute = (draftMinute - 1).coerceAtLeast(0) },
                    onIncrement = { draftMinute = (draftMinute + 1).coerceAtMost(59) },
                    canDecrement = draftMinute > 0,
                    canIncrement = draftMinute < 59,
                )
            }
        },
    )
}

/**
 * Each part is clamped before padding, so out-of-range state still yields a well-formed label:
 * hour 25 and minute -3 give "23:00", and hour 7 and minute 5 give "07:05".
 */
fun formatReminderTime(hour: Int, minute: Int): String =
    "${hour.coerceIn(0, 23).toString().padStart(2, '0')}:${minute.coerceIn(0, 59).toString().padStart(2, '0')}"
