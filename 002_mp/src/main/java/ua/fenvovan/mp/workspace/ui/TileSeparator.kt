/*
 * Immutable record of one tile separator, keyed by window id, holding fractional positions.
 */
package ua.fenvovan.mp.workspace.ui

internal data class TileSeparator(
    val windowId: String,
    val positionFraction: Float,
    val visualGapCenterPx: Float,
    val startFraction: Float,
    val endFraction: Float,
)
