/*
 * Holds the overflow button panel's column count and its width in pixels.
 */
package ua.fenvovan.mp.common.ui.control

data class OverflowControlButtonLayout(
    val columnCount: Int,
    val panelWidthPx: Float,
)
