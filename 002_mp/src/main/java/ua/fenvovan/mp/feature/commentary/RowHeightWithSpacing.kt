/*
 * Gives the drag step height: the measured row height plus spacing, or the fallback height plus
 * spacing.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.runtime.MutableFloatState

internal class RowHeightWithSpacing(
    private val fallbackRowHeightPx: Float,
    private val spacingPx: Float,
    private val rowHeightPx: MutableFloatState,
) : () -> Float {
    override fun invoke(): Float {
        val measuredPx = rowHeightPx.floatValue
        // A height of zero or less counts as not yet measured.
        return (if (measuredPx > 0f) measuredPx else fallbackRowHeightPx) + spacingPx
    }
}
