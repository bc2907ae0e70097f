package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.backup_confirm_export_action
import ua.fenvovan.mp.shared.generated.resources.remarks_review_confirm_delete_message
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_format_html
import ua.fenvovan.mp.shared.generated.resources.remarks_review_report_format_plain_text

/**
 * Cancel only closes the delete confirmation and sends no delete event.
 */
@Composable
private fun DismissDeleteConfirmButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.DismissDeleteConfirm) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun DeleteConfirmMessage(
    state: RemarksReviewState,
) {
    // The count in the message is the size of selectedKeys at composition time, so it follows the
    // current selection.
    Text(
        text = stringResource(Res.string.remarks_review_confirm_delete_message, state.selectedKeys.size),
    )
}

@Composable
private fun ReportFormatButtons(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Picking a format closes the dialog and starts the share in one tap. The dismiss event is
        // always sent before the share event, so the handler sees the dialog closed first.
        TextButton(
            onClick = {
                onEvent(RemarksReviewUiEvent.DismissReportFormatDialog)
                onEvent(RemarksReviewUiEvent.ShareReport(RemarksReviewReportFormat.PLAIN_TEXT))
            },
        ) {
            Text(stringResource(Res.string.remarks_review_report_format_plain_text))
        }
        // Same order as the plain-text button: dismiss first, then share with the HTML format.
        TextButton(
            onClick = {
                onEvent(RemarksReviewUiEvent.DismissReportFormatDialog)
                onEvent(RemarksReviewUiEvent.ShareReport(RemarksReviewReportFormat.HTML))
            },
        ) {
            Text(stringResource(Res.string.remarks_review_report_format_html))
        }
    }
}

/**
 * Closes the format dialog without sharing any report.
 */
@Composable
private fun DismissReportFormatButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.DismissReportFormatDialog) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun ConfirmExportButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.ConfirmExport) },
    ) {
        Text(stringResource(Res.string.backup_confirm_export_action))
    }
}

/**
 * Closes the export confirmation without sending ConfirmExport.
 */
@Composable
private fun DismissExportConfirmButton(
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    TextButton(onClick = { onEvent(RemarksReviewUiEvent.DismissExportConfirmDialog) }) {
        Text(stringResource(Res.string.action_cancel))
    }
}
