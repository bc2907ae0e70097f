/*
 * Renders a troubleshooting dialog that collects a problem description and a contact email, shows
 * how large the diagnostic log is and what came of the last share attempt, and offers copy and
 * send actions. The composable keeps no state of its own: everything it shows comes from
 * TroubleshootState and sendResult, and every edit, toggle or click goes back to the caller as a
 * TroubleshootUiEvent through onEvent. Fields and the checkbox therefore change only once the
 * caller feeds an updated state back in. The header close button and the scaffold's own dismissal
 * both call onDismiss. formatTroubleshootLogSize turns the byte count into the size label.
 */
package ua.fenvovan.mp.feature.troubleshoot

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.DiagnosticLogShareResult
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_clear_logs_after_sending
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_close
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_copy_logs
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_email
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_issue_description
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_log_saved_to_file
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_log_size
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_message
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_no_log
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_open_reason
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_send
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_send_failed
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_share_unavailable
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_dialog_title

/**
 * Used as both minLines and maxLines, so the description box stays exactly three lines tall
 * however much or little text it holds.
 */
private const val PROBLEM_DESCRIPTION_LINES = 3

/**
 * A null sendResult means no share outcome is shown; hostSize is only passed on to the scaffold.
 */
@Composable
fun TroubleshootScreen(
    hostSize: IntSize,
    state: TroubleshootState,
    sendResult: DiagnosticLogShareResult?,
    onEvent: (TroubleshootUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.troubleshoot_dialog_title),
                closeContentDescription = stringResource(Res.string.troubleshoot_dialog_close),
                onDismiss = onDismiss,
            )
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
            ) {
                Text(
                    text = stringResource(Res.string.troubleshoot_dialog_message),
                    color = interfaceStyleColors().foreground,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The reason line appears only when openReason is non-null, with the reason
                // substituted into the localized format string.
                state.openReason?.let { reason ->
                    Text(
                        text = stringResource(Res.string.troubleshoot_dialog_open_reason, reason),
                        color = interfaceStyleColors().foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Each keystroke emits ProblemDescriptionChanged, but the field shows
                // state.problemDescriptionDraft, so typed text appears only after the caller
                // writes it back into state.
                InterfaceOutlinedTextField(
                    value = state.problemDescriptionDraft,
                    onValueChange = { onEvent(TroubleshootUiEvent.ProblemDescriptionChanged(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.troubleshoot_dialog_issue_description)) },
                    minLines = PROBLEM_DESCRIPTION_LINES,
                    maxLines = PROBLEM_DESCRIPTION_LINES,
                )

                InterfaceOutlinedTextField(
                    value = state.emailDraft,
                    onValueChange = { onEvent(TroubleshootUiEvent.EmailChanged(it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.troubleshoot_dialog_email)) },
                    singleLine = true,
                )

                // When hasLog is false the size is not formatted, so logSizeBytes is read only
                // while a log exists.
                Text(
                    text = if (state.hasLog) {
                        stringResource(
                            Res.string.troubleshoot_dialog_log_size,
                            formatTroubleshootLogSize(state.logSizeBytes),
                        )
                    } else {
                        stringResource(Res.string.troubleshoot_dialog_no_log)
                    },
                    color = interfaceStyleColors().ancillaryText,
                    style = MaterialTheme.typography.bodySmall,
                )

                // This only shows a warning; whether Send and Copy are enabled still comes solely
                // from canSend and canCopyLogs.
                if (!state.shareAvailable) {
                    ErrorMessage(stringResource(Res.string.troubleshoot_dialog_share_unavailable))
                }

                // For SavedToFile the message combines the file path with the email draft, trimmed
                // of surrounding whitespace, and SelectionContainer lets the user select and copy
                // that text. Opened, Cancelled and null add nothing to the dialog.
                when (sendResult) {
                    is DiagnosticLogShareResult.SavedToFile -> SelectionContainer {
                        Text(
                            text = stringResource(
                                Res.string.troubleshoot_dialog_log_saved_to_file,
                                sendResult.filePath,
                                state.emailDraft.trim(),
                            ),
                            color = interfaceStyleColors().foreground,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    is DiagnosticLogShareResult.Failed -> ErrorMessage(
                        stringResource(Res.string.troubleshoot_dialog_send_failed, sendResult.reason),
                    )

                    DiagnosticLogShareResult.Opened,
                    DiagnosticLogShareResult.Cancelled,
                    null -> Unit
                }

                // The whole row is clickable, with a minimum touch-target height, so tapping the
                // label also toggles the option; it sends the negation of the current state value
                // rather than reading the checkbox.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = UiDimensions.minimumTouchTargetSize)
                        .clickable {
                            onEvent(TroubleshootUiEvent.ClearLogsAfterSendingChanged(!state.clearLogsAfterSending))
                        },
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.checkboxLabelSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox sends the new value it reports, so a tap on the box and a tap
                    // on the row both end in the same ClearLogsAfterSendingChanged event.
                    Checkbox(
                        checked = state.clearLogsAfterSending,
                        onCheckedChange = {
                            onEvent(TroubleshootUiEvent.ClearLogsAfterSendingChanged(it))
                        },
                    )
                    Text(
                        text = stringResource(Res.string.troubleshoot_dialog_clear_logs_after_sending),
                        color = interfaceStyleColors().foreground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The buttons come last, below the scrolling content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(dialogContentPadding()),
                verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                horizontalAlignment = Alignment.End,
            ) {
                // Copy and Send sit in a separate end-aligned column after the section column,
                // padded with the dialog content padding.
                SecondaryActionButton(
                    enabled = state.canCopyLogs,
                    onClick = { onEvent(TroubleshootUiEvent.CopyLogsClicked) },
                ) {
                    Text(stringResource(Res.string.troubleshoot_dialog_copy_logs))
                }
                PrimaryActionButton(
                    enabled = state.canSend,
                    onClick = { onEvent(TroubleshootUiEvent.SendClicked) },
                ) {
                    Text(stringResource(Res.string.troubleshoot_dialog_send))
                }
            }
        },
    )
}

/**
 * Picks the unit by thresholds of 1024 and divides with integer division, so values are truncated,
 * not rounded: 1023 gives "1023 B", 1024 gives "1 KB", 1536 also gives "1 KB", 1048575 gives "1023
 * KB", 1048576 gives "1 MB", and 5500000 gives "5 MB". A negative count falls into the first
 * branch, so -5 gives "-5 B". The unit suffixes are fixed strings, not localized resources.
 */
fun formatTroubleshootLogSize(sizeBytes: Long): String =
    when {
        sizeBytes < 1024L -> "$sizeBytes B"
        sizeBytes < 1024L * 1024L -> "${sizeBytes / 1024L} KB"
        else -> "${sizeBytes / (1024L * 1024L)} MB"
    }
