/*
 * Holds the state of a book-set selection flow and turns UI events into state changes and one-shot
 * commands. onEvent routes each event to a handler. Open replaces the whole state, including the
 * initial book set for the individual screen. The apply handlers only read the current profile
 * prefs and emit commands ending in Dismiss. The useCustomSelectionApplied flag decides which
 * commands they emit. Until Open arrives, handlers work on a default BookSetSelectionState.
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
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BiblePositionPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleProfileContent
import ua.fenvovan.mp.domain.profile.bible.withRemarksBookSet
import ua.fenvovan.mp.domain.profile.bible.withoutCustomBookSet
import ua.fenvovan.mp.domain.profile.bookset.BookSetProfileContent

/**
 * Owns the mutable [state] of the Book Set Selection flow.
 *
 * Events are passed to [onEvent], which updates the state and/or emits commands. Commands are delivered through a
 * buffered channel exposed as [commands] via [receiveAsFlow], sent from a scope running on the
 * [DispatcherProvider]'s main dispatcher.
 */
class BookSetSelectionViewModel(dispatcherProvider: DispatcherProvider) {

    /** Scope used to deliver commands. */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    private val _state = MutableStateFlow(BookSetSelectionState())
    /**
     * Commands sent here are buffered until collected. Because the flow comes from receiveAsFlow,
     * each command reaches only one collector.
     */
    private val _commands = Channel<BookSetSelectionUiCommand>(Channel.BUFFERED)
    /**
     * The apply handlers read this flag when they run, not at Open, so changing it affects the
     * next apply.
     */
    private var useCustomSelectionApplied: Boolean = false

    /** Exposed read-only state. */
    val state: StateFlow<BookSetSelectionState> = _state.asStateFlow()

    /** Commands emitted while handling [onEvent]. */
    val commands: Flow<BookSetSelectionUiCommand> = _commands.receiveAsFlow()

    /**
     * When `true`, applying a selection emits [BookSetSelectionUiCommand.SelectionApplied] instead of a
     * profile-prefs update with the remarks book set. Defaults to `false`.
     */
    fun setUseCustomSelectionApplied(enabled: Boolean) {
        useCustomSelectionApplied = enabled
    }

    /** Processes a UI event and advances the state. May also emit commands. */
    fun onEvent(event: BookSetSelectionUiEvent) {
        when (event) {
            is BookSetSelectionUiEvent.Open -> open(event)
            // Screens entered from the selector get returnToSelector = true, so BackFromSubScreen
            // returns to the selector instead of dismissing.
            BookSetSelectionUiEvent.NavigateToIndividual -> updateState {
                it.copy(screen = BookSetFlowScreen.Individual(returnToSelector = true))
            }
            BookSetSelectionUiEvent.NavigateToCustom -> updateState {
                it.copy(screen = BookSetFlowScreen.Custom(returnToSelector = true))
            }
            BookSetSelectionUiEvent.BackToSelector -> updateState {
                it.copy(screen = BookSetFlowScreen.Selector)
            }
            is BookSetSelectionUiEvent.ApplySelection -> applySelection(event.selection)
            is BookSetSelectionUiEvent.ApplyCustomSetsAndSelection -> applyCustomSetsAndSelection(
                customBookSets = event.customBookSets,
                selection = event.selection,
            )
            is BookSetSelectionUiEvent.DeleteCustomSet -> deleteCustomSet(event.customSetId)
            is BookSetSelectionUiEvent.BackFromSubScreen ->
                if (event.returnToSelector) {
                    updateState { it.copy(screen = BookSetFlowScreen.Selector) }
                } else {
                    emitCommand(BookSetSelectionUiCommand.Dismiss)
                }
            BookSetSelectionUiEvent.RequestDismiss -> emitCommand(BookSetSelectionUiCommand.Dismiss)
            is BookSetSelectionUiEvent.ShowButtonsBackgroundChanged ->
                setShowButtonsBackground(event.showButtonsBackground)
        }
    }

    /**
     * A flow opened at INDIVIDUAL gets returnToSelector = false, so backing out of it dismisses
     * the whole flow.
     */
    private fun open(event: BookSetSelectionUiEvent.Open) {
        val flowScreen = when (event.start) {
            BookSetSelectionFlowStart.SELECTOR -> BookSetFlowScreen.Selector
            BookSetSelectionFlowStart.INDIVIDUAL -> BookSetFlowScreen.Individual(returnToSelector = false)
        }
        updateState {
            // Builds a fresh state instead of copying, so any screen or prefs from a previous
            // session are dropped.
            BookSetSelectionState(
                screen = flowScreen,
                profilePrefs = event.profilePrefs,
                selection = event.selection,
                currentBookNumber = event.currentBookNumber,
                books = event.books,
                individualInitialSelection = resolveIndividualInitialSelection(
                    selection = event.selection,
                    customBookSets = event.profilePrefs.bookSets.customBookSets,
                    currentBookNumber = event.currentBookNumber,
                    books = event.books,
                ),
            )
        }
    }

