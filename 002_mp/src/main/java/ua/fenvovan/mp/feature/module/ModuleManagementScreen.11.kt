package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_management_deleting_on_restart_status
import ua.fenvovan.mp.shared.generated.resources.module_management_download_failed
import ua.fenvovan.mp.shared.generated.resources.module_management_updating_on_restart_status

@Composable
private fun ModuleUpdateInfoDialog(
    abbreviation: String,
    updateDate: String,
    updateComments: String,
    onClearHighlight: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Date and comments are joined by a newline only when both are non-blank; if both are blank
    // the dialog gets an empty message.
    val message = buildString {
        if (updateDate.isNotBlank()) {
            append(updateDate)
        }
        if (updateComments.isNotBlank()) {
            if (isNotEmpty()) {
                append('\n')
            }
            append(updateComments)
        }
    }

    StandardDialog(onDismissRequest = onDismiss) {
        ModuleUpdateInfoDialogContent(
            message = message,
            abbreviation = abbreviation,
            onClearHighlight = onClearHighlight,
            onDismissRequest = onDismiss,
        )
    }
}

@Composable
private fun ModuleManagementProgress(operation: ModuleManagementOperation) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        val errorMessage = operation.errorMessage
        // Branch order matters: an error wins even when progress exists, and the restart-pending
        // stage is checked before the generic progress branch so it shows a status text instead of
        // a progress line.
        when {
            errorMessage != null -> {
                ErrorMessage(
                    message = stringResource(
                        Res.string.module_management_download_failed,
                        errorMessage,
                    ),
                )
            }

            operation.progress?.stage == ModuleDownloadStage.READY_FOR_RESTART -> {
                ModuleManagementStatusText(
                    text = stringResource(
                        when (operation.kind) {
                            // Download and update share one restart text; only delete has its own.
                            ModuleManagementOperationKind.DELETE -> Res.string.module_management_deleting_on_restart_status
                            ModuleManagementOperationKind.DOWNLOAD,
                            ModuleManagementOperationKind.UPDATE,
                                -> Res.string.module_management_updating_on_restart_status
                        },
                    ),
                )
            }

            operation.progress != null -> {
                ModuleManagementProgressLine(
                    text = stringResource(getProgressResource(operation.progress.stage)),
                    progressFraction = operation.progress.fraction,
                )
            }

            else -> {
                // With no progress reported yet, the label comes from the operation kind and the
                // fraction is null.
                ModuleManagementProgressLine(
                    text = stringResource(getProgressResource(operation.kind)),
                    progressFraction = null,
                )
            }
        }
    }
}

// Width of a single-line sample size label in the given style.
@Composable
private fun moduleSizeColumnWidth(style: TextStyle): Dp {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Keyed on style and density, so the sample is measured again only when either changes, not on
    // every recomposition.
    return remember(style, density) {
        with(density) {
            textMeasurer.measure(
                text = MODULE_SIZE_SAMPLE_TEXT,
                style = style,
                maxLines = 1,
            ).size.width.toDp()
        }
    }
}

/**
 * A fixed sample makes the size column the same width in every row, whatever each module's actual
 * size is.
 */
private const val MODULE_SIZE_SAMPLE_TEXT = "0000M"
