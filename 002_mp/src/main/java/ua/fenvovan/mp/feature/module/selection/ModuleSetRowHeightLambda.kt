/*
 * Supplies the drag step height: the measured row height when it is positive, otherwise the
 * fallback, so a value of 0 before measurement yields fallbackRowHeightPx.
 */
package ua.fenvovan.mp.feature.module.selection

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue

internal class ModuleSetRowHeightLambda(
    private val fallbackRowHeightPx: Float,
    private val rowHeightPxDelegate: MutableFloatState,
) : () -> Float {

    override fun invoke(): Float {
        val rowHeightPx by rowHeightPxDelegate
        return if (rowHeightPx > 0f) rowHeightPx else fallbackRowHeightPx
    }
}
