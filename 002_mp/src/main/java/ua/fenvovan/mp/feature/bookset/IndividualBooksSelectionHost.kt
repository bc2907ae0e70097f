/*
 * Shows the individual-books selection screen, backed by a view model kept across recompositions.
 * State flows from the view model to the screen, and screen events go back through onEvent. An
 * Open event reloads the view model when inputs change, and a second effect turns one-shot
 * commands into the caller's callbacks.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

@Composable
fun IndividualBooksSelectionHost(
    dispatcherProvider: DispatcherProvider,
    hostSize: IntSize,
    books: List<BookSetBookInfo>,
    initiallySelectedBookNumbers: Set<Int>,
    currentBookNumber: Int?,
    customBookSets: List<CustomBookSet> = emptyList(),
    returnRawBookNumbers: Boolean = false,
    onConfirmSelection: (BookSetSelection) -> Unit,
    onConfirmBookNumbers: ((List<Int>) -> Unit)? = null,
    onDismiss: () -> Unit,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
) {
    // Keyed on dispatcherProvider, so passing a different provider creates a fresh view model with
    // empty state.
    val viewModel = remember(dispatcherProvider) {
        IndividualBooksSelectionViewModel(dispatcherProvider = dispatcherProvider)
    }
    val state by viewModel.state.collectAsState()
    // Runs again whenever any listed input changes and sends Open; changes to hostSize or the
    // callbacks do not reopen.
    LaunchedEffect(books, initiallySelectedBookNumbers, currentBookNumber, customBookSets, returnRawBookNumbers) {
        viewModel.onEvent(
            IndividualBooksSelectionUiEvent.Open(
                books = books,
                initiallySelectedBookNumbers = initiallySelectedBookNumbers,
                currentBookNumber = currentBookNumber,
                customBookSets = customBookSets,
                returnRawBookNumbers = returnRawBookNumbers,
            )
        )
    }
    // Keyed on the view model, so command collection restarts only when a new view model is
    // created.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is IndividualBooksSelectionUiCommand.ConfirmSelection -> onConfirmSelection(command.selection)
                is IndividualBooksSelectionUiCommand.ConfirmBookNumbers -> onConfirmBookNumbers?.invoke(command.bookNumbers)
                IndividualBooksSelectionUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    IndividualBooksSelectionScreen(
        hostSize = hostSize,
        state = state,
        showButtonsBackground = showButtonsBackground,
        onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
        onEvent = viewModel::onEvent,
    )
}
