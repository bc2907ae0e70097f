package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import ua.fenvovan.mp.R
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton

@Composable
private fun BibleRemarkEditorConfirmations(
    editorState: BibleRemarkEditorState?,
    onDeleteConfirmed: () -> Unit,
    onDiscardConfirmed: () -> Unit,
    onConfirmationDismissed: () -> Unit,
) {
    // A null editor state and a state with nothing pending both show no dialog.
    when (editorState?.pendingConfirmation) {
        // Tapping outside or pressing back calls the same dismiss callback as the secondary
        // button, so neither deletes nor discards.
        BibleRemarkEditorConfirmation.DELETE_REMARK -> AlertDialog(
            onDismissRequest = onConfirmationDismissed,
            title = { Text(text = stringResource(id = R.string.bible_remark_delete_confirm_title)) },
            text = { Text(text = stringResource(id = R.string.bible_remark_delete_confirm_message)) },
            confirmButton = {
                DestructiveActionButton(onClick = onDeleteConfirmed) {
                    Text(text = stringResource(id = R.string.remark_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = onConfirmationDismissed) {
                    Text(text = stringResource(id = R.string.close))
                }
            },
        )

        BibleRemarkEditorConfirmation.DISCARD_CHANGES -> AlertDialog(
            onDismissRequest = onConfirmationDismissed,
            title = { Text(text = stringResource(id = R.string.bible_remark_discard_confirm_title)) },
            text = { Text(text = stringResource(id = R.string.bible_remark_discard_confirm_message)) },
            confirmButton = {
                DestructiveActionButton(onClick = onDiscardConfirmed) {
                    Text(text = stringResource(id = R.string.remark_discard))
                }
            },
            dismissButton = {
                SecondaryActionButton(onClick = onConfirmationDismissed) {
                    Text(text = stringResource(id = R.string.remark_continue_editing))
                }
            },
        )

        null -> Unit
    }
}

@Composable
private fun RemarkTimestampRow(
    label: String,
    value: String,
) {
    // Empty or whitespace-only values show the "unknown" label instead of being parsed.
    val localizedValue = if (value.isBlank()) {
        stringResource(id = R.string.bible_remark_timestamp_unknown)
    } else {
        // Cached per value, so parsing and formatting rerun only when the timestamp string
        // changes, not on every recomposition.
        remember(value) {
            // Instant.parse accepts only ISO-8601 instants and throws otherwise; on failure the
            // raw string is shown as is.
            runCatching {
                // Medium date plus short time, in the device's current zone and locale.
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(value))
            }.getOrElse { value }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = localizedValue,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
