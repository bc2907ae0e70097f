/*
 * Compose UI that maps the export flow's ExportState to one of three modal dialogs and reports
 * every user action back through onEvent as an ExportUiEvent. None of these composables keeps
 * state of its own or changes the phase, so whatever owns ExportState must move phase forward for
 * a different dialog to appear. The confirm dialog offers two export variants, both disabled when
 * sharing is unavailable. The progress dialog can only emit CancelZipping, and the failure dialog
 * only emits Close.
 */
package ua.fenvovan.mp.feature.exportpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.dialog_ok
import ua.fenvovan.mp.shared.generated.resources.export_cancel
import ua.fenvovan.mp.shared.generated.resources.export_dialog_title
import ua.fenvovan.mp.shared.generated.resources.export_failed_title
import ua.fenvovan.mp.shared.generated.resources.export_selection_message
import ua.fenvovan.mp.shared.generated.resources.export_share_unavailable
import ua.fenvovan.mp.shared.generated.resources.export_with_modules
import ua.fenvovan.mp.shared.generated.resources.export_without_modules
import ua.fenvovan.mp.shared.generated.resources.export_zipping

/**
 * Renders the export-path modal appropriate to the flow's [ExportPhase]: a confirmation,
 * a progress indicator, or a failure.
 */
@Composable
fun ExportScreen(state: ExportState, onEvent: (ExportUiEvent) -> Unit) {
    // Each phase maps to exactly one dialog, so a change of state.phase swaps the whole modal. For
    // example, moving from CONFIRM to ZIPPING replaces the confirm dialog with the progress
    // dialog.
    when (state.phase) {
        ExportPhase.CONFIRM -> ExportConfirmDialog(state, onEvent)
        ExportPhase.ZIPPING -> ExportProgressDialog(onEvent)
        ExportPhase.FAILED -> ExportFailedDialog(state, onEvent)
    }
}

/**
 * Confirmation modal with a title row holding a close icon, followed by a message and two export
 * buttons. It reads only shareAvailable from the state.
 */
@Composable
private fun ExportConfirmDialog(state: ExportState, onEvent: (ExportUiEvent) -> Unit) {
    val colors = interfaceStyleColors()
    // Outside taps do not dismiss this dialog, but onDismissRequest and the close icon both send
    // Close, so the owner handles both exits through the same event.
    StandardDialog(
        onDismissRequest = { onEvent(ExportUiEvent.Close) },
        dismissOnClickOutside = false,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The end padding uses dialogHeaderEdgeInset instead of dialogHorizontalPadding, so
            // the close icon's distance from the edge is tuned separately from the title's start
            // inset.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = dialogHorizontalPadding(),
                            top = UiDimensions.dialogSectionSpacing,
                            end = UiDimensions.dialogHeaderEdgeInset,
                        ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all width the icon does not use, which pushes the
                // close button to the row's end even for a short title.
                StandardDialogTitle(
                    text = stringResource(Res.string.export_dialog_title),
                    modifier = Modifier.weight(1f),
                    includeBottomSpacing = false,
                )
                TaskDialogCloseIconButton(
                    onClick = { onEvent(ExportUiEvent.Close) },
                    contentDescription = stringResource(Res.string.dialog_close),
                    tint = colors.foreground,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(dialogContentPadding()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
            ) {
                Text(
                    text = stringResource(Res.string.export_selection_message),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.foreground,
                )
                // When sharing is unavailable the error line appears and both export buttons below
                // are disabled, leaving Close as the only action the user can take.
                if (!state.shareAvailable) {
                    ErrorMessage(text = stringResource(Res.string.export_share_unavailable))
                }
                // Alignment.End right-aligns the buttons, which are stacked vertically with the
                // secondary action above the primary one.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
                ) {
                    // Both buttons only emit an event and do not start any work here; the owner
                    // tells the two variants apart by ExportWithoutModules versus
                    // ExportWithModules.
                    SecondaryActionButton(
                        onClick = { onEvent(ExportUiEvent.ExportWithoutModules) },
                        enabled = state.shareAvailable,
                    ) {
                        Text(stringResource(Res.string.export_without_modules))
                    }
                    PrimaryActionButton(
                        onClick = { onEvent(ExportUiEvent.ExportWithModules) },
                        enabled = state.shareAvailable,
                    ) {
                        Text(stringResource(Res.string.export_with_modules))
                    }
                }
            }
        }
    }
}

/**
 * Non-dismissible progress modal shown while the export is being zipped; its only way out is
 * the cancel button.
 */
@Composable
private fun ExportProgressDialog(onEvent: (ExportUiEvent) -> Unit) {
    val colors = interfaceStyleColors()
    // With back press and outside taps both disabled, and onDismissRequest left empty, any dismiss
    // request sends no event, so the cancel button is the sole source of events from this dialog.
    StandardDialog(
        onDismissRequest = {},
        dismissOnClickOutside = false,
        dismissOnBackPress = false,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Unlike the confirm dialog there is no close icon beside the title, so the title uses
            // symmetric horizontal padding and keeps its own bottom spacing.
            StandardDialogTitle(
                text = stringResource(Res.string.export_dialog_title),
                modifier =
                    Modifier.padding(
                        start = dialogHorizontalPadding(),
                        top = UiDimensions.dialogSectionSpacing,
                        end = dialogHorizontalPadding(),
                    ),
                includeBottomSpacing = true,
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(dialogContentPadding()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no progress value this Material3 indicator is indeterminate, so no
                    // percentage of the zipping is shown.
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(Res.string.export_zipping),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.foreground,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // CancelZipping does not close the dialog by itself; it stays visible until
                    // the owner moves state.phase away from ZIPPING.
                    SecondaryActionButton(onClick = { onEvent(ExportUiEvent.CancelZipping) }) {
                        Text(stringResource(Res.string.export_cancel))
                    }
                }
            }
        }
    }
}

@Composable
private fun ExportFailedDialog(state: ExportState, onEvent: (ExportUiEvent) -> Unit) {
    // Back or outside dismissal and the OK button all emit Close. The message body shows
    // state.errorMessage, and a null message becomes an empty string via orEmpty, leaving only the
    // title to describe the failure.
    AppAlertDialog(
        onDismissRequest = { onEvent(ExportUiEvent.Close) },
        confirmButton = {
            PrimaryActionButton(onClick = { onEvent(ExportUiEvent.Close) }) {
                Text(stringResource(Res.string.dialog_ok))
            }
        },
        title = {
            Text(stringResource(Res.string.export_failed_title))
        },
        text = {
            ErrorMessage(text = state.errorMessage.orEmpty())
        },
    )
}
