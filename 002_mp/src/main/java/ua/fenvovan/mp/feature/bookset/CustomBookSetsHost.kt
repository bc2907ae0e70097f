/*
 * Connects the custom book sets view model to its caller inside Compose. Caller data goes in as an
 * Open event whenever the sets, books or selected id change. A second effect turns the view
 * model's commands into the caller's callbacks. The two book-picking phases show the individual
 * book picker, and every other phase shows the sets screen; both send their events back to the
 * same view model.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

/**
 * Host for the custom book sets screen.
 *
 * Remembers a [CustomBookSetsViewModel], opens it with the current
 * custom sets and books, and collects [CustomBookSetsUiCommand]s to
 * invoke the appropriate caller callbacks.
 */
@Composable
fun CustomBookSetsHost(
    dispatcherProvider: DispatcherProvider,
    hostSize: IntSize,
    customBookSets: List<CustomBookSet>,
    books: List<BookSetBookInfo>,
    selectedCustomSetId: String? = null,
    onCustomSetCommitted: (List<CustomBookSet>, BookSetSelection) -> Unit,
    onCustomSetSelected: (BookSetSelection) -> Unit,
    onCustomSetDeleted: (deletedId: String) -> Unit,
    onDismiss: () -> Unit,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
) {
    // Keyed on the dispatcher provider, so the same view model and its state survive recomposition
    // until a different provider is passed.
    val viewModel = remember(dispatcherProvider) { CustomBookSetsViewModel(dispatcherProvider) }
    val state by viewModel.state.collectAsState()

    // Open with the current data whenever it changes.
    LaunchedEffect(customBookSets, books, selectedCustomSetId) {
        viewModel.onEvent(
            CustomBookSetsUiEvent.Open(customBookSets, books, selectedCustomSetId),
        )
    }

    // Subscribe to commands.
    LaunchedEffect(viewModel) {
        // Keyed on the view model, so collection lasts for that instance and restarts only when
        // remember builds a new one.
        viewModel.commands.collect { command ->
            when (command) {
                is CustomBookSetsUiCommand.CustomSetCommitted ->
                    onCustomSetCommitted(command.customBookSets, command.selection)
                is CustomBookSetsUiCommand.CustomSetSelected ->
                    onCustomSetSelected(command.selection)
                is CustomBookSetsUiCommand.CustomSetDeleted ->
                    onCustomSetDeleted(command.customSetId)
                CustomBookSetsUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    when {
        // The host treats create and rename alike; only the view model tells them apart when
        // BooksConfirmed arrives.
        state.phase == CustomBookSetsPhase.PICK_BOOKS_CREATE ||
            state.phase == CustomBookSetsPhase.PICK_BOOKS_RENAME -> {
            // Example: editingId "x" with bookNumbers [1, 1, 3] seeds {1, 3}, while a null
            // editingId or an id not in the list seeds an empty set.
            val seed = state.editingId?.let { id ->
                state.customBookSets.firstOrNull { it.id == id }?.bookNumbers
            }?.toSet() ?: emptySet()

            // Picked numbers reach the view model through onConfirmBookNumbers, and dismissing
            // sends CancelPickBooks instead of calling the caller's onDismiss.
            IndividualBooksSelectionHost(
                dispatcherProvider = dispatcherProvider,
                hostSize = hostSize,
                books = state.books,
                initiallySelectedBookNumbers = seed,
                currentBookNumber = null,
                returnRawBookNumbers = true,
                onConfirmSelection = {},
                onConfirmBookNumbers = { numbers ->
                    viewModel.onEvent(CustomBookSetsUiEvent.BooksConfirmed(numbers))
                },
                onDismiss = { viewModel.onEvent(CustomBookSetsUiEvent.CancelPickBooks) },
                showButtonsBackground = showButtonsBackground,
                onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
            )
        }

        else -> {
            // Every action on the sets screen goes to the view model, which answers with new state
            // or commands.
            CustomBookSetsScreen(
                hostSize = hostSize,
                state = state,
                onEvent = viewModel::onEvent,
            )
        }
    }
}
