/*
 * Immutable UI state that holds the ids of expanded dropdowns and a dismiss-gesture flag, both
 * empty or false by default.
 */
package ua.fenvovan.mp.feature.style

data class BibleWindowStyleSelectionState(
    val activeDropdownIds: Set<String> = emptySet(),
    val acceptDismissGestures: Boolean = false,
)
