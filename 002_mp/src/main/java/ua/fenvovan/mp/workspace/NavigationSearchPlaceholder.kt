/*
 * Holds a suspending function that ignores the string and returns the book number as text, so 3
 * gives "3".
 */
package ua.fenvovan.mp.workspace

private val navigationSearchPlaceholder: suspend (String, Int) -> String = { _, bookNumber -> bookNumber.toString() }
