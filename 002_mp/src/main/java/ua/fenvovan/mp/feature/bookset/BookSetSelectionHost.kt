/*
 * Hosts a multi-screen flow for choosing a set of books, driven by a view model that owns the
 * current screen, selection, books and profile preferences. The caller's inputs are sent into the
 * view model as an Open event, and user actions on each screen are sent back as events. The view
 * model answers through a command stream that this host turns into the caller's callbacks. The
 * state's screen value decides whether the selector, the individual-books screen or the
 * custom-sets screen is shown, and all three share one toggle for the buttons background.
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
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Shows the flow's current screen, applying external input changes through the view model and
 * reporting applied selections, preference changes and dismissal through the callbacks.
 */
@Composable
public fun BookSetSelectionHost(
    dispatcherProvider: DispatcherProvider,
    hostSize: IntSize,
    start: BookSetSelectionFlowStart,
    profilePrefs: ProfilePrefs,
    selection: BookSetSelection,
    currentBookNumber: Int?,
    books: List<BookSetBookInfo>,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onDismiss: () -> Unit,
    onSelectionApplied: ((BookSetSelection, List<CustomBookSet>) -> Unit)? = null,
    showCurrentBookPreset: Boolean = true,
) {
    // Keyed on the dispatcher provider, so passing a different provider creates a fresh view model
    // and discards the flow's state.
    val viewModel = remember(dispatcherProvider) { BookSetSelectionViewModel(dispatcherProvider) }
    val state by viewModel.state.collectAsState()

    LaunchedEffect(onSelectionApplied) {
        // Keyed on the callback reference, so an unremembered lambda from the caller reruns this
        // on each recomposition that passes a new instance.
        viewModel.setUseCustomSelectionApplied(onSelectionApplied != null)
    }

    // Copy with showButtonsBackground cleared, used only as an effect key: a change
    // of that flag alone compares equal and does not restart the Open effect.
    val openProfilePrefs = remember(profilePrefs) {
        profilePrefs.copy(
            bible = profilePrefs.bible.copy(
                position = profilePrefs.bible.position.copy(showButtonsBackground = false),
            ),
        )
    }
    // The Open event carries the unmodified profilePrefs, not the key copy. If only
    // showButtonsBackground changes, for example from true to false, the copies compare equal and
    // the current screen is kept.
    LaunchedEffect(start, openProfilePrefs, selection, currentBookNumber, books) {
        viewModel.onEvent(
            BookSetSelectionUiEvent.Open(
                start = start,
                profilePrefs = profilePrefs,
                selection = selection,
                currentBookNumber = currentBookNumber,
                books = books,
            ),
        )
    }

    LaunchedEffect(viewModel, onSelectionApplied) {
        // Restarts collection whenever onSelectionApplied changes, so commands always reach the
        // latest callback.
        viewModel.commands.collect { command ->
            when (command) {
                is BookSetSelectionUiCommand.SelectionApplied -> {
                    // If no callback was given, the selection is not reported here, but the flow
                    // still closes on the next line.
                    onSelectionApplied?.invoke(command.selection, command.customBookSets)
                    onDismiss()
                }

                is BookSetSelectionUiCommand.ProfilePrefsChanged ->
                    onProfilePrefsChanged(command.content)

                // Dismiss closes the flow without reporting a selection.
                BookSetSelectionUiCommand.Dismiss -> onDismiss()
            }
        }
    }

    // Read from the view model's state rather than the profilePrefs parameter, so a toggle made
    // inside the flow shows at once.
    val showButtonsBackground = state.profilePrefs.bible.position.showButtonsBackground
    // Remembered per view model so every screen gets the same lambda instance across
    // recompositions. It sends the given value and does not capture the current flag.
    val onShowButtonsBackgroundChanged = remember(viewModel) {
        { enabled: Boolean ->
            viewModel.onEvent(BookSetSelectionUiEvent.ShowButtonsBackgroundChanged(showButtonsBackground = enabled))
        }
    }

    // Bound to a local so the Individual and Custom branches are smart-cast and can read
    // returnToSelector in their dismiss handlers.
    when (val screen = state.screen) {
        BookSetFlowScreen.Selector -> BookSetSelectorHost(
            dispatcherProvider = dispatcherProvider,
            hostSize = hostSize,
            selection = state.selection,
            customBookSets = state.profilePrefs.bookSets.customBookSets,
            booksOrderFallback = state.profilePrefs.bookSets.booksOrderFallback,
            onSelectionChosen = { selection ->
                viewModel.onEvent(BookSetSelectionUiEvent.ApplySelection(selection))
            },
            onOpenIndividualBooks = {
                viewModel.onEvent(BookSetSelectionUiEvent.NavigateToIndividual)
            },
            onOpenCustomBookSets = {
                viewModel.onEvent(BookSetSelectionUiEvent.NavigateToCustom)
            },
            onDismiss = {
                viewModel.onEvent(BookSetSelectionUiEvent.RequestDismiss)
            },
            showButtonsBackground = showButtonsBackground,
            onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
            showCurrentBookPreset = showCurrentBookPreset,
        )

        is BookSetFlowScreen.Individual -> IndividualBooksSelectionHost(
            dispatcherProvider = dispatcherProvider,
            hostSize = hostSize,
            books = state.books,
            initiallySelectedBookNumbers = state.individualInitialSelection,
            currentBookNumber = state.currentBookNumber,
            customBookSets = state.profilePrefs.bookSets.customBookSets,
            onConfirmSelection = { selection ->
                viewModel.onEvent(BookSetSelectionUiEvent.ApplySelection(selection))
            },
            onDismiss = {
                viewModel.onEvent(
                    BookSetSelectionUiEvent.BackFromSubScreen(
                        returnToSelector = screen.returnToSelector,
                    ),
                )
            },
            showButtonsBackground = showButtonsBackground,
            onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
        )

        is BookSetFlowScreen.Custom -> {
            // The custom set id is taken from the normalized selection, so the highlighted set
            // follows whatever form normalized() produces for the current selection.
            CustomBookSetsHost(
                dispatcherProvider = dispatcherProvider,
                hostSize = hostSize,
                customBookSets = state.profilePrefs.bookSets.customBookSets,
                books = state.books,
                selectedCustomSetId = state.selection.normalized().customSetId,
                onCustomSetCommitted = { customBookSets, selection ->
                    viewModel.onEvent(
                        BookSetSelectionUiEvent.ApplyCustomSetsAndSelection(
                            customBookSets = customBookSets,
                            selection = selection,
                        ),
                    )
                },
                onCustomSetSelected = { selection ->
                    viewModel.onEvent(BookSetSelectionUiEvent.ApplySelection(selection))
                },
                onCustomSetDeleted = { deletedCustomSetId ->
                    viewModel.onEvent(
                        BookSetSelectionUiEvent.DeleteCustomSet(
                            customSetId = deletedCustomSetId,
                        ),
                    )
                },
                onDismiss = {
                    viewModel.onEvent(
                        BookSetSelectionUiEvent.BackFromSubScreen(
                            returnToSelector = screen.returnToSelector,
                        ),
                    )
                },
                showButtonsBackground = showButtonsBackground,
                onShowButtonsBackgroundChanged = onShowButtonsBackgroundChanged,
            )
        }
    }
}
