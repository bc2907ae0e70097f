/*
 * Drives an export form: UI events update a single state held in a StateFlow, and one-shot
 * commands go out through a buffered channel. Opening the form or editing the abbreviation starts
 * a cancellable lookup that fills description, additional info and language from an existing
 * module. Export first checks whether the module exists, then either asks to confirm overwrite or
 * exports at once. The export result clears the exporting flag and then emits a success command or
 * stores the error text. All coroutines share one scope on the main dispatcher with a
 * SupervisorJob, so one failing child does not cancel the others.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider

public class ExportIntoCommentaryModuleViewModel(
    dispatcherProvider: DispatcherProvider,
    private val loadExistingModule: suspend (
        abbreviation: String,
    ) -> ExportIntoCommentaryModuleExistingInfo?,
    private val moduleExists: suspend (
        abbreviation: String,
    ) -> Boolean,
    private val export: suspend (
        form: ExportIntoCommentaryModuleFormValues,
    ) -> String?,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(ExportIntoCommentaryModuleState())
    public val state: StateFlow<ExportIntoCommentaryModuleState> = stateFlow.asStateFlow()

    /**
     * receiveAsFlow hands each command to only one collector, and the buffer keeps commands until
     * a collector takes them.
     */
    private val commandsChannel = Channel<ExportIntoCommentaryModuleUiCommand>(
        capacity = Channel.BUFFERED,
    )
    public val commands: Flow<ExportIntoCommentaryModuleUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Held so a newer abbreviation lookup can cancel the older one, and so export clicks are
     * ignored while an existence check is running.
     */
    private var loadExistingJob: Job? = null
    private var exportCheckJob: Job? = null

    public fun onEvent(event: ExportIntoCommentaryModuleUiEvent) {
        when (event) {
            is ExportIntoCommentaryModuleUiEvent.Open -> open(event)

            is ExportIntoCommentaryModuleUiEvent.AbbreviationChanged -> {
                onAbbreviationChanged(event.value)
            }

            is ExportIntoCommentaryModuleUiEvent.DescriptionChanged -> {
                updateState { state -> state.copy(description = event.value) }
            }

            is ExportIntoCommentaryModuleUiEvent.AdditionalInfoChanged -> {
                updateState { state -> state.copy(additionalInfo = event.value) }
            }

            is ExportIntoCommentaryModuleUiEvent.LanguageChanged -> {
                updateState { state -> state.copy(language = event.value) }
            }

            ExportIntoCommentaryModuleUiEvent.ExportClicked -> {
                onExportClicked()
            }

            // Confirming hides the dialog and exports straight away, without repeating the
            // existence check.
            ExportIntoCommentaryModuleUiEvent.ConfirmOverwrite -> {
                updateState { state -> state.copy(showOverwriteConfirm = false) }
                performExport()
            }

            ExportIntoCommentaryModuleUiEvent.DismissOverwriteAndClose -> {
                updateState { state -> state.copy(showOverwriteConfirm = false) }
                emitCommand(ExportIntoCommentaryModuleUiCommand.Dismiss)
            }

            ExportIntoCommentaryModuleUiEvent.RequestDismiss -> {
                requestDismiss()
            }
        }
    }

    private fun open(event: ExportIntoCommentaryModuleUiEvent.Open) {
        val uiLanguageCode = event.uiLanguageCode

        updateState {
            // Builds a fresh state instead of copying, so the error, exporting and confirm flags
            // go back to their defaults. Example: initial language "  " with uiLanguageCode "uk"
            // trims to "" and becomes "uk".
            ExportIntoCommentaryModuleState(
                abbreviation = event.initialValues.abbreviation.trim(),
                description = event.initialValues.description,
                additionalInfo = event.initialValues.additionalInfo,
                language = event.initialValues.language.trim().ifEmpty { uiLanguageCode },
                uiLanguageCode = uiLanguageCode,
            )
        }

        loadExistingModuleForAbbreviation(
            trimmedAbbreviation = event.initialValues.abbreviation.trim(),
            uiLanguageCode = uiLanguageCode,
        )
    }

    private fun onAbbreviationChanged(value: String) {
        // The state keeps the untrimmed text; trimming is applied only for the lookup and when the
        // form values are built.
        updateState { state -> state.copy(abbreviation = value) }
        loadExistingModuleForAbbreviation(
            trimmedAbbreviation = value.trim(),
            uiLanguageCode = stateFlow.value.uiLanguageCode,
        )
    }

    private fun loadExistingModuleForAbbreviation(
        trimmedAbbreviation: String,
        uiLanguageCode: String,
    ) {
        // Cancelling comes before the empty check, so clearing the abbreviation also stops a
        // pending lookup, while fields it already filled stay as they are.
        loadExistingJob?.cancel()
        if (trimmedAbbreviation.isEmpty()) {
            return
        }
        loadExistingJob = scope.launch {
            // A null result means no module was found, so the current fields are left untouched; a
            // found module overwrites whatever the user typed.
            val info = loadExistingModule(trimmedAbbreviation) ?: return@launch
            updateState { state ->
                state.copy(
                    description = info.description,
                    additionalInfo = info.additionalInfo,
                    language = info.language.ifBlank { uiLanguageCode },
                )
            }
        }
    }

    private fun onExportClicked() {
        // A second click while moduleExists is still suspended finds the job active and returns,
        // so only one check or export starts.
        if (exportCheckJob?.isActive == true || stateFlow.value.exporting) {
            return
        }
        exportCheckJob = scope.launch {
            if (moduleExists(stateFlow.value.abbreviation.trim())) {
                updateState { state -> state.copy(showOverwriteConfirm = true) }
            } else {
                performExport()
            }
        }
    }

    private fun performExport() {
        // The flag is set before launching, so a dismiss request or another click made before the
        // coroutine runs already sees the export in progress.
        updateState { state -> state.copy(exporting = true, errorMessage = null) }
        scope.launch {
            val form = currentFormValues()
            val error = export(form)
            // Exporting is cleared on both outcomes before the result is handled, so dismissing
            // works again after a failure.
            updateState { state -> state.copy(exporting = false) }

            if (error == null) {
                // The command carries the trimmed values that were passed to export.
                emitCommand(ExportIntoCommentaryModuleUiCommand.ExportSucceeded(form))
            } else {
                updateState { state -> state.copy(errorMessage = error) }
            }
        }
    }

    private fun requestDismiss() {
        if (stateFlow.value.exporting) {
            return
        }
        emitCommand(ExportIntoCommentaryModuleUiCommand.Dismiss)
    }

    /**
     * All four fields are trimmed, but an empty language is not replaced with the UI language
     * here.
     */
    private fun currentFormValues(): ExportIntoCommentaryModuleFormValues {
        val current = stateFlow.value
        return ExportIntoCommentaryModuleFormValues(
            abbreviation = current.abbreviation.trim(),
            description = current.description.trim(),
            additionalInfo = current.additionalInfo.trim(),
            language = current.language.trim(),
        )
    }

    private fun updateState(
        update: (ExportIntoCommentaryModuleState) -> ExportIntoCommentaryModuleState,
    ) {
        stateFlow.update(update)
    }

    private fun emitCommand(command: ExportIntoCommentaryModuleUiCommand) {
        // send can suspend when the buffer is full, so it runs in its own coroutine to keep
        // onEvent from suspending.
        scope.launch {
            commandsChannel.send(command)
        }
    }
}
