package ua.fenvovan.mp.feature.bookset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bookset.BookSetSelection

/**
 * State holder for the Bible/Commentary book set selector.
 *
 * The host opens the sheet by emitting [BookSetSelectorUiEvent.Open] with
 * the current selection and custom-book-set list, then renders
 * [state]. [commands] carries the host-side actions:
 *
 * - [BookSetSelectorUiCommand.Dismiss] — close the sheet when dismissal
 *   is requested.
 * - [BookSetSelectorUiCommand.SelectionChosen] — apply the chosen
 *   selection to the owning controller.
 * - [BookSetSelectorUiCommand.OpenIndividualBooks] /
 *   [BookSetSelectorUiCommand.OpenCustomBookSets] — chain into the
 *   per-book picker / custom-sets sheet.
 *
 * A cell tap marks the cell as highlighted and emits the command after
 * [HIGHLIGHT_BEFORE_CLOSE_MS].
 */
class BookSetSelectorViewModel(
    dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later taps and commands
     * still run on the main dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(BookSetSelectorState())
    val state: StateFlow<BookSetSelectorState> = stateFlow.asStateFlow()

    /**
     * Receivers share one buffered channel: each command reaches a single collector and is not
     * replayed. A send suspends only when the buffer is full.
     */
    private val commandsChannel = Channel<BookSetSelectorUiCommand>(Channel.BUFFERED)
    val commands: Flow<BookSetSelectorUiCommand> = commandsChannel.receiveAsFlow()

    private var highlightJob: Job? = null

    fun onEvent(event: BookSetSelectorUiEvent) {
        when (event) {
            is BookSetSelectorUiEvent.Open -> open(event)
            is BookSetSelectorUiEvent.CellClicked -> onCellClicked(event.cell)
            BookSetSelectorUiEvent.RequestDismiss ->
                emitCommand(BookSetSelectorUiCommand.Dismiss)
        }
    }

    private fun open(event: BookSetSelectorUiEvent.Open) {
        // Stops an earlier tap's pending command from firing into the newly opened sheet.
        highlightJob?.cancel()
        updateState {
            // Builds a fresh state instead of copying, so any other field, such as the highlighted
            // cell, goes back to its default.
            BookSetSelectorState(
                selection = event.selection,
                customBookSets = event.customBookSets,
                booksOrderFallback = event.booksOrderFallback,
            )
        }
    }

    private fun onCellClicked(cell: BookSetSelectorCell) {
        // A second tap within the delay cancels the first, so only the last cell tapped emits a
        // command.
        highlightJob?.cancel()
        updateState { it.copy(pendingHighlight = cell) }
        highlightJob = scope.launch {
            delay(HIGHLIGHT_BEFORE_CLOSE_MS)
            when (cell) {
                is BookSetSelectorCell.Preset ->
                    emitCommand(
                        BookSetSelectorUiCommand.SelectionChosen(BookSetSelection.preset(cell.preset)),
                    )
                is BookSetSelectorCell.Custom ->
                    emitCommand(
                        BookSetSelectorUiCommand.SelectionChosen(BookSetSelection.custom(cell.id)),
                    )
                BookSetSelectorCell.Individual ->
                    emitCommand(BookSetSelectorUiCommand.OpenIndividualBooks)
                BookSetSelectorCell.More ->
                    emitCommand(BookSetSelectorUiCommand.OpenCustomBookSets)
            }
            // Clear the highlight in case the sheet stays open.
            updateState { it.copy(pendingHighlight = null) }
        }
    }

    private fun updateState(update: (BookSetSelectorState) -> BookSetSelectorState) {
        stateFlow.update(update)
    }

    private fun emitCommand(command: BookSetSelectorUiCommand) {
        // The send runs in its own coroutine, so cancelling highlightJob afterwards does not
        // withdraw a command already issued.
        scope.launch {
            commandsChannel.send(command)
        }
    }
}
