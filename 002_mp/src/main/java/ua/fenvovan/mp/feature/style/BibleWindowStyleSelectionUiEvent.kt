/*
 * Events the style selection UI sends to its view model: open, close, a dropdown expanding or
 * collapsing, and a change to the dismiss-gesture flag.
 */
package ua.fenvovan.mp.feature.style

sealed interface BibleWindowStyleSelectionUiEvent {
    data object Open : BibleWindowStyleSelectionUiEvent

    data object Close : BibleWindowStyleSelectionUiEvent

    data class DropdownExpandedChanged(
        val dropdownId: String,
        val expanded: Boolean,
    ) : BibleWindowStyleSelectionUiEvent

    data class AcceptDismissGesturesChanged(
        val accept: Boolean,
    ) : BibleWindowStyleSelectionUiEvent
}
