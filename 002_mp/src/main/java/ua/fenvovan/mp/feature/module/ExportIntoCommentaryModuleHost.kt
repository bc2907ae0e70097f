package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.IntSize

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.locale.LanguageCodes
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider

// Host for the commentary export dialog. `loadExistingModule` / `moduleExists` are probes passed in
// by the consumer, `export` performs the save, and `onExportSucceeded` hands the exported values
// back to the consumer. The consumer injects the initial values (`initialValues`), a source
// description (`sourceDescription`) and the available size (`hostSize`).
// Instantiates ExportIntoCommentaryModuleViewModel with the given ports and wires state/commands
// to ExportIntoCommentaryModuleScreen.
@Composable
fun ExportIntoCommentaryModuleHost(
    dispatcherProvider: DispatcherProvider,
    hostSize: IntSize,
    initialValues: ExportIntoCommentaryModuleFormValues,
    sourceDescription: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
    loadExistingModule: suspend (bookNumber: String) -> ExportIntoCommentaryModuleExistingInfo?,
    moduleExists: suspend (bookNumber: String) -> Boolean,
    export: suspend (values: ExportIntoCommentaryModuleFormValues) -> String?,
    onExportSucceeded: (values: ExportIntoCommentaryModuleFormValues) -> Unit,
    onDismiss: () -> Unit,
) {
    // Any new instance among these keys builds a fresh view model and drops its form state, so
    // callers should pass stable lambdas.
    val viewModel = remember(dispatcherProvider, loadExistingModule, moduleExists, export) {
        ExportIntoCommentaryModuleViewModel(dispatcherProvider, loadExistingModule, moduleExists, export)
    }
    val state by viewModel.state.collectAsState()
    // Computed once while this host stays composed; a later locale change does not re-send Open.
    val uiLanguageCode = remember { LanguageCodes.primary(Locale.current.toLanguageTag()) }

    // Re-open whenever the injected initial values change.
    LaunchedEffect(initialValues, uiLanguageCode) {
        viewModel.onEvent(ExportIntoCommentaryModuleUiEvent.Open(initialValues, uiLanguageCode))
    }

    // One-shot commands from the view model.
    LaunchedEffect(viewModel) {
        // Keyed on the view model only, so the callbacks used are those captured when this effect
        // launched.
        viewModel.commands.collect { command ->
            when (command) {
                is ExportIntoCommentaryModuleUiCommand.ExportSucceeded -> onExportSucceeded(command.values)
                ExportIntoCommentaryModuleUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    // Keeps one function reference per view model, since a bound reference made on each
    // recomposition would never compare equal for the screen.
    val onEvent = remember(viewModel) { viewModel::onEvent }
    ExportIntoCommentaryModuleScreen(
        hostSize = hostSize,
        state = state,
        sourceDescription = sourceDescription,
        languageDisplayNameProvider = languageDisplayNameProvider,
        onEvent = onEvent,
    )
}
