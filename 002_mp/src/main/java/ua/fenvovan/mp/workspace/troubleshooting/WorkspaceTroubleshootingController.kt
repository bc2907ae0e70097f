/*
 * Runs the workspace troubleshooting dialog: opening it reads the combined diagnostic log size
 * into shared state and pushes the overlay, and closing it clears that state and dismisses the
 * overlay. Sending saves the trimmed support email, reads and formats the log, and hands it to the
 * share port as a plain-text attachment. The share outcome then either closes the dialog or is
 * stored for display. All state lives in the store's state flow, and the suspending work runs in
 * the store's scope.
 */
package ua.fenvovan.mp.workspace.troubleshooting

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.port.DiagnosticLogAttachment
import ua.fenvovan.mp.common.port.DiagnosticLogShare
import ua.fenvovan.mp.common.port.DiagnosticLogShareResult
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType

class WorkspaceTroubleshootingController internal constructor(
    private val store: WorkspaceStateStore,
    private val workspace: WorkspaceViewModel,
    private val startupRecoveryCoordinator: StartupRecoveryCoordinator,
    private val diagnosticLogReader: DiagnosticLogReader,
    private val diagnosticLogShare: DiagnosticLogShare,
    private val logger: Logger,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow
    /**
     * A getter, so each use reads the workspace's current overlays rather than a value captured at
     * construction.
     */
    private val overlays get() = workspace.overlays

    fun onOpenTroubleshoot() {
        scope.launch {
            openTroubleshootDialog(openReason = null)
        }
    }

    /**
     * The log size is read before the state update so the dialog shows the current size. The send
     * result is reset so an outcome from an earlier send is not shown again.
     */
    private suspend fun openTroubleshootDialog(openReason: String?) {
        val logSizeBytes = diagnosticLogReader.combinedDiagnosticLogSizeBytes()
        stateFlow.update {
            it.copy(
                troubleshootOpenReason = openReason,
                troubleshootLogSizeBytes = logSizeBytes,
                troubleshootSendResult = null,
            )
        }
        overlays.pushOverlay(WorkspaceOverlay.Troubleshoot)
    }

    fun onCloseTroubleshoot() {
        stateFlow.update { it.copy(troubleshootOpenReason = null, troubleshootSendResult = null) }
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.Troubleshoot)
    }

    fun onSendDiagnosticLog(
        recipientEmail: String,
        subject: String,
        clearLogsAfterSending: Boolean,
        problemDescription: String = "",
    ) {
        scope.launch {
            val email = recipientEmail.trim()
            // Whitespace such as "  " trims to empty, so nothing is saved, shared or changed in
            // state.
            if (email.isBlank()) {
                return@launch
            }
            startupRecoveryCoordinator.saveSupportEmail(email)
            // Clears any previous outcome before the new attempt, including when the log read
            // below returns null and the coroutine stops silently.
            stateFlow.update { it.copy(troubleshootSendResult = null) }
            // Captured from state so the export text and the share body carry the reason the
            // dialog was opened with.
            val openReason = stateFlow.value.troubleshootOpenReason
            val logText = diagnosticLogReader.readCombinedDiagnosticLogText() ?: return@launch
            val logBytes = diagnosticLogReader.formatDiagnosticLogForExport(logText, openReason, problemDescription).encodeToByteArray()
            val containsCrashLog = diagnosticLogReader.hasCrashLog()
            logger.log("Sharing diagnostic log to $email (${logBytes.size} bytes)")
            val profilePath = stateFlow.value.profileSession?.profilePath
            val result = try {
                val body = diagnosticLogReader.buildShareBody(profilePath, containsCrashLog, openReason, problemDescription)
                diagnosticLogShare.shareDiagnosticLog(
                    recipientEmail = email,
                    subject = subject,
                    body = body,
                    attachment = DiagnosticLogAttachment(
                        fileName = "fenvovan-mp.log",
                        mimeType = "text/plain",
                        data = logBytes,
                    ),
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Falls back to the exception's class simple name when there is no message, and to
                // an empty string when that name is null.
                DiagnosticLogShareResult.Failed(cause.message ?: cause::class.simpleName.orEmpty())
            }
            logger.log("Diagnostic log share result: $result")
            when (result) {
                DiagnosticLogShareResult.Opened -> {
                    // Logs are cleared only after the share has opened, and only if requested; the
                    // dialog then closes the same way onCloseTroubleshoot does.
                    if (clearLogsAfterSending) {
                        diagnosticLogReader.clearMessageAndCrashLogs()
                    }
                    stateFlow.update { it.copy(troubleshootOpenReason = null, troubleshootSendResult = null) }
                    overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.Troubleshoot)
                }
                // A cancelled share leaves the dialog open and its state unchanged.
                DiagnosticLogShareResult.Cancelled -> Unit
                is DiagnosticLogShareResult.SavedToFile,
                is DiagnosticLogShareResult.Failed -> {
                    // Saved-to-file and failure outcomes are kept in state and the dialog stays
                    // open.
                    stateFlow.update { it.copy(troubleshootSendResult = result) }
                }
            }
        }
    }

    fun readSupportEmail(): String = startupRecoveryCoordinator.readSupportEmail()
}
