/*
 * Carries a decoded entity character and the index just past the consumed input.
 */
package ua.fenvovan.mp.domain.note.html

internal data class HtmlEntityRead(val char: Char, val endIndex: Int)
