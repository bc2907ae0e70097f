/*
 * Turns each recovery UI event into the matching StartupRecoveryUiCommand and delivers it through
 * a buffered channel read as a Flow. Sending runs in a coroutine on the view model's own
 * main-dispatcher scope, so onEvent returns at once.
 */
package ua.fenvovan.mp.feature.troubleshoot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider

class StartupRecoveryViewModel(
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps one failed send from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    /**
     * BUFFERED lets commands queue until collected, and receiveAsFlow hands each command to one
     * collector only.
     */
    private val commandsChannel = Channel<StartupRecoveryUiCommand>(capacity = Channel.BUFFERED)
    internal val commands = commandsChannel.receiveAsFlow()

    fun getCommands(): Flow<StartupRecoveryUiCommand> = commands

    fun onEvent(event: StartupRecoveryUiEvent) {
        when (event) {
            StartupRecoveryUiEvent.ClearCache -> {
                emitCommand(StartupRecoveryUiCommand.ClearCache)
            }

            StartupRecoveryUiEvent.ResetWindows -> {
                emitCommand(StartupRecoveryUiCommand.ResetWindows)
            }

            StartupRecoveryUiEvent.Reset -> {
                emitCommand(StartupRecoveryUiCommand.Reset)
            }

            StartupRecoveryUiEvent.Cancel -> {
                emitCommand(StartupRecoveryUiCommand.Cancel)
            }
        }
    }

    private fun emitCommand(command: StartupRecoveryUiCommand) {
        // send suspends only while the buffer is full.
        scope.launch {
            commandsChannel.send(command)
        }
    }
}
