/*
 * Holds the state of a screen for custom book sets and turns UI events into state changes and
 * one-off commands. onEvent sends each event to a branch. Most branches rewrite the immutable
 * state through the compare-and-set loop in updateState. Results the caller must act on (a
 * confirmed selection, a committed set, deletions, dismissal) go out as commands on a buffered
 * channel, sent from coroutines on the main dispatcher. Editing moves from LIST to a name step,
 * then a book-picking step, then back to LIST, and draftName and editingId carry across those
 * steps. Open replaces the whole state, including the set and book lists the other events read.
 */
package ua.fenvovan.mp.feature.bookset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

public class CustomBookSetsViewModel(dispatcherProvider: DispatcherProvider) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later command
     * sends can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    private val stateFlow = MutableStateFlow(CustomBookSetsState())
    /**
     * The buffer holds commands until a collector reads them. Because commands is built with
     * receiveAsFlow, each command reaches only one collector and is not replayed.
     */
    private val commandsChannel = Channel<CustomBookSetsUiCommand>(Channel.BUFFERED)

    public val state: StateFlow<CustomBookSetsState> = stateFlow.asStateFlow()
    public val commands: Flow<CustomBookSetsUiCommand> = commandsChannel.receiveAsFlow()

    public fun onEvent(event: CustomBookSetsUiEvent) {
        when (event) {
            is CustomBookSetsUiEvent.Open -> open(event)
            is CustomBookSetsUiEvent.SelectForApply -> updateState {
                it.copy(
                    draftSelectedId = event.customSetId
                )
            }

            is CustomBookSetsUiEvent.ToggleInSelection -> updateState {
                it.copy(
                    mutateSelectedIds = if (event.customSetId in it.mutateSelectedIds) {
                        it.mutateSelectedIds - event.customSetId
                    } else {
                        it.mutateSelectedIds + event.customSetId
                    }
                )
            }

            is CustomBookSetsUiEvent.EnterSelection -> updateState {
                it.copy(
                    mutateSelectedIds = setOf(event.customSetId)
                )
            }

            is CustomBookSetsUiEvent.DoubleTapSet -> updateState {
                // In selection mode a double tap restarts the selection with only this set.
                // Outside it, the tap makes the set the draft to apply instead.
                if (it.selectionMode) {
                    it.copy(mutateSelectedIds = setOf(event.customSetId))
                } else {
                    it.copy(draftSelectedId = event.customSetId)
                }
            }

            CustomBookSetsUiEvent.ConfirmSelection -> {
                // With no draft selected, confirming does nothing and emits no command.
                val id = stateFlow.value.draftSelectedId ?: return
                emitCommand(
                    CustomBookSetsUiCommand.CustomSetSelected(
                        BookSetSelection.custom(id)
                    )
                )
            }

            // Clearing editingId makes the later book confirmation create a new set rather than
            // edit one.
            CustomBookSetsUiEvent.StartCreate -> updateState {
                it.copy(
                    phase = CustomBookSetsPhase.NAME_CREATE,
                    draftName = "",
                    editingId = null
                )
            }

            CustomBookSetsUiEvent.StartRename -> {
                // Renaming needs exactly one selected set that is still in the list. With zero or
                // several ids selected, or an unknown id, the event is ignored.
                val id = stateFlow.value.mutateSelectedIds.singleOrNull() ?: return
                val set = stateFlow.value.customBookSets.firstOrNull { it.id == id } ?: return
                updateState {
                    it.copy(
                        phase = CustomBookSetsPhase.NAME_RENAME,
                        draftName = set.name,
                        editingId = set.id,
                        mutateSelectedIds = emptySet()
                    )
                }
            }

            is CustomBookSetsUiEvent.NameConfirmed -> {
                // The phase is read before the update because it decides which book step follows.
                // Any phase other than NAME_RENAME leads to PICK_BOOKS_CREATE.
                val isRename = stateFlow.value.phase == CustomBookSetsPhase.NAME_RENAME
                updateState {
                    it.copy(
                        phase = if (isRename) CustomBookSetsPhase.PICK_BOOKS_RENAME else {
                            CustomBookSetsPhase.PICK_BOOKS_CREATE
                        },
                        draftName = event.name
                    )
                }
            }

            CustomBookSetsUiEvent.CancelName -> updateState {
                it.copy(
                    phase = CustomBookSetsPhase.LIST
                )
            }

            is CustomBookSetsUiEvent.BooksConfirmed -> onBooksConfirmed(event.bookNumbers)
            CustomBookSetsUiEvent.CancelPickBooks -> updateState {
                it.copy(
                    phase = CustomBookSetsPhase.LIST
                )
            }

            CustomBookSetsUiEvent.RequestDelete -> updateState {
                it.copy(
                    deleteConfirmIds = it.mutateSelectedIds.toList()
                )
            }

            CustomBookSetsUiEvent.ConfirmDelete -> confirmDelete()
            CustomBookSetsUiEvent.CancelDelete -> updateState {
                it.copy(
                    deleteConfirmIds = null
                )
            }

            CustomBookSetsUiEvent.ExitSelectionMode -> updateState {
                it.copy(
                    mutateSelectedIds = emptySet()
                )
            }

            CustomBookSetsUiEvent.RequestDismiss -> requestDismiss()
        }
    }

    private fun open(event: CustomBookSetsUiEvent.Open) {
        updateState {
            // A blank selected id means no draft selection.
            val canonicalSelectedId = event.selectedCustomSetId?.trim()?.ifEmpty { null }
            CustomBookSetsState(
                customBookSets = event.customBookSets,
                books = event.books,
                selectedCustomSetId = event.selectedCustomSetId,
                draftSelectedId = canonicalSelectedId
            )
        }
    }

    private fun onBooksConfirmed(bookNumbers: List<Int>) {
        val current = stateFlow.value
        val isRename = current.phase == CustomBookSetsPhase.PICK_BOOKS_RENAME
        val existing =
            current.editingId?.let { editingId ->
                current.customBookSets.firstOrNull { it.id == editingId }
            }
        // The edit path runs only in PICK_BOOKS_RENAME with an editingId that still matches a set.
        // Otherwise control falls through and a new set is created from the draft name.
        if (isRename && existing != null) {
            // map keeps the list order, so the edited set stays in its place with a trimmed name
            // and the new book numbers.
            val updated = current.customBookSets.map {
                if (it.id != existing.id) {
                    return@map it
                }
                it.copy(
                    name = current.draftName.trim(),
                    bookNumbers = bookNumbers
                )
            }
            // Only phase and draftSelectedId change here. customBookSets in the state keeps the
            // old list, and the updated list leaves only through the command.
            updateState {
                it.copy(
                    phase = CustomBookSetsPhase.LIST,
                    draftSelectedId = existing.id
                )
            }
            emitCommand(
                CustomBookSetsUiCommand.CustomSetCommitted(
                    customBookSets = updated,
                    selection = BookSetSelection.custom(existing.id)
                )
            )
            return
        }

        val created = CustomBookSet(
            id = CustomBookSet.newId(),
            name = current.draftName.trim(),
            bookNumbers = bookNumbers
        )
        // The new set becomes the draft selection and is appended at the end of the committed
        // list.
        updateState {
            it.copy(
                phase = CustomBookSetsPhase.LIST,
                draftSelectedId = created.id
            )
        }
        emitCommand(
            CustomBookSetsUiCommand.CustomSetCommitted(
                customBookSets = current.customBookSets + created,
                selection = BookSetSelection.custom(created.id)
            )
        )
    }

    private fun confirmDelete() {
        // With no pending confirmation nothing happens. Otherwise one CustomSetDeleted command is
        // emitted per id, in list order.
        val ids = stateFlow.value.deleteConfirmIds ?: return
        ids.forEach { id ->
            emitCommand(CustomBookSetsUiCommand.CustomSetDeleted(id))
        }
        updateState {
            it.copy(
                deleteConfirmIds = null,
                draftSelectedId = it.draftSelectedId.takeIf { current -> current !in ids },
                mutateSelectedIds = emptySet()
            )
        }
    }

    private fun requestDismiss() {
        val current = stateFlow.value
        // Dismissing while in selection mode only clears the selection. A Dismiss command is
        // emitted only outside selection mode.
        if (current.selectionMode) {
            updateState { it.copy(mutateSelectedIds = emptySet()) }
        } else {
            emitCommand(CustomBookSetsUiCommand.Dismiss)
        }
    }

    // Retries until the state is swapped without a concurrent change in between.
    private inline fun updateState(update: (CustomBookSetsState) -> CustomBookSetsState) {
        // The update lambda can run more than once when another writer wins the race, so it must
        // not have side effects.
        while (true) {
            val current = stateFlow.value
            val next = update(current)
            if (stateFlow.compareAndSet(current, next)) {
                return
            }
        }
    }

    private fun emitCommand(command: CustomBookSetsUiCommand) {
        // send may suspend when the buffer is full, so it runs in its own coroutine and onEvent
        // returns without waiting.
        scope.launch { commandsChannel.send(command) }
    }
}
