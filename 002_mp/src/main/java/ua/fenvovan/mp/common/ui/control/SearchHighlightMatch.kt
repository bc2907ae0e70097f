/*
 * Holds where a search match starts in text and how many characters it spans.
 */
package ua.fenvovan.mp.common.ui.control

internal data class SearchHighlightMatch(
    val index: Int,
    val length: Int,
)
