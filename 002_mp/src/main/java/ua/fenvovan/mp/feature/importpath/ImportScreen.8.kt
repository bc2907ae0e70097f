package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_completed_from
import ua.fenvovan.mp.shared.generated.resources.import_copy_errors_cd
import ua.fenvovan.mp.shared.generated.resources.import_done_result
import ua.fenvovan.mp.shared.generated.resources.import_no_supported_files

// Body of the import-done view: result summary, unsupported-file notice, error message
// with copy button, the source file list and the restart notice.
@Composable
private fun ImportDoneBody(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Copied into a local so the null check smart-casts inside the block.
        val result = state.applyResult
        if (result != null) {
            // The arguments fill the placeholders of import_done_result in this order: imported,
            // updated, skipped, unsupported, failed.
            Text(
                text = stringResource(
                    Res.string.import_done_result,
                    result.importedCount,
                    result.updatedCount,
                    result.skippedCount,
                    result.unsupportedCount,
                    result.failedCount,
                ),
                color = colors.foreground,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
        }
        // This notice can show alongside an error message, since the two checks are independent.
        if (!state.hasSupported && state.candidates.isEmpty() && result == null) {
            // Nothing detected and no result: show fallback.
            Text(
                text = stringResource(Res.string.import_no_supported_files),
                color = colors.foreground,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
        }
        val errorMessage = state.errorMessage
        if (errorMessage != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight with fill = false lets a long message wrap while keeping the copy button
                // in the row, and keeps a short message from stretching to full width.
                ErrorMessage(
                    text = errorMessage,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The button only raises CopyErrorText; the copying is done by whoever handles the
                // event.
                SquareIconButton(
                    drawable = FenvoVanIcons.copy,
                    contentDescription = stringResource(Res.string.import_copy_errors_cd),
                    onClick = { onEvent(ImportUiEvent.CopyErrorText) },
                    contentColor = colors.ancillaryText,
                )
            }
        }
        if (state.sourceFileNames.isNotEmpty()) {
            Text(
                text = stringResource(Res.string.import_completed_from),
                color = colors.foreground,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            // One indented bullet per source file, in list order.
            for (fileName in state.sourceFileNames) {
                Text(
                    text = "• $fileName",
                    modifier = Modifier.padding(start = UiDimensions.spaceXl),
                    color = colors.foreground,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (state.restartPending) {
            // The restart flag can be set with no apply result; the reasons view then gets an
            // empty set.
            val restartKinds = state.applyResult?.restartKinds ?: emptySet()
            ImportRestartReasons(kinds = restartKinds, color = colors.foreground)
        }
    }
}
