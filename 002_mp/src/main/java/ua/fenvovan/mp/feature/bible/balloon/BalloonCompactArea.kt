/*
 * Horizontal span in whole pixels, given as a left edge and a width.
 */
package ua.fenvovan.mp.feature.bible.balloon

data class BalloonCompactArea(
    val leftPx: Int,
    val widthPx: Int
)
