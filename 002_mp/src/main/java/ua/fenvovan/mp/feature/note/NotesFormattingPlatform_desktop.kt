/*
 * Desktop reports no system selection menu for note formatting.
 */
package ua.fenvovan.mp.feature.note

fun notesFormattingSupportsSystemSelectionMenu(): Boolean = false
