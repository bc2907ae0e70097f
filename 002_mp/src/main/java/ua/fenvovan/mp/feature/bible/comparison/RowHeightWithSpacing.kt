/*
 * Computes the distance per row: the stored row height, or the fallback if it is not positive,
 * plus the spacing.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.runtime.MutableFloatState

internal class RowHeightWithSpacing(
    private val fallbackRowHeightPx: Float,
    private val spacingPx: Float,
    private val rowHeightPxDelegate: MutableFloatState,
) : () -> Float {
    override fun invoke(): Float {
        // A stored value of zero or below uses the fallback: stored 0, fallback 48 and spacing 8
        // give 56.
        val measuredHeight = getRowHeightPx(rowHeightPxDelegate).takeIf { it > 0f } ?: fallbackRowHeightPx
        return measuredHeight + spacingPx
    }
}
