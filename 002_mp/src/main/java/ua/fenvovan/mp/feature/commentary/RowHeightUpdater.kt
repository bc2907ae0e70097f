/*
 * Size-change callback that writes the measured height in pixels into shared float state and
 * ignores the width.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

internal class RowHeightUpdater(
    private val rowHeightPx: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        rowHeightPx.floatValue = size.height.toFloat()
    }
}
