package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.radio_button_custom_screen_off_time
import ua.fenvovan.mp.shared.generated.resources.radio_button_default_screen_off_time

// Automatic screen-off section: radio rows for the default and custom timeout
// choices, followed by a minutes stepper.
@Composable
fun SettingsAutomaticScreenOffContent(
    automaticScreenOff: AutomaticScreenOff,
    entryContext: SettingsEntryContext,
    onEvent: (WorkspaceSettingsUiEvent) -> Unit,
) {
    // Both rows and the stepper read this one normalized value, so the selection and the minutes
    // shown always come from the same settings.
    val settings = automaticScreenOff.normalized()
    Column(Modifier.fillMaxWidth()) {
        // Only the two radio rows sit in the selectable group, so accessibility services treat
        // them as one single-choice set, and the stepper stays outside it.
        Column(Modifier.fillMaxWidth().selectableGroup()) {
            SettingsRadioRow(
                selected = settings.useSystemDefault,
                label = entryContext.highlightedLabel(stringResource(Res.string.radio_button_default_screen_off_time)),
                onClick = remember(onEvent) { { onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffUseSystemDefaultChanged(true)) } },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
            // Its selected flag is the negation of the first row's, so exactly one row is always
            // selected.
            SettingsRadioRow(
                selected = !settings.useSystemDefault,
                label = entryContext.highlightedLabel(stringResource(Res.string.radio_button_custom_screen_off_time)),
                onClick = remember(onEvent) { { onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffUseSystemDefaultChanged(false)) } },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
            )
        }
        // The stepper is shown whether or not the system default is selected.
        AutomaticScreenOffMinutesStepper(
            minutes = settings.minutes,
            onMinutesChange = remember(onEvent) { { value -> onEvent(WorkspaceSettingsUiEvent.AutomaticScreenOffMinutesChanged(value)) } },
        )
    }
}
