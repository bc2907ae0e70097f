/*
 * Holds the state and one-shot commands for a screen where the user picks individual books. Each
 * UI event goes through onEvent, which either rewrites the selection in the state flow or queues a
 * command on a channel. The state must be filled by an Open event first, because toggling, range
 * selection and select-all all read the books list in it. Confirm turns the sorted selection into
 * either a raw number list or a resolved selection, depending on the flag that Open set.
 */
package ua.fenvovan.mp.feature.bookset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bookset.BookSetResolver

class IndividualBooksSelectionViewModel(
    dispatcherProvider: DispatcherProvider,
) {
    /**
     * SupervisorJob keeps one failed command coroutine from cancelling the scope, so later
     * commands can still be sent.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val stateFlow = MutableStateFlow(IndividualBooksSelectionState())
    val state: StateFlow<IndividualBooksSelectionState> = stateFlow.asStateFlow()

    private val commandsChannel = Channel<IndividualBooksSelectionUiCommand>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each command to only one collector, so a command is consumed once and is
     * not replayed to late collectors.
     */
    val commands: Flow<IndividualBooksSelectionUiCommand> = commandsChannel.receiveAsFlow()

    fun onEvent(event: IndividualBooksSelectionUiEvent) {
        when (event) {
            is IndividualBooksSelectionUiEvent.Open -> open(event)
            is IndividualBooksSelectionUiEvent.ToggleBook -> toggleBook(event.bookNumber)
            is IndividualBooksSelectionUiEvent.ToggleRangeFrom -> toggleRangeFrom(event.bookNumber)
            IndividualBooksSelectionUiEvent.ClearSelection -> updateState { it.copy(selectedBookNumbers = emptySet()) }
            IndividualBooksSelectionUiEvent.SelectAll -> updateState {
                // Selects exactly the numbers in the loaded books list, so it is empty until Open
                // has supplied books.
                it.copy(selectedBookNumbers = it.books.map(BookSetBookInfo::bookNumber).toSet())
            }
            IndividualBooksSelectionUiEvent.Confirm -> confirm()
            IndividualBooksSelectionUiEvent.RequestDismiss -> emitCommand(IndividualBooksSelectionUiCommand.Dismiss)
        }
    }

    private fun open(event: IndividualBooksSelectionUiEvent.Open) {
        updateState {
            // Builds a new state instead of copying the old one, so a previous selection does not
            // carry over; initial numbers of zero or below are dropped.
            IndividualBooksSelectionState(
                books = event.books,
                selectedBookNumbers = event.initiallySelectedBookNumbers.filter { it > 0 }.toSet(),
                currentBookNumber = event.currentBookNumber,
                customBookSets = event.customBookSets,
                returnRawBookNumbers = event.returnRawBookNumbers,
            )
        }
    }

    private fun toggleBook(bookNumber: Int) {
        updateState {
            val selected = it.selectedBookNumbers
            it.copy(
                selectedBookNumbers = if (bookNumber in selected) {
                    selected - bookNumber
                } else {
                    selected + bookNumber
                },
            )
        }
    }

    private fun toggleRangeFrom(bookNumber: Int) {
        val currentState = stateFlow.value
        val books = currentState.books
        // A number that is not in the books list makes this a no-op.
        val targetIndex = books.indexOfFirst { it.bookNumber == bookNumber }
        if (targetIndex < 0) {
            return
        }

        // The whole range takes the target's new state; for example, a target that is not selected
        // yet means the range is selected.
        val shouldSelect = bookNumber !in currentState.selectedBookNumbers
        var startIndex = targetIndex

        // Extend the range backwards until a book already in the target selection state is reached.
        while (startIndex > 0) {
            val previousSelected = books[startIndex - 1].bookNumber in currentState.selectedBookNumbers
            if (previousSelected == shouldSelect) {
                break
            } else {
                startIndex -= 1
            }
        }

        val rangeNumbers = books.subList(startIndex, targetIndex + 1).map { it.bookNumber }.toSet()
        updateState {
            it.copy(
                selectedBookNumbers = if (shouldSelect) {
                    it.selectedBookNumbers + rangeNumbers
                } else {
                    it.selectedBookNumbers - rangeNumbers
                },
            )
        }
    }

    private fun confirm() {
        val currentState = stateFlow.value
        // Sorted ascending so both confirm paths receive the numbers in a stable order, whatever
        // order they were toggled in.
        val selectedBookNumbers = currentState.selectedBookNumbers.sorted()
        if (currentState.returnRawBookNumbers) {
            emitCommand(IndividualBooksSelectionUiCommand.ConfirmBookNumbers(selectedBookNumbers))
            return
        }

        val selection = BookSetResolver.selectionMatchingBooks(
            bookNumbers = selectedBookNumbers,
            currentBookNumber = currentState.currentBookNumber,
            customBookSets = currentState.customBookSets,
        )
        emitCommand(IndividualBooksSelectionUiCommand.ConfirmSelection(selection))
    }

    private fun updateState(transform: (IndividualBooksSelectionState) -> IndividualBooksSelectionState) {
        stateFlow.update(transform)
    }

    private fun emitCommand(command: IndividualBooksSelectionUiCommand) {
        // Sending inside a coroutine keeps onEvent non-suspending; with the buffered channel, the
        // send waits only when the buffer is full.
        scope.launch { commandsChannel.send(command) }
    }
}
