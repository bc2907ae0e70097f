package ua.fenvovan.mp.feature.note

/**
 * Desktop never adds formatting actions to the system selection menu.
 */
actual fun notesFormattingSupportsSystemSelectionMenu(): Boolean = false
