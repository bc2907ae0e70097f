/*
 * Drives a troubleshooting screen: UI events arrive through onEvent, edits are folded into an
 * immutable state snapshot held in a StateFlow, and one-shot actions go out as commands on a
 * buffered channel. Opening replaces the whole state with values from the event. Sending only
 * emits a SendLog command built from trimmed drafts. Copying reads and formats the combined log on
 * the io dispatcher, puts it on the clipboard, may clear the logs, then emits Dismiss.
 */
package ua.fenvovan.mp.feature.troubleshoot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard

class TroubleshootViewModel(
    internal val diagnosticLogReader: DiagnosticLogReader,
    private val clipboard: Clipboard,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * Because of the SupervisorJob, a failure in one launched job does not cancel the scope's
     * other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(TroubleshootState())
    val state: StateFlow<TroubleshootState> = stateFlow.asStateFlow()

    /**
     * receiveAsFlow hands each command to one collector only, and commands sent before collection
     * starts wait in the buffer.
     */
    private val commandsChannel = Channel<TroubleshootUiCommand>(Channel.BUFFERED)
    val commands: Flow<TroubleshootUiCommand> = commandsChannel.receiveAsFlow()

    fun onEvent(event: TroubleshootUiEvent) {
        when (event) {
            is TroubleshootUiEvent.Open -> open(event)
            TroubleshootUiEvent.Close -> Unit
            is TroubleshootUiEvent.EmailChanged -> updateState { copy(emailDraft = event.text) }
            is TroubleshootUiEvent.ProblemDescriptionChanged -> updateState {
                copy(problemDescriptionDraft = event.text)
            }
            is TroubleshootUiEvent.ClearLogsAfterSendingChanged -> updateState {
                copy(clearLogsAfterSending = event.enabled)
            }
            TroubleshootUiEvent.SendClicked -> sendLog()
            TroubleshootUiEvent.CopyLogsClicked -> copyLogs()
        }
    }

    private fun open(event: TroubleshootUiEvent.Open) {
        updateState {
            // Builds a fresh state instead of copying, so drafts from an earlier session are
            // dropped; an openReason of "  " becomes null, and " crash " becomes "crash".
            TroubleshootState(
                emailDraft = event.supportEmail,
                problemDescriptionDraft = "",
                clearLogsAfterSending = true,
                logSizeBytes = event.logSizeBytes,
                shareAvailable = event.shareAvailable,
                openReason = event.openReason?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
    }

    private fun sendLog() {
        val current = stateFlow.value
        if (!current.canSend) return
        emitCommand(
            TroubleshootUiCommand.SendLog(
                recipientEmail = current.emailDraft.trim(),
                clearLogsAfterSending = current.clearLogsAfterSending,
                problemDescription = current.problemDescriptionDraft.trim()
            )
        )
    }

    private fun copyLogs() {
        if (!stateFlow.value.canCopyLogs) return
        scope.launch {
            // The snapshot is taken once, so the exported text and the clear decision use the same
            // state even if the user edits during the read.
            val current = stateFlow.value
            // A null log read ends the coroutine before the clipboard, the clearing or the
            // dismiss.
            val exportText = withContext(dispatcherProvider.io) {
                diagnosticLogReader.readCombinedDiagnosticLogText()?.let { rawLog ->
                    diagnosticLogReader.formatDiagnosticLogForExport(
                        logText = rawLog,
                        openReason = current.openReason,
                        problemDescription = current.problemDescriptionDraft
                    )
                }
            } ?: return@launch
            clipboard.copyText(exportText)
            // Clearing runs only after the copy, so the logs are never deleted before they reach
            // the clipboard.
            if (current.clearLogsAfterSending) {
                withContext(dispatcherProvider.io) {
                    diagnosticLogReader.clearMessageAndCrashLogs()
                }
            }
            emitCommand(TroubleshootUiCommand.Dismiss)
        }
    }

    private fun updateState(
        transform: TroubleshootState.() -> TroubleshootState
    ) {
        stateFlow.update(transform)
    }

    private fun emitCommand(command: TroubleshootUiCommand) {
        // The send runs in a coroutine, so callers never suspend; if the buffer is full, only this
        // coroutine waits.
        scope.launch {
            commandsChannel.send(command)
        }
    }
}
