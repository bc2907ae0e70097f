/*
 * Keeps the style selection state in a StateFlow and changes it only through onEvent. Open and
 * Close both reset the state to its defaults. Dropdown events add an id to the active set or
 * remove it, and the gesture event replaces the flag.
 */
package ua.fenvovan.mp.feature.style

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BibleWindowStyleSelectionViewModel {
    private val mutableState = MutableStateFlow(BibleWindowStyleSelectionState())

    val state: StateFlow<BibleWindowStyleSelectionState> = mutableState.asStateFlow()

    fun onEvent(event: BibleWindowStyleSelectionUiEvent) {
        when (event) {
            BibleWindowStyleSelectionUiEvent.Open -> {
                // Opening starts from the defaults, so dropdown ids left over from an earlier
                // session are cleared.
                mutableState.value = BibleWindowStyleSelectionState()
            }

            BibleWindowStyleSelectionUiEvent.Close -> {
                mutableState.value = BibleWindowStyleSelectionState()
            }

            is BibleWindowStyleSelectionUiEvent.DropdownExpandedChanged -> {
                // update recomputes from the latest value, so two quick dropdown events do not
                // overwrite each other.
                mutableState.update { current ->
                    current.copy(
                        activeDropdownIds =
                            if (event.expanded) {
                                // Because this is a set, expanding "a" twice still leaves {"a"},
                                // and collapsing an absent id changes nothing.
                                current.activeDropdownIds + event.dropdownId
                            } else {
                                current.activeDropdownIds - event.dropdownId
                            },
                    )
                }
            }

            is BibleWindowStyleSelectionUiEvent.AcceptDismissGesturesChanged -> {
                mutableState.update { current ->
                    current.copy(acceptDismissGestures = event.accept)
                }
            }
        }
    }
}
