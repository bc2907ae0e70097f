/*
 * Connects the export view model to the export screen and to platform file sharing. It creates one
 * view model per dependencies object, sends it a single Open event, renders its collected state,
 * and handles its one-shot commands in a coroutine tied to that view model. The share texts are
 * resolved during composition so the command handler can simply choose one. The view model is
 * always told the archive was handed off after a share attempt, even when sharing throws.
 */
package ua.fenvovan.mp.feature.exportpath

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.ExportFeatureDependencies
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.export_dialog_title
import ua.fenvovan.mp.shared.generated.resources.export_share_body
import ua.fenvovan.mp.shared.generated.resources.export_share_modules_note
import ua.fenvovan.mp.shared.generated.resources.export_share_subject

/** The module-entry export host: drives [ExportViewModel] from the resolved [ExportFeatureDependencies]. */
@Composable
fun ExportHost(
    dependencies: ExportFeatureDependencies,
    onDismiss: () -> Unit,
) {
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val textShareAvailable = dependencies.textShareAvailable
    // Opens the dialog once per view model / share availability, during composition.
    remember(viewModel, textShareAvailable) {
        viewModel.onEvent(ExportUiEvent.Open(shareAvailable = dependencies.textShareAvailable))
    }

    val uiState by viewModel.state.collectAsState()
    // Resolved at the composable boundary.
    val shareSubject = stringResource(Res.string.export_share_subject)
    val shareChooserTitle = stringResource(Res.string.export_dialog_title)
    val shareBodyWithModules = stringResource(
        Res.string.export_share_body,
        stringResource(Res.string.export_share_modules_note),
    )
    val shareBodyWithoutModules = stringResource(Res.string.export_share_body, "")

    // Keyed on the view model, so command collection restarts only when a new view model is
    // created.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                ExportUiCommand.Dismiss -> onDismiss()
                is ExportUiCommand.ShareArchive -> {
                    // includeModules selects one of the two pre-resolved bodies; the trim below
                    // removes whitespace the empty argument may leave.
                    val text = if (command.includeModules) shareBodyWithModules else shareBodyWithoutModules
                    try {
                        dependencies.textShare.shareLocalFile(
                            subject = shareSubject,
                            body = text.trim(),
                            absolutePath = command.absolutePath,
                            displayFileName = command.fileName,
                            mimeType = "application/zip",
                            chooserTitle = shareChooserTitle,
                        )
                    } finally {
                        // ArchiveHandedOff is sent in finally so it goes out even if
                        // shareLocalFile throws; that exception then propagates and skips
                        // onDismiss.
                        viewModel.onEvent(ExportUiEvent.ArchiveHandedOff)
                    }
                    onDismiss()
                }
            }
        }
    }

    ExportScreen(
        state = uiState,
        onEvent = { event ->
            if (event == ExportUiEvent.Close) {
                viewModel.onEvent(event)
                onDismiss()
            } else {
                viewModel.onEvent(event)
            }
        },
    )
}
