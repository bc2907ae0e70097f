package ua.fenvovan.mp.feature.importpath

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.ImportFeatureDependencies
import ua.fenvovan.mp.domain.importpath.ImportStagingSchema

/**
 * Import orchestrator. Obtains the [ImportViewModel] from [ImportFeatureDependencies], opens it with the
 * platform capabilities and any preloaded session, drains its one-shot commands and routes them to the
 * platform file picker / app restarter, and closes the view model when the host leaves composition.
 */
@Composable
fun ImportHost(
    dependencies: ImportFeatureDependencies,
    hostSize: IntSize,
    preloadedSessionId: String? = null,
    preloadedStagedFiles: List<Pair<String, String>> = emptyList(),
    onDismiss: () -> Unit,
) {
    val viewModel = remember(dependencies) { dependencies.viewModel() }

    // Re-open whenever the platform capabilities or the preloaded session change.
    remember(
        viewModel,
        dependencies.filePicker.available,
        dependencies.appRestarter.canRestart,
        preloadedSessionId,
        preloadedStagedFiles,
    ) {
        // Sending Open inside remember makes it a keyed side effect. It fires during composition
        // on first entry, and again whenever any key changes, including a preloaded list that
        // differs by equality.
        viewModel.onEvent(
            ImportUiEvent.Open(
                dependencies.filePicker.available,
                dependencies.appRestarter.canRestart,
                preloadedSessionId,
                preloadedStagedFiles,
            )
        )
    }

    val state by viewModel.state.collectAsState()
    // Regroup whenever the candidate list changes.
    val grouped = remember(state.candidates) { viewModel.groupedCandidates(state.candidates) }

    LaunchedEffect(viewModel) {
        // Commands are handled one at a time, so a later command waits until file picking and
        // staging finish.
        viewModel.commands.collect { command ->
            when (command) {
                is ImportUiCommand.PickFiles -> {
                    val staged = dependencies.filePicker.pickAndStageInto(
                        dependencies.cacheFileSystem,
                        ImportStagingSchema.sessionDirectory(command.sessionId),
                    )
                    // The command's own session id is reported back, so the view model can match
                    // the staged files to the session that asked for them.
                    viewModel.onEvent(ImportUiEvent.FilesStaged(command.sessionId, staged))
                }

                ImportUiCommand.RestartApp -> dependencies.appRestarter.restart()

                ImportUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    // Keyed on the view model, Close is sent when the view model is replaced or the host leaves composition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(ImportUiEvent.Close)
        }
    }

    ImportScreen(
        hostSize = hostSize,
        state = state,
        groupedCandidates = grouped,
        onEvent = viewModel::onEvent,
    )
}