    private fun applySelection(chosen: BookSetSelection) {
        // Applying does not change state; the new selection leaves only through the emitted
        // commands.
        val snapshot = _state.value
        val currentCustomSets = snapshot.profilePrefs.bookSets.customBookSets
        if (useCustomSelectionApplied) {
            emitCommand(
                BookSetSelectionUiCommand.SelectionApplied(
                    selection = chosen,
                    customBookSets = currentCustomSets,
                ),
            )
        } else {
            emitCommand(
                BookSetSelectionUiCommand.ProfilePrefsChanged(
                    snapshot.profilePrefs.withRemarksBookSet(chosen),
                ),
            )
        }
        // Dismiss is emitted after the result command in both branches.
        emitCommand(BookSetSelectionUiCommand.Dismiss)
    }

    private fun applyCustomSetsAndSelection(
        customBookSets: List<CustomBookSet>,
        selection: BookSetSelection,
    ) {
        val snapshot = _state.value
        if (useCustomSelectionApplied) {
            val updatedPrefs = snapshot.profilePrefs.copy(
                bookSets = snapshot.profilePrefs.bookSets.copy(customBookSets = customBookSets),
            )
            // In this mode the emitted prefs carry the new custom sets but not the selection. The
            // selection goes out separately in SelectionApplied, along with the same list.
            emitCommand(BookSetSelectionUiCommand.ProfilePrefsChanged(updatedPrefs))
            emitCommand(
                BookSetSelectionUiCommand.SelectionApplied(
                    selection = selection,
                    customBookSets = customBookSets,
                ),
            )
        } else {
            // Otherwise the custom sets are replaced first and the remarks selection is then
            // applied to those prefs, so one ProfilePrefsChanged carries both.
            val updatedPrefs = snapshot.profilePrefs.copy(
                bookSets = snapshot.profilePrefs.bookSets.copy(customBookSets = customBookSets),
            ).withRemarksBookSet(selection)
            emitCommand(BookSetSelectionUiCommand.ProfilePrefsChanged(updatedPrefs))
        }
        emitCommand(BookSetSelectionUiCommand.Dismiss)
    }

    private fun deleteCustomSet(customSetId: String) {
        val snapshot = _state.value
        // Computed once, so the stored state and the emitted command hold the same prefs value.
        val updatedProfilePrefs = snapshot.profilePrefs.withoutCustomBookSet(customSetId)
        updateState { it.copy(profilePrefs = updatedProfilePrefs) }
        // Always delete from prefs, regardless of useCustomSelectionApplied.
        emitCommand(
            BookSetSelectionUiCommand.ProfilePrefsChanged(updatedProfilePrefs),
        )
    }

    private fun setShowButtonsBackground(showButtonsBackground: Boolean) {
        val currentProfilePrefs = _state.value.profilePrefs
        // The nested copies change only bible.position.showButtonsBackground and keep every other
        // pref.
        val updatedProfilePrefs = currentProfilePrefs.copy(
            bible = currentProfilePrefs.bible.copy(
                position = currentProfilePrefs.bible.position.copy(
                    showButtonsBackground = showButtonsBackground,
                ),
            ),
        )
        updateState { it.copy(profilePrefs = updatedProfilePrefs) }
        emitCommand(BookSetSelectionUiCommand.ProfilePrefsChanged(updatedProfilePrefs))
    }

    /**
     * Works out which books start ticked on the individual screen. The result is limited to books
     * present in the list.
     */
    private fun resolveIndividualInitialSelection(
        selection: BookSetSelection,
        customBookSets: List<CustomBookSet>,
        currentBookNumber: Int?,
        books: List<BookSetBookInfo>,
    ): Set<Int> {
        val available = books.map { it.bookNumber }.toSet()
        val resolved = BookSetResolver.resolveBookNumbersOrUnfiltered(selection, customBookSets, currentBookNumber)
        // Example: books 1, 2 and 3 with resolved {2, 5} gives {2}. If the resolver returns null,
        // all of {1, 2, 3} are used. An empty resolved set yields an empty selection.
        return resolved?.intersect(available) ?: available
    }

    private inline fun updateState(update: (BookSetSelectionState) -> BookSetSelectionState) {
        // MutableStateFlow.update retries the function if the value changed concurrently, so the
        // lambda may run more than once and must not have side effects.
        _state.update(update)
    }

    private fun emitCommand(command: BookSetSelectionUiCommand) {
        // Each command is sent in its own coroutine on the main-dispatcher scope, so onEvent
        // returns without waiting for delivery.
        scope.launch {
            _commands.send(command)
        }
    }
}
