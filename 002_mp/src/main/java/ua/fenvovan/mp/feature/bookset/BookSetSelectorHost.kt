/*
 * Hosts a book-set selector. It builds a view model, feeds it the caller's selection, custom sets
 * and order fallback, and renders the screen from the view model's state. Screen actions reach the
 * view model as events, and the view model emits commands that this host maps to the caller's
 * callbacks. The buttons-background flag skips the view model and passes straight through.
 */
package ua.fenvovan.mp.feature.bookset

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

@Composable
fun BookSetSelectorHost(
    dispatcherProvider: DispatcherProvider,
    hostSize: IntSize,
    selection: BookSetSelection,
    customBookSets: List<CustomBookSet>,
    booksOrderFallback: BibleBooksOrderFallback,
    onSelectionChosen: (BookSetSelection) -> Unit,
    onOpenIndividualBooks: () -> Unit,
    onOpenCustomBookSets: () -> Unit,
    onDismiss: () -> Unit,
    showButtonsBackground: Boolean,
    onShowButtonsBackgroundChanged: (Boolean) -> Unit,
    showCurrentBookPreset: Boolean = true,
) {
    // Keyed on dispatcherProvider, so passing a different provider builds a fresh view model and
    // drops its state; otherwise it survives recomposition.
    val viewModel = remember(dispatcherProvider) { BookSetSelectorViewModel(dispatcherProvider) }
    val state by viewModel.state.collectAsState()

    // Reruns when any of the three inputs changes and re-sends Open, keeping the view model's
    // state in step with the caller's data.
    LaunchedEffect(selection, customBookSets, booksOrderFallback) {
        viewModel.onEvent(BookSetSelectorUiEvent.Open(selection, customBookSets, booksOrderFallback))
    }

    LaunchedEffect(viewModel) {
        // Restarts with a new collector if the view model is replaced, and stops collecting when
        // the host leaves composition.
        viewModel.commands.collect { command ->
            when (command) {
                BookSetSelectorUiCommand.OpenIndividualBooks -> onOpenIndividualBooks()
                BookSetSelectorUiCommand.OpenCustomBookSets -> onOpenCustomBookSets()
                is BookSetSelectorUiCommand.SelectionChosen -> onSelectionChosen(command.selection)
                BookSetSelectorUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    BookSetSelectorScreen(
        hostSize = hostSize,
        state = state,
        showButtonsBackground = showButtonsBackground,
        onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
        onEvent = viewModel::onEvent,
        showCurrentBookPreset = showCurrentBookPreset,
    )
}
