/*
 * Drives the export screen: onEvent turns UI events into updates of a single ExportState flow and
 * into one-shot ExportUiCommand values sent through a channel. Open comes first, since it resets
 * the state and records whether sharing is available. An export then runs
 * ExportEngine.createArchive on the IO dispatcher as zipJob. The cancelled flag and zipJob are
 * shared between the event handlers and the running job, which polls the flag to stop early.
 */
package ua.fenvovan.mp.feature.exportpath

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.exportpath.ExportEngine

class ExportViewModel(
    private val exportEngine: ExportEngine,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null,
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later events
     * can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(ExportState())
    val state: StateFlow<ExportState> = stateFlow.asStateFlow()

    /**
     * The buffered channel holds commands until they are collected, and receiveAsFlow hands each
     * command to one collector only.
     */
    private val commandsChannel = Channel<ExportUiCommand>(Channel.BUFFERED)
    val commands: Flow<ExportUiCommand> = commandsChannel.receiveAsFlow()

    /**
     * Volatile because onEvent writes it while the IO coroutine reads it through the isCancelled
     * lambda.
     */
    @Volatile private var cancelled = false
    private var zipJob: kotlinx.coroutines.Job? = null

    fun onEvent(event: ExportUiEvent) {
        when (event) {
            is ExportUiEvent.Open -> {
                cancelled = false
                zipJob?.cancel()
                zipJob = null
                // Replaces the whole state, so phase and errorMessage return to ExportState's
                // defaults.
                stateFlow.value = ExportState(shareAvailable = event.shareAvailable)
            }
            ExportUiEvent.Close -> {
                // The flag is set before cancel so the engine's own check sees the request even
                // between suspension points.
                cancelled = true
                zipJob?.cancel()
                emit(ExportUiCommand.Dismiss)
            }
            ExportUiEvent.ExportWithModules -> startExport(includeModules = true)
            ExportUiEvent.ExportWithoutModules -> startExport(includeModules = false)
            ExportUiEvent.CancelZipping -> {
                cancelled = true
                zipJob?.cancel()
                emit(ExportUiCommand.Dismiss)
            }
            ExportUiEvent.ArchiveHandedOff -> {
                // The archive has been handed off; clear all export sessions.
                scope.launch(dispatcherProvider.io) {
                    // This coroutine is not stored in zipJob, so a later Open or Close does not
                    // cancel it.
                    exportEngine.clearAllSessions()
                }
            }
        }
    }

    private fun startExport(includeModules: Boolean) {
        // Without a share target the export fails right away
        if (!stateFlow.value.shareAvailable) {
            stateFlow.update { it.copy(phase = ExportPhase.FAILED, errorMessage = null) }
            return
        }
        // Clears a flag left by an earlier Close or CancelZipping and stops any previous run, so
        // only one archive job is live.
        cancelled = false
        zipJob?.cancel()
        stateFlow.update { it.copy(phase = ExportPhase.ZIPPING, errorMessage = null) }

        zipJob = scope.launch(dispatcherProvider.io) {
            try {
                val result = exportEngine.createArchive(
                    includeModules = includeModules,
                    isCancelled = { cancelled || !isActive },
                )
                // A result is shared only if no cancel arrived while zipping; a result returned
                // just after CancelZipping is dropped.
                if (result != null && !cancelled && isActive) {
                    emit(ExportUiCommand.ShareArchive(
                        absolutePath = result.absolutePath,
                        fileName = result.fileName,
                        includeModules = result.includeModules,
                    ))
                } else if (isActive) {
                    // The engine produced no archive.
                    emit(ExportUiCommand.Dismiss)
                }
            } catch (e: CancellationException) {
                // Cancellation sets no FAILED phase; a cancelled job leaves dismissal to its canceller.
                if (isActive) emit(ExportUiCommand.Dismiss)
            } catch (e: Exception) {
                logger?.log("Export failed: ${e.message ?: e.toString()}")
                // Any other exception becomes a FAILED phase that carries the message for the UI.
                stateFlow.update { it.copy(phase = ExportPhase.FAILED, errorMessage = e.message ?: e.toString()) }
            }
        }
    }

    private fun emit(command: ExportUiCommand) {
        // send can suspend when the buffer is full, so it runs in its own coroutine on the scope's
        // main dispatcher rather than in the caller.
        scope.launch { commandsChannel.send(command) }
    }
}
