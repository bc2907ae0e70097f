/*
 * Bundles grid layout sizes: counts, per-column pixel widths, button height and text sizes.
 */
package ua.fenvovan.mp.feature.bible.position

import androidx.compose.ui.unit.Dp

/**
 * As a data class, equals compares columnWidthsPx by array reference, not by contents.
 */
data class PositionFitGridMetrics(
    val columnsCount: Int,
    val rowsCount: Int,
    val columnWidthsPx: IntArray,
    val buttonHeight: Dp,
    val textSizeSp: Float,
    val childCountSizeSp: Float,
    val rowBreakAfterIndex: Int,
)
