/*
 * Holds a label's measured pixel width and height, visible only within this module.
 */
package ua.fenvovan.mp.feature.bible.position

internal data class FitLabelSize(
    val widthPx: Int,
    val heightPx: Int,
)
